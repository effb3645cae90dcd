/*
 * Shows a dialog that lists one store's stylists in a grid and lets the user pick one.
 * onCreateView inflates the layout, wires Next and Close, and starts loadDesigners, which fetches
 * the list in the background, fills a grid adapter and handles taps. A tap marks exactly one item
 * with a SELECTED key and stores it in selectedDesigner, and Next sends that item to the listener
 * as a JSON string. Close sends null to the listener, or dismisses the dialog itself when no
 * listener was set.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.DebugHelper;

import com.talvatia.activity.DeviceUtils;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.callback.ResultCallback;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.PersonnelApi;

import org.json.JSONArray;
import org.json.JSONObject;

public class DesignerDialogFragment extends DialogFragment {

	/**
	 * Set through setListener, which returns this so the call can be chained after the
	 * constructor; while it is null, Next does nothing and Close dismisses.
	 */
	private ResultCallback listener = null;
	/**
	 * The store whose stylists are requested; stays -1 when the no-argument constructor is used.
	 */
	private int storeId = -1;
	/**
	 * The last tapped grid item, which is the same JSONObject the adapter holds and so carries the
	 * SELECTED key; null until a tap.
	 */
	private JSONObject selectedDesigner = null;

	// The framework re-creates dialog fragments through this constructor.
	public DesignerDialogFragment() {
	}

	public DesignerDialogFragment(int storeId) {
		this.storeId = storeId;
	}

	/**
	 * Fetches the stylists in the background and fills the grid. On a null result or any error it
	 * asks to retry: yes calls this method again, no closes the picker as Close does.
	 */
	private void loadDesigners() {

		new AsyncTask<Void, Integer, JSONArray>() {
			// Created in onPreExecute on the UI thread before doInBackground runs, so getStylists
			// receives the live dialog; onPostExecute dismisses it.
			ProgressDialog progressDialog = null;

			private void showLoadFailedDialog() {
				final String message = getString(R.string.failed_stylist);

				AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DebugHelper.logDialogButton("getStylist", message, which);
						loadDesigners();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DebugHelper.logDialogButton("getStylist", message, which);

						getView().findViewById(R.id.btn_dialog_close).performClick();
					}
				}).create();

				DialogManager.getInstance().showDialog(dialog);
			}

			@Override
			protected JSONArray doInBackground(Void... params) {
				try {
					// Any exception from the request is printed and becomes a null result, which
					// onPostExecute treats as a failed load.
					return PersonnelApi.getStylists(getActivity(), storeId, progressDialog);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.Waiting));
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(0);
				
				DialogManager.getInstance().showDialog(progressDialog);
			}

			@Override
			protected void onPostExecute(JSONArray result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				if (result != null) {
					try {
						GridView gv = (GridView) getView().findViewById(R.id.designer_grid_layout);
						AppLog.d("CCC", "gv : " + gv + ", len : " + result.length());
						final ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(getActivity(), R.layout.designer_row) {

							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								if (convertView == null) {
									convertView = (ViewGroup) getLayoutInflater().inflate(R.layout.designer_row, null);
								}

								try {
									ImageView designerImage = (ImageView) convertView.findViewById(R.id.designer_image);

									// Clearing the bitmap first keeps a reused row from showing
									// the previous stylist's photo while the cached load for this
									// one runs.
									designerImage.setImageBitmap(null);
									JSONObject stylistObj = getItem(position);

									((TextView) convertView.findViewById(R.id.designer_name)).setText(stylistObj.getString("FIRST_NAME") + " " + stylistObj.getString("LAST_NAME"));
									int personnelFileId = stylistObj.getInt("FK_PERSONNEL_FILE_ID");
									ImageLoader.loadImageCached(DesignerDialogFragment.this, getActivity(), personnelFileId, designerImage, null, R.drawable.empty_profile2, R.drawable.empty_profile2, false);

									// Rows marked SELECTED get a red background and every other
									// row is reset to transparent, which matters because rows are
									// reused.
									if (stylistObj.has("SELECTED")) {
										convertView.setBackgroundColor(Color.RED);
									} else {
										convertView.setBackgroundColor(Color.TRANSPARENT);
									}

								} catch (Exception e) {
									e.printStackTrace();
								}

								return convertView;
							}
						};
						gv.setAdapter(adapter);

						gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								try {

									JSONObject data = adapter.getItem(position);

									{
										// Only those listed keys that the item has are copied, as
										// strings, into a separate object for logging, so the item
										// itself is left unchanged here.
										JSONObject newData = new JSONObject();
										String[] keys = new String[] {
												"PK_PERSONNEL_ID",
												"FK_PERSONNEL_TYPE_ID",
												"FK_PERSONNEL_FILE_ID",
												"PERSONNEL_TYPE",
												"FK_STORE_ID"
										};
										for (String key : keys) {
											if (data.has(key)) {
												newData.put(key, data.getString(key));
											}
										}
										DebugHelper.logMethodItem("DesignerDialogFragment_getStylist", newData);
									}

									// Marks the tapped item and strips SELECTED from every other
									// one: tapping position 2 of 4 leaves item 2 with SELECTED=1
									// and items 0, 1 and 3 without it, and
									// notifyDataSetInvalidated then redraws the backgrounds.
									for (int i = 0, len = parent.getAdapter().getCount(); i < len; i++) {
										JSONObject obj = (JSONObject) parent.getAdapter().getItem(i);
										if (i == position) {
											obj.put("SELECTED", 1);
											selectedDesigner = obj;
											DebugHelper.setButtonState((TextView) getView().findViewById(R.id.btn_dialog_next), true);
										} else {
											if (obj.has("SELECTED")) {
												obj.remove("SELECTED");
											}
										}
									}
									adapter.notifyDataSetInvalidated();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						// Items are added only after the adapter and click listener are in place.
						// Reaching return skips the failure prompt, while a parse error on any
						// item falls through to it.
						for (int i = 0; i < result.length(); i++) {
							adapter.add(result.getJSONObject(i));
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				showLoadFailedDialog();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public DesignerDialogFragment setListener(ResultCallback listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_designer_dialog, container, false);

		// Phones show the extra btn_dialog_margin spacer; on tablets it keeps whatever visibility
		// the layout gives it.
		if (!DeviceUtils.isTablet(getContext())) {
			View v = view.findViewById(R.id.btn_dialog_margin);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}

		TextView btnDialogNext = (TextView) view.findViewById(R.id.btn_dialog_next);
		DebugHelper.setButtonState(btnDialogNext, false);
		btnDialogNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Relies on a stylist having been tapped, since selectedDesigner is null until
					// then.
					listener.onResult(selectedDesigner.toString());
				}
			}
		});

		TextView btnDialogClose = (TextView) view.findViewById(R.id.btn_dialog_close);
		btnDialogClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onResult(null);
				} else {
					dismiss();
				}
			}
		});

		loadDesigners();

		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		AppLog.d("GG", "hidden : " + hidden);

		// Hiding the dialog detaches the grid's adapter, which drops its rows.
		if (hidden) {
			GridView gv = (GridView) getView().findViewById(R.id.designer_grid_layout);
			gv.setAdapter(null);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		AppLog.d("GG", "isVisibleToUser : " + isVisibleToUser);
	}
}
