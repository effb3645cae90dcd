/*
 * Replaces Toast.makeText for tests. It builds the toast through ShadowToast as usual, inflates
 * the platform's transient_notification layout, puts the text into its android.R.id.message
 * TextView and sets that as the toast's view, so code that fetches the view and changes it finds
 * one.
 */
package com.torrilor.hairapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's toast for this app's targetSdkVersion 28: a device gives a text toast its framework
 * view (transient_notification, the message TextView first), which ToastHelper enlarges;
 * Robolectric's ShadowToast leaves the view null.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        View view = LayoutInflater.from(context).inflate(
                context.getResources().getIdentifier("transient_notification", "layout", "android"), null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        toast.setView(view);
        return toast;
    }
}
