/*
 * Tracks at most one dialog at a time for the whole process through a lazily created singleton.
 * Preparing or showing a dialog first dismisses the tracked one. It then makes the new one
 * non-cancelable and gives its standard message, title and button views the asset font. The other
 * public methods are aliases that end in prepareDialog, showDialog or dismissCurrentDialog.
 */
package com.talvatia.uart;

import android.app.Dialog;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import com.torrilor.hairapp.util.AppLog;

import java.util.ArrayList;

public class DialogManager {
	private static DialogManager instance;

	public Dialog currentDialog = null;

	public static DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	private DialogManager() {
		new ArrayList<Dialog>();
	}

	/**
	 * execute dismiss
	 */
	public void dismissCurrentDialog() {
		AppLog.d("DIALOG", "dismiss call?");

		// A tracked dialog that is no longer showing stays referenced here until the next
		// prepareDialog replaces it.
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.getContext();
			try {
				// A failure to dismiss is logged and the reference is still cleared, so the
				// manager never keeps a dialog it could not close.
				currentDialog.dismiss();
			} catch (Exception e) {
				AppLog.exception("DIALOG", e.toString(), e);
			}
			currentDialog = null;
		}
	}

	public void dismiss() { dismissCurrentDialog(); }

	public void dismissDialog() { dismissCurrentDialog(); }

	public Dialog setDialog(Dialog d) { return prepareDialog(d); }

	public Dialog setCurrentDialog(Dialog d) { return prepareDialog(d); }

	public Dialog prepareDialog(Dialog d) {
		dismissCurrentDialog();
		// Passing null just dismisses the current dialog and leaves nothing tracked; the method
		// then returns null.
		currentDialog = d;
		if (currentDialog != null) {
			// Because the dialog is non-cancelable, the back key and touches outside it do not
			// close it; only a button or a dismiss call does.
			currentDialog.setCancelable(false);

			// Each lookup uses the platform's stock ids and returns null when this dialog's layout
			// lacks that view, which is why every font assignment is guarded.
			TextView textView = (TextView)currentDialog.findViewById(android.R.id.message);
			TextView txTitle = (TextView)currentDialog.findViewById(android.R.id.title);
			Button button1 = (Button)currentDialog.findViewById(android.R.id.button1);
			Button button2 = (Button)currentDialog.findViewById(android.R.id.button2);
			Button button3 = (Button)currentDialog.findViewById(android.R.id.button3);
			Button close = (Button)currentDialog.findViewById(android.R.id.closeButton);
			AppLog.d("TVT", "textView : " + textView + ", alertTitle : " + txTitle + ", button1 : " + button1 + ", button2 : " + button2 + ", button3 : " + button3 + ", close : " + close);

			if( textView != null ) {
				Typeface font = Typeface.createFromAsset(d.getContext().getAssets(), "fonts/titilliumweb_light.ttf");
				textView.setTypeface(font);
			}

			if( txTitle != null ) {
				Typeface font = Typeface.createFromAsset(d.getContext().getAssets(), "fonts/titilliumweb_light.ttf");
				txTitle.setTypeface(font);
			}

			if( button1 != null ) {
				Typeface font = Typeface.createFromAsset(d.getContext().getAssets(), "fonts/titilliumweb_light.ttf");
				button1.setTypeface(font);
			}

			if( button2 != null ) {
				Typeface font = Typeface.createFromAsset(d.getContext().getAssets(), "fonts/titilliumweb_light.ttf");
				button2.setTypeface(font);
			}

			if( button3 != null ) {
				Typeface font = Typeface.createFromAsset(d.getContext().getAssets(), "fonts/titilliumweb_light.ttf");
				button3.setTypeface(font);
			}

			if( close != null ) {
				Typeface font = Typeface.createFromAsset(d.getContext().getAssets(), "fonts/titilliumweb_light.ttf");
				close.setTypeface(font);
			}

		}
		return currentDialog;
	}

	/**
	 * shows dialog
	 */
	public Dialog showDialog(Dialog d) {
		// If show throws, the error is logged and the dialog is dismissed and dropped from
		// tracking, but it is still returned to the caller.
		prepareDialog(d);
		try {
			d.show();
		} catch (Exception e) {
			AppLog.exception("DIALOG", e.toString(), e);
			if( currentDialog != null ) {
				try {
					currentDialog.dismiss();
				} catch (Exception e1) {
					AppLog.exception("DIALOG", e1.toString(), e1);
				}
			}
			currentDialog = null;
		}
		return d;
	}

	public Dialog show(Dialog d) { return showDialog(d); }

	public Dialog register(Dialog d) { return showDialog(d); }

}
