/*
 * Deletes the history item at a given list position on a background thread, with the fragment's
 * progress dialog shown meanwhile. On success the item is removed from the adapter and the list
 * area is resized. On failure a dialog offers a retry through DeleteConfirmListener, which starts
 * a new task for the same position.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.debug.DebugHelper;

import com.lghnh.colorformulator.R;
import com.talvatia.uart.DialogManager;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.PersonnelApi;

import org.json.JSONObject;

class DeleteTransactionTask extends AsyncTask<Void, Void, Boolean> {
    final CustomerHistoryFragment fragment;
    final int position;

    DeleteTransactionTask(CustomerHistoryFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Any exception, including a failing item lookup, is caught and null is returned,
            // which onPostExecute treats the same as false.
            JSONObject selectedTransaction = fragment.adapter.getItem(position);
            AppLog.d("FKF", "position : " + position + ", transactin : " + selectedTransaction.toString(4));
            return PersonnelApi.deleteTransaction(fragment.getActivity(), selectedTransaction);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        fragment.showProgress();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        fragment.dismissProgress();

        // The item is looked up again by position on the UI thread, so the adapter is expected to
        // be unchanged since doInBackground ran.
        final JSONObject selectedTransaction = fragment.adapter.getItem(position);
        if (success != null && success) {
            fragment.adapter.remove(selectedTransaction);
            // updateHistoryView then resizes the list area, which may now be empty.
            fragment.adapter.notifyDataSetInvalidated();
            fragment.updateHistoryView();
        } else {
            // The history screen was left meanwhile: there is nothing to retry on.
            if (!fragment.isAdded()) return;
            AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity())
                    .setPositiveButton(R.string.yes,
                            new DeleteConfirmListener(this, selectedTransaction))
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DebugHelper.logDialogButton("onDeleteClick", selectedTransaction.toString(), which);
                                }
                            }).create();

            dialog.setMessage(fragment.getString(R.string.DeleteFailed));
            DialogManager.getInstance().showDialog(dialog);
        }
    }
}
