/*
 * Builds toasts whose message text is enlarged to 22sp, from either a string resource or plain
 * text; the caller still has to show the returned toast.
 */
package com.torrilor.hairapp.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

	public static Toast makeToast(Context context, int stringId,
			int lengthType) {
		String msg = context.getString(stringId);
		return makeToast(context, msg, lengthType);
	}

	public static Toast makeText(Context context, int stringId, int lengthType) { return makeToast(context, stringId, lengthType); }

	public static Toast makeText(Context context, CharSequence text, int lengthType) { return makeToast(context, text, lengthType); }

	public static Toast makeToast(Context context, CharSequence text,
			int lengthType) {
		Toast toast = Toast.makeText(context, text, lengthType);

		// Relies on the default toast view being a group whose first child is the message
		// TextView; any other view layout breaks these casts.
		ViewGroup group = (ViewGroup) toast.getView();
		TextView messageTextView = (TextView) group.getChildAt(0);
		messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

		return toast;
	}
}
