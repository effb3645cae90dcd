/*
 * Shows the legal terms as one text built from ten string resources, with a single checkbox that
 * must be ticked before Next has any effect. Ticking restyles the Next button; Next stores a
 * consent value in PreferenceStore and either goes home or calls termsListener. A long press on
 * the title writes the current time in seconds when DeviceUtils allows snoozing. Cancel exits
 * MainActivity or acts as a back press, depending on isSnoozed.
 */
package com.torrilor.hairapp.Fragment.Register;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.talvatia.activity.DeviceUtils;
import com.talvatia.activity.JSONActivity;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;

public class RegisterTermFragment extends Fragment {
	@BindView(R.id.cb_all)
	CheckBox cbAll;

	@BindView(R.id.btn_next)
	TextView nextBtn;
	TermsListener termsListener;

	/**
	 * Read only inside the checkbox listener; while false, check changes are neither logged nor
	 * restyle the Next button.
	 */
	private boolean listenerEnabled = true;

	@OnClick(R.id.btn_cancel)
	public void cancel() {
		DebugHelper.logClick(getView().findViewById(R.id.btn_cancel));
		// In the snoozed state, cancelling stores store id -1 and finishes MainActivity with
		// RESULT_OK. Otherwise it is a plain back press.
		if (isSnoozed()) {
			JSONActivity.saveStoreId(getContext(), -1);
			MainActivity.context.setResult(Activity.RESULT_OK);
			MainActivity.context.finish();
		} else {
			MainActivity.context.onBackPressed();
		}
	}

	public static interface TermsListener {
		public void onTermsAccepted();
	}

	/**
	 * Ticked gives white text on a red select drawable or main_button; unticked gives grey text on
	 * a plain select drawable or cancel_button. DeviceUtils picks which drawable family is used.
	 */
	public void updateNextButton() {
		boolean ok = cbAll.isChecked();
		if (ok) {
			if (DeviceUtils.useSelectButtons(getActivity())) {
				nextBtn.setBackground(getResources().getDrawable(R.drawable.btn_select_red));
			} else {
				nextBtn.setBackground(getResources().getDrawable(R.drawable.main_button));
			}
			nextBtn.setTextColor(Color.WHITE);
		} else {
			if (DeviceUtils.useSelectButtons(getActivity())) {
				nextBtn.setBackground(getResources().getDrawable(R.drawable.btn_select));
			} else {
				nextBtn.setBackground(getResources().getDrawable(R.drawable.cancel_button));
			}
			nextBtn.setTextColor(Color.parseColor("#7f7f7f"));
		}
	}

	/**
	 * Always false when snoozing is allowed; otherwise true only when the stored store id is 1.
	 */
	public boolean isSnoozed() {
		if (DeviceUtils.canSnoozeConsent(getContext())) return false;
		return JSONActivity.readStoreId(getContext())==1;
	}

	public void setTermsListener(TermsListener listener) {
		this.termsListener = listener;
	}

	@OnClick(R.id.btn_next)
	public void next() {
		DebugHelper.logClick(getView().findViewById(R.id.btn_next));
		// Read before the write below, so the comparison sees the value from before this tap.
		long time = PreferenceStore.getLong(getActivity(), "LEGAL_CONSENT_STATUS", 0);
		// With the box unticked, Next does nothing.
		if (cbAll.isChecked()) {
			PreferenceStore.putLong(getContext(), "LEGAL_CONSENT_STATUS", 2100000000);
			// For example, with snoozing allowed and a previous value of 0, this goes home; if the
			// previous value was already 2100000000, or snoozing is not allowed, termsListener is
			// called instead.
			if (DeviceUtils.canSnoozeConsent(getContext()) && time != 2100000000) {
				MainActivity.context.goHome();
			} else {
				termsListener.onTermsAccepted();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_register_term, container, false);
		ButterKnife.bind(this, v);

		TextView body = (TextView) v.findViewById(R.id.term_register_body);
		body.setText(getString(R.string.register_body) + getString(R.string.register_body_2)
				+ getString(R.string.register_body_3) + getString(R.string.register_body_4)
				+ getString(R.string.register_body_5) + getString(R.string.register_body_6)
				+ getString(R.string.register_body_7) + getString(R.string.register_body_8)
				+ getString(R.string.register_body_9) + getString(R.string.register_body_10));
		cbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Logging and restyling both depend on this flag.
				if (listenerEnabled) {
					DebugHelper.logCheckedChange(buttonView, isChecked);
					updateNextButton();
				}
			}
		});
		return v;
	}

	@OnLongClick(R.id.legal_information_title)
	public boolean snooze() {
		if (DeviceUtils.canSnoozeConsent(getContext())) {
			DebugHelper.logClick(getView().findViewById(R.id.legal_information_title));
			// Snooze time is stored in seconds
			PreferenceStore.putLong(getContext(), "LEGAL_CONSENT_STATUS", System.currentTimeMillis() / 1000);
			MainActivity.context.goHome();
		}
		// The long press is always consumed, even when snoozing is not allowed and nothing is
		// stored.
		return true;
	}
}
