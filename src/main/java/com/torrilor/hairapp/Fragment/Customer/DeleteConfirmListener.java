/*
 * Positive button of the failed-delete dialog. It logs the click with the item's JSON, then asks
 * the fragment to delete again at the task's position, which starts a new DeleteTransactionTask.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.content.DialogInterface;

import app.debug.DebugHelper;

import org.json.JSONObject;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteTransactionTask task;
    final JSONObject item;

    DeleteConfirmListener(DeleteTransactionTask deleteTransactionTask, JSONObject item) {
        task = deleteTransactionTask;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DebugHelper.logDialogButton("onDeleteClick", item.toString(), which);
        task.fragment.onDeleteConfirmed(task.position);
    }
}
