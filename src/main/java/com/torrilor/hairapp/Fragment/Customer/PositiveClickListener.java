/*
 * Positive button of the failed services-load dialog. It logs the click, then runs the fragment's
 * item-click handling again for the task's position.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.content.DialogInterface;

import app.debug.DebugHelper;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final TransactionServicesTask task;

    PositiveClickListener(TransactionServicesTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DebugHelper.logDialogButton("onItemClick", task.transaction.toString(), which);
        task.fragment.onTransactionClicked(task.position);

    }
}
