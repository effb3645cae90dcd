/*
 * Negative button of the failed services-load dialog; it only logs the click together with the
 * task's transaction JSON.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.content.DialogInterface;

import app.debug.DebugHelper;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final TransactionServicesTask task;

    NegativeClickListener(TransactionServicesTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DebugHelper.logDialogButton("onItemClick", task.transaction.toString(), which);
    }
}
