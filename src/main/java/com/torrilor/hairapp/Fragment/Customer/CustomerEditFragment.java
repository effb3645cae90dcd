/*
 * Edits the customer held in MainActivity.currentCustomer on top of the shared registration form,
 * and can delete that customer. onCreateView lets the parent build the form, copies the customer's
 * values into its fields, and starts a background lookup that turns the store id into a store
 * name. The delete button leads through requirePassword and a yes/no prompt to deletePersonnel,
 * which goes home on success or offers a retry. Both background tasks show their progress dialog
 * through the one progressDialog field, which showProgress sets and hideProgress clears.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.Fragment.Register.RegisterFormFragment;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.PersonnelApi;

import org.json.JSONObject;

public class CustomerEditFragment extends RegisterFormFragment {

	/**
	 * Set by showProgress and cleared by hideProgress; while it is set, getProgressDialog hands it
	 * to PersonnelApi.getStore.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Read inside the store lookup's doInBackground, after onPreExecute has set the field on the
	 * UI thread.
	 */
	private ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * Clears the reference; setCurrentDialog(null) closes DialogManager's open dialog.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog = null;
			DialogManager.getInstance().setCurrentDialog(null);
		}
	}

	/**
	 * The dialog is shown through DialogManager rather than by calling show() on it, and
	 * hideProgress closes it through DialogManager too; each call replaces any earlier reference
	 * in the field.
	 */
	private void showProgress() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(MainActivity.context.getString(R.string.Waiting));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(0);

		DialogManager.getInstance().showDialog(progressDialog);
	}

	/**
	 * Needs MainActivity.currentCustomer to be non-null when the task runs, because its
	 * personnelId is read in doInBackground.
	 */
	private void deletePersonnel() {

		// THREAD_POOL_EXECUTOR lets this task run alongside the store lookup instead of waiting
		// behind it on AsyncTask's serial executor.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return PersonnelApi.deletePerson(getActivity(), MainActivity.currentCustomer.personnelId);
			}

			@Override
			protected void onPreExecute() {
				showProgress();
			}

			@Override
			protected void onPostExecute(Boolean deleted) {
				hideProgress();

				// deleted is unboxed, so deletePerson must not return null here.
				if (deleted) {
					MainActivity.context.goHome();
				} else {
					// Failure offers a retry: yes calls deletePersonnel again with a new task and
					// a new progress dialog, so retries go on until a delete succeeds or the user
					// answers no, which only logs the press.
					final String message = MainActivity.context.getString(R.string.TransactionFailedMessage);

					AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(message).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DebugHelper.logDialogButton("deletePersonnel", message, which);
						}
					}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DebugHelper.logDialogButton("deletePersonnel", message, which);

							deletePersonnel();
						}
					}).create();

					DialogManager.getInstance().showDialog(dialog);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * In deposit-required mode onCreateView hides the store row, so the store is dropped from the
	 * required fields; otherwise first name, last name and store must all be filled.
	 */
	@Override
	protected TextView[] getRequiredViews() {
		if (MainActivity.context.isDepositRequired()) {
			return new TextView[] { firstName, lastName };
		}
		return new TextView[] { firstName, lastName, storeView };
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_customer_edit;
	}

	/**
	 * A null root leaves the button untouched; otherwise btn_register gets the red background when
	 * enabled and the plain one when disabled.
	 */
	@Override
	protected void updateRegisterButton(boolean enabled, View root) {
		if (root != null) {
			Button btn = (Button) root.findViewById(R.id.btn_register);
			if (enabled) {
				btn.setEnabled(true);
				btn.setClickable(true);
				btn.setBackgroundResource(R.drawable.btn_select_red);
			} else {
				btn.setEnabled(false);
				btn.setClickable(false);
				btn.setBackgroundResource(R.drawable.btn_select);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The form fields used below are read only after the parent's onCreateView has run.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		AppLog.d("HTP", "MainActivity.currentCustomer : " + MainActivity.currentCustomer);

		// All fields are filled inside one try, so an exception, such as a missing DESCRIPTION key
		// on the state object, is printed and leaves every later field unfilled.
		if (MainActivity.currentCustomer != null) {
			try {
				firstName.setText(MainActivity.currentCustomer.firstName);
				AppLog.d("HTP", "MainActivity.currentCustomer.firstName : " + MainActivity.currentCustomer.firstName);

				lastName.setText(MainActivity.currentCustomer.lastName);
				AppLog.d("HTP", "MainActivity.currentCustomer.lastName : " + MainActivity.currentCustomer.lastName);

				// "999999999" stands for a customer without a phone number
				phone.setText("999999999".equals(MainActivity.currentCustomer.phone) ? "" : MainActivity.currentCustomer.phone);
				AppLog.d("HTP", "MainActivity.currentCustomer.phone : " + MainActivity.currentCustomer.phone);

				email.setText(MainActivity.currentCustomer.email);
				AppLog.d("HTP", "MainActivity.currentCustomer.email : " + MainActivity.currentCustomer.email);

				birthDate.setText(MainActivity.currentCustomer.birthDate);
				address1.setText(MainActivity.currentCustomer.address1);
				address2.setText(MainActivity.currentCustomer.address2);

				JSONObject obj = findStateById(MainActivity.currentCustomer.stateId);
				if (obj != null) {
					stateView.setText(obj.getString("DESCRIPTION"));
				}
				final int storeId = MainActivity.currentCustomer.storeId;
				// Only store ids above 1 are fetched. The fetch is asynchronous, so its result
				// arrives after the synchronous assignments below and sets storeView when
				// non-empty.
				if (storeId > 1) {
					new AsyncTask<Integer, Void, String>() {

						@Override
						protected String doInBackground(Integer... params) {
							JSONObject storeInfo = PersonnelApi.getStore(getActivity(), params[0], getProgressDialog());
							AppLog.d("PIN", "storeId: " + params[0]);
							AppLog.d("PIN", "storeInfo : " + storeInfo);
							if (storeInfo != null) {
								try {
									return storeInfo.getString("STORE_NAME");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							return null;
						}

						@Override
						protected void onPreExecute() {
							showProgress();
						}

						@Override
						protected void onPostExecute(String result) {
							hideProgress();
							if (!TextUtils.isEmpty(result)) {
								storeView.setText(result);
							}
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storeId);
				}

				zipCode.setText(MainActivity.currentCustomer.zipCode);

				// Gender id 1 selects female; any other value, 0 included, selects male.
				if (MainActivity.currentCustomer.genderId == 1) {
					segmentGroup.check(R.id.segment_female);
				} else {
					segmentGroup.check(R.id.segment_male);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Without a customer the form starts blank with female selected; in deposit-required
			// mode the first name is pre-filled from the PERSONNEL_USER_NAME preference when that
			// value is non-empty.
			segmentGroup.check(R.id.segment_female);

			if (MainActivity.context.isDepositRequired()) {
				String userName = PreferenceStore.getString(MainActivity.context, "PERSONNEL_USER_NAME", null);
				if (!TextUtils.isEmpty(userName)) {
					firstName.setText(userName);
				}
			}
		}
		View btnDelete = v.findViewById(R.id.btn_delete);

		// Deposit-required mode hides the delete button and the whole row that holds storeView,
		// which matches getRequiredViews no longer requiring the store.
		if (MainActivity.context.isDepositRequired()) {
			if (btnDelete != null) {
				btnDelete.setVisibility(View.GONE);
			}
			if (storeView != null) {
				((ViewGroup) storeView.getParent()).setVisibility(View.GONE);
			}
		}

		// The delete flow is passed to requirePassword as a Runnable; its body shows a yes/no
		// prompt whose yes starts deletePersonnel and whose no only logs the press.
		if (btnDelete != null) {
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DebugHelper.logClick(view);

					MainActivity.context.requirePassword(new Runnable() {

						@Override
						public void run() {

							final String message = MainActivity.context.getString(R.string.DeletePersonnel);

							AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(message).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									DebugHelper.logDialogButton("onCreateView", message, which);
								}
							}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									DebugHelper.logDialogButton("onCreateView", message, which);

									deletePersonnel();
								}
							}).create();

							DialogManager.getInstance().showDialog(dialog);
						}
					});
				}
			});
		}

		return v;
	}
}
