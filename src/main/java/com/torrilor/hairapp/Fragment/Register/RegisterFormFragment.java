/*
 * Builds the customer registration form and sends it to the server. onCreateView binds the fields
 * and wires a state picker fed by loadStates, a birth date picker, and a register button whose
 * AsyncTask reads the form on the UI thread in onPreExecute, calls PersonnelApi.savePersonnel in
 * the background and reports the result in onPostExecute. One TextWatcher enables the register
 * button only while every view from getRequiredViews has text. Deposit mode
 * (MainActivity.context.isDepositRequired()) hides the store row, drops store from the required
 * fields, pre-fills the first name, skips the store lookup and keeps the saved record locally.
 */
package com.torrilor.hairapp.Fragment.Register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import com.talvatia.activity.JSONActivity;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.Fragment.Customer.CustomerEditFragment;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.DatePickerHelper;
import com.torrilor.hairapp.util.PersonnelApi;
import com.torrilor.hairapp.util.ToastHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields stay null until onCreateView binds them, so every handler and helper that reads
 * them depends on that call having run; subclasses can swap the layout through getLayoutId and the
 * required fields through getRequiredViews.
 */
public class RegisterFormFragment extends Fragment {
	protected EditText firstName;
	protected EditText lastName;
	protected EditText phone;
	protected EditText email;
	protected TextView birthDate;
	protected EditText address1;
	protected EditText address2;
	protected TextView stateView;
	protected EditText zipCode;
	protected TextView storeView;
	protected RadioGroup segmentGroup;

	/**
	 * Set by showProgress and cleared by hideProgress, so null means no progress dialog is up; the
	 * same reference is passed into the PersonnelApi calls.
	 */
	private ProgressDialog progressDialog = null;

	public RegisterFormFragment() {
		this.firstName = null;
		this.lastName = null;
		this.phone = null;
		this.email = null;
		this.birthDate = null;
		this.address1 = null;
		this.address2 = null;
		this.stateView = null;
		this.zipCode = null;
		this.storeView = null;
		this.segmentGroup = null;
	}

	/**
	 * Read from doInBackground of the store lookup, after onPreExecute has already set the dialog.
	 */
	private ProgressDialog getProgressDialog() {
		return this.progressDialog;
	}

	/**
	 * Clears this fragment's reference; setDialog(null) closes the manager's open dialog.
	 */
	private void hideProgress() {
		if(this.progressDialog != null) {
			this.progressDialog = null;
			DialogManager.getInstance().setDialog(null);
		}
	}

	/**
	 * Each AsyncTask in this class calls this from onPreExecute and hideProgress from
	 * onPostExecute, so the two always come in pairs; a second call before hideProgress replaces
	 * the reference without closing the earlier one.
	 */
	private void showProgress() {
		String str = this.getString(R.string.Waiting);
		this.progressDialog = new ProgressDialog(this.getActivity());
		this.progressDialog.setMessage(str);
		this.progressDialog.setIndeterminate(false);
		// A max of 0 leaves the bar without a range.
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setMax(0);
		DialogManager.getInstance().showDialog(this.progressDialog);
	}

