/*
 * TextView that ignores the typeface it is given and substitutes one of two static typefaces,
 * loaded once from the same asset font and shared by every instance.
 */
package com.talvatia.uart;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class CustomTextView extends TextView {

	public static Typeface primaryTypeface;
	public static Typeface secondaryTypeface;

	public CustomTextView(Context context) {
		super(context);

		loadTypefaces();
	}

	/**
	 * In the layout editor preview loading is skipped, so the typefaces stay null there.
	 */
	private void loadTypefaces() {
		if (isInEditMode()) {
			return;
		}

		if (primaryTypeface == null) {
			primaryTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/titilliumweb_light.ttf");
		}
		if (secondaryTypeface == null) {
			secondaryTypeface = Typeface.createFromAsset(getContext()
					.getAssets(), "fonts/titilliumweb_light.ttf");
		}
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		switch (style) {
		case Typeface.BOLD:
		case Typeface.BOLD_ITALIC:
			super.setTypeface(primaryTypeface);
			break;

		default:
			super.setTypeface(secondaryTypeface);
			break;
		}
	}
}
