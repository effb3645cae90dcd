/*
 * Runs the services request for one history item in the background, with the fragment's progress
 * dialog shown meanwhile. On success it stores the services and the transaction on
 * MainActivity.context and opens the transaction. On failure it shows a Yes/No dialog whose
 * buttons are PositiveClickListener and NegativeClickListener.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.lghnh.colorformulator.R;
import com.talvatia.uart.DialogManager;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.PersonnelApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the services of the transaction clicked at position, then opens it. The request and the
 * opened transaction both use that transaction, even if the list changed meanwhile; a retry takes
 * position again.
 */
class TransactionServicesTask extends AsyncTask<Void, Void, JSONArray> {
    final CustomerHistoryFragment fragment;
    final int position;
    /**
     * This is the item read when the task was created; both the request and openTransaction use
     * it.
     */
    final JSONObject transaction;

    TransactionServicesTask(CustomerHistoryFragment fragment, int position, JSONObject transaction) {
        this.fragment = fragment;
        this.position = position;
        this.transaction = transaction;
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        // A null result or any exception, including one thrown while building the log text, makes
        // this step return null, and onPostExecute then shows the retry dialog.
        try {
            AppLog.d("TRAN", "transaction : " + transaction.toString(4));

            JSONArray transactionServices = PersonnelApi.getTransactionServices(fragment.getActivity(), transaction);
            AppLog.d("TRAN", "transactionServices, len : " + transactionServices.toString(4));
            return transactionServices;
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
    protected void onPostExecute(JSONArray transactionServices) {
        fragment.dismissProgress();

        if (transactionServices == null) {
            // The history screen was left meanwhile: there is nothing to retry on.
            if (!fragment.isAdded()) return;
            final String message = fragment.getString(R.string.failed_transaction_service);
            AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity())
                    .setPositiveButton(R.string.yes,
                            new PositiveClickListener(this))
                    .setNegativeButton(R.string.no,
                            new NegativeClickListener(this)).create();
            dialog.setMessage(message);
            DialogManager.getInstance().showDialog(dialog);
        } else {
            try {
                // Services are stored before the transaction, and both are set before
                // openTransaction reads them; any exception thrown while opening is caught and
                // only printed.
                MainActivity.context.transactionServices = transactionServices;
                MainActivity.context.currentTransaction = transaction;
                MainActivity.context.openTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