	/**
	 * Linear scan of the whole state list on each call. It returns null when no PK_STATE_ID
	 * matches, when loadStates gives null, or when an entry lacks the keys; each of these is
	 * caught here.
	 */
	public JSONObject findStateById(int stateId) {
		int i;
		try {
			JSONArray states = this.loadStates();
			for(i = 0; i < states.length(); ++i) {
				JSONObject state = states.getJSONObject(i);
				if(state.getInt("PK_STATE_ID") == stateId) {
					return state;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * In deposit mode the store row is hidden, so only the two name fields are required.
	 */
	protected TextView[] getRequiredViews() {
		if(MainActivity.context.isDepositRequired()) {
			return new TextView[]{this.firstName, this.lastName};
		}

		return new TextView[]{this.firstName, this.lastName, this.storeView};
	}

	protected int getLayoutId() {
		return R.layout.fragment_register_form;
	}

	/**
	 * Exact, case-sensitive match on DESCRIPTION. It returns 0 both when no state matches and when
	 * loading fails; the register task also uses 0 for an empty state field.
	 */
	public int getStateIdByName(String name) {
		int i;
		try {
			JSONArray stateArray = this.loadStates();
			for(i = 0; i < stateArray.length(); ++i) {
				JSONObject state = stateArray.getJSONObject(i);
				if(state.getString("DESCRIPTION").equals(name)) {
					return state.getInt("PK_STATE_ID");
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Reads the state list again on every call, either from preferences or from the asset. It
	 * returns null when reading or parsing fails.
	 */
	public JSONArray loadStates() {
		try {
			String saved = PreferenceStore.getString(this.getActivity(), "AMERICAN_STATE", null);
			// fall back to the bundled state list when nothing is stored
			String json = TextUtils.isEmpty(saved)
					? new String(DebugHelper.readBytes(this.getActivity().getAssets().open("state.txt")))
					: saved;

			return new JSONArray(json);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The button is looked up through getView(), not through root. Enabled gives a red background
	 * with white text; disabled gives the plain background with grey text, rgb 127,127,127.
	 */
	protected void updateRegisterButton(boolean enabled, View root) {
		Button registerButton = (Button)this.getView().findViewById(R.id.btn_register);
		if(enabled) {
			registerButton.setEnabled(true);
			registerButton.setClickable(true);
			registerButton.setBackgroundResource(R.drawable.btn_select_red);
		}
		else {
			registerButton.setEnabled(false);
			registerButton.setClickable(false);
			registerButton.setBackgroundResource(R.drawable.btn_select);
		}

		int color;
		if(enabled) {
			color = this.getResources().getColor(R.color.white);
		}
		else {
			color = Color.rgb(127, 127, 127);
		}

		registerButton.setTextColor(color);
	}

	@Override  // android.support.v4.app.Fragment
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The window pans to keep the focused field visible instead of resizing the form.
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Inflated through getLayoutId, so a subclass layout must keep every id looked up below.
		final View rootView = inflater.inflate(this.getLayoutId(), container, false);
		this.firstName = (EditText)rootView.findViewById(R.id.customer_edit_et_first_name);
		this.lastName = (EditText)rootView.findViewById(R.id.customer_edit_et_last_name);
		this.phone = (EditText)rootView.findViewById(R.id.customer_edit_et_phone);
		this.email = (EditText)rootView.findViewById(R.id.customer_edit_et_email);
		this.birthDate = (TextView) rootView.findViewById(R.id.customer_edit_et_dob);
		this.address1 = (EditText)rootView.findViewById(R.id.customer_edit_et_address_1);
		this.address2 = (EditText)rootView.findViewById(R.id.customer_edit_et_address_2);
		this.storeView = (TextView)rootView.findViewById(R.id.customer_edit_tv_store);
		this.stateView = (TextView)rootView.findViewById(R.id.customer_edit_tv_state);
		this.zipCode = (EditText)rootView.findViewById(R.id.customer_edit_et_zip_code);
		this.segmentGroup = (RadioGroup)rootView.findViewById(R.id.segment);
		this.segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Logs the checked button, found through the group itself.
				DebugHelper.logClick(group.findViewById(checkedId));
			}
		});
		// A new registration starts with female checked; the edit form keeps whatever the layout
		// or subclass sets.
		if(!(this instanceof CustomerEditFragment)) {
			this.segmentGroup.check(R.id.segment_female);
		}

		View cancelButton = rootView.findViewById(R.id.btn_cancel);
		if(cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DebugHelper.logClick(v);
					// In deposit mode, cancel closes the whole activity with RESULT_OK instead of
					// stepping back one screen.
					if(MainActivity.context.isDepositRequired()) {
						// Stores -1 as the store id before the activity finishes.
						JSONActivity.saveStoreId(RegisterFormFragment.this.getContext(), -1);
						MainActivity.context.setResult(Activity.RESULT_OK);
						MainActivity.context.finish();
						return;
					}

					MainActivity.context.onBackPressed();
				}
			});
		}

		// The store row's parent container is hidden, not just the text view. The first name is
		// pre-filled only when PERSONNEL_USER_NAME holds a non-empty value.
		if(MainActivity.context.isDepositRequired()) {
			if(this.storeView != null) {
				((ViewGroup)this.storeView.getParent()).setVisibility(View.GONE);
			}

			String userName = PreferenceStore.getString(MainActivity.context, "PERSONNEL_USER_NAME", null);
			if(!TextUtils.isEmpty(userName)) {
				this.firstName.setText(userName);
			}
		}

		// The list shows DESCRIPTION values in the order of the array.
		this.stateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugHelper.logClick(v);
				JSONArray states = RegisterFormFragment.this.loadStates();
				String[] stateNames = new String[states.length()];
				int index;
				try {
					for(index = 0; index < states.length(); ++index) {
						stateNames[index] = states.getJSONObject(index).getString("DESCRIPTION");
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}

				// The chosen position becomes an id, not a name: position 4 looks up PK_STATE_ID 5
				// and shows that state's DESCRIPTION. This matches the tapped row only while the
				// array is ordered by id with no gaps.
				AlertDialog dialog = new AlertDialog.Builder(RegisterFormFragment.this.getActivity()).setItems(stateNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// state ids start at 1
						JSONObject state = RegisterFormFragment.this.findStateById(which + 1);
						DebugHelper.logItem(state);
						try {
							RegisterFormFragment.this.stateView.setText(state.getString("DESCRIPTION"));
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
					}
				}).create();
				DialogManager.getInstance().showDialog(dialog);
			}
		});

		// The store name is fetched only outside deposit mode, where the store row is visible.
		if(!MainActivity.context.isDepositRequired()) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void[] params) {
					int storeId = JSONActivity.readStoreId(RegisterFormFragment.this.getActivity());
					// Store id 1 returns an empty string without any network call. onPostExecute
					// treats it like a failed lookup (null), so storeView keeps its current text.
					if(storeId == 1) {
						return "";
					}

					// The lookup passes the shared progressDialog from a background thread.
					JSONObject storeInfo = PersonnelApi.getStore(RegisterFormFragment.this.getActivity(), storeId, RegisterFormFragment.this.getProgressDialog());
					AppLog.debug("PIN", "storeId: " + storeId);
					AppLog.debug("PIN", "storeInfo : " + storeInfo);
					if(storeInfo != null) {
						try {
							return storeInfo.getString("STORE_NAME");
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(String storeName) {
					RegisterFormFragment.this.hideProgress();
					if(!TextUtils.isEmpty(storeName)) {
						RegisterFormFragment.this.storeView.setText(storeName);
					}
				}

				@Override
				protected void onPreExecute() {
					RegisterFormFragment.this.showProgress();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

		Button registerButton = (Button)rootView.findViewById(R.id.btn_register);
		if(registerButton != null) {
			registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// These fields hold a snapshot of the form taken in onPreExecute on the UI
					// thread, so doInBackground never touches a view. type is never changed from
					// 1.
					new AsyncTask<Void, Void, Integer>() {
						int type = 1;
						int gender = 0;
						String firstName = null;
						String lastName = null;
						String address1 = null;
						String address2 = null;
						String zipCode = null;
						String phone = null;
						String email = null;
						String birthDate = null;
						int stateId = 0;
						int storeId = 0;

						@Override
						protected Integer doInBackground(Void[] params) {
							// The edit form updates the current customer by its personnelId; -1 is
							// sent for a new registration.
							int customerId = RegisterFormFragment.this instanceof CustomerEditFragment ?
									MainActivity.currentCustomer.personnelId : -1;

							return PersonnelApi.savePersonnel(RegisterFormFragment.this.getActivity(), customerId, this.type,
									this.storeId, this.gender, this.firstName, this.lastName, this.address1,
									this.address2, "", this.stateId, this.zipCode, this.phone, this.email, this
											.birthDate, "", null, RegisterFormFragment.this.progressDialog);
						}

						@Override
						protected void onPostExecute(Integer result) {
							RegisterFormFragment.this.hideProgress();
							// Only a positive result counts as saved. That result is also stored
							// as PK_PERSONNEL_ID below.
							boolean saved = result != null && (result > 0) ? true : false;
							if(saved) {
								// The client's own registration (deposit mode) is kept as PERSONAL_INFO, in the
								// shape Personnel.parse reads, so the next start opens with this customer.
								if(MainActivity.context.isDepositRequired()) {
									try {
										// MODIFIED_DATE is the device's local time at save, for
										// example 2000-01-31T14:05:09.
										PreferenceStore.putString(RegisterFormFragment.this.getActivity(), "PERSONAL_INFO", new JSONObject()
												.put("PK_PERSONNEL_ID", result).put("FK_PERSONNEL_TYPE_ID", this.type).put("FK_STORE_ID", this.storeId)
												.put("FK_GENDER_ID", this.gender).put("FIRST_NAME", this.firstName).put("LAST_NAME", this.lastName)
												.put("ADDRESS_1", this.address1).put("ADDRESS_2", this.address2).put("FK_STATE_ID", this.stateId)
												.put("ZIP_CODE", this.zipCode).put("PHONE", this.phone).put("EMAIL", this.email)
												.put("BIRTH_DATE", this.birthDate).put("FK_PERSONNEL_FILE_ID", 0).put("MODIFIED_DATE",
														new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date())).toString());
									}
									catch(JSONException e) {
										e.printStackTrace();
									}
								}
								ToastHelper.makeText(RegisterFormFragment.this.getActivity(), R.string.savecomplete, Toast.LENGTH_LONG).show();
								MainActivity.context.goHome();
							}
							else {
								// On failure the form stays open with its values, so the user can
								// retry.
								ToastHelper.makeText(RegisterFormFragment.this.getActivity(), R.string.savefail, Toast.LENGTH_LONG).show();
							}
						}

						@Override
						protected void onPreExecute() {
							RegisterFormFragment.this.showProgress();
							// Female maps to 1. Any other state, including no selection, maps to
							// 2.
							if(RegisterFormFragment.this.segmentGroup.getCheckedRadioButtonId() == R.id.segment_female) {
								this.gender = 1;
							}
							else {
								this.gender = 2;
							}

							this.firstName = RegisterFormFragment.this.firstName.getText().toString();
							this.lastName = RegisterFormFragment.this.lastName.getText().toString();
							this.address1 = RegisterFormFragment.this.address1.getText().toString();
							this.address2 = RegisterFormFragment.this.address2.getText().toString();
							this.zipCode = RegisterFormFragment.this.zipCode.getText().toString();
							this.phone = RegisterFormFragment.this.phone.getText().toString();
							this.email = RegisterFormFragment.this.email.getText().toString();
							this.birthDate = RegisterFormFragment.this.birthDate.getText().toString();
							String stateName = RegisterFormFragment.this.stateView.getText().toString();
							// An empty state field and a name with no match both end up as stateId
							// 0.
							if(TextUtils.isEmpty(stateName)) {
								this.stateId = 0;
							}
							else {
								this.stateId = RegisterFormFragment.this.getStateIdByName(stateName);
							}

							this.storeId = JSONActivity.readStoreId(RegisterFormFragment.this.getActivity());
							// An empty phone or birth date is replaced by a fixed value before
							// sending. In deposit mode these same values also go into
							// PERSONAL_INFO.
							if(TextUtils.isEmpty(this.phone)) {
								this.phone = "999999999";
							}

							AppLog.debug("INPUT", "birth : " + this.birthDate);
							if(TextUtils.isEmpty(this.birthDate)) {
								this.birthDate = "01-01-1900";
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			});
		}

		// Every change to any watched view checks all the required views again, stopping at the
		// first empty one. For example, in deposit mode with both names filled, the button turns
		// on even though the store is empty.
		TextWatcher requiredWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				TextView[] requiredViews = RegisterFormFragment.this.getRequiredViews();
				boolean filled = true;
				TextView[] views = requiredViews;
				int count = requiredViews.length;
				int index;
				for(index = 0; index < count; ++index) {
					String text = views[index].getText().toString();
					AppLog.debug("INPUT", "text : " + text);
					if(TextUtils.isEmpty(text)) {
						filled = false;
						break;
					}
				}

				RegisterFormFragment.this.updateRegisterButton(filled, rootView);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};

		// storeView is watched so the button state also updates when the background lookup fills
		// in the store name.
		TextView[] watchedViews = new TextView[]{this.firstName, this.lastName, this.phone, this.email, this.birthDate, this.address1, this.address1, this.zipCode, this.stateView, this.storeView};
		int index;
		for(index = 0; index < watchedViews.length; ++index) {
			watchedViews[index].addTextChangedListener(requiredWatcher);
		}

		this.birthDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugHelper.logClick(v);
				long time = -1;
				try {
					// Month abbreviations are turned into numbers so the text fits "dd MM yyyy":
					// "05 Mar 1990" becomes "05 03 1990". If parsing fails, for example on an
					// empty field, time stays -1 and that is what the picker receives.
					String birthDate = RegisterFormFragment.this.birthDate.getText().toString().replace("Jan", "01")
							.replace("Feb", "02").replace("Mar", "03").replace("Apr", "04").replace("May", "05")
							.replace("Jun", "06").replace("Jul", "07").replace("Aug", "08").replace("Sep", "09")
							.replace("Oct", "10").replace("Nov", "11").replace("Dec", "12");
					AppLog.debug("FFF", "text : " + birthDate);
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM yyyy");
					Date date = dateFormat.parse(birthDate);
					AppLog.debug("FFF", "Date  ;" + date);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					time = calendar.getTimeInMillis();
				} catch (ParseException e) {
					AppLog.error("FFF", e.toString(), e);
				}
				Dialog dialog = DatePickerHelper.createDialog(RegisterFormFragment.this.getActivity(), time, new DatePickerHelper.OnDateChosenListener() {
					@Override
					public void onDateChosen(String date) {
						// The picker's string is stored exactly as given, and the register task
						// sends this text as birthDate.
						RegisterFormFragment.this.birthDate.setText(date);
					}
				});
				dialog.show();
			}
		});
		return rootView;
	}
}
