/*
 * Confirms the switch offered in SwitchModeListener's dialog: it sets the shared isClient flag to
 * true, relabels the mode link inside the layout that listener holds, and closes the dialog.
 * showStoreStep reads the new flag value the next time it runs.
 */
package com.torrilor.hairapp.Activity;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.debug.DebugHelper;

import com.lghnh.colorformulator.R;

class ConfirmSwitchListener implements View.OnClickListener {
    final Dialog dialog;
    final SwitchModeListener switchListener;

    ConfirmSwitchListener(SwitchModeListener switchListener, final Dialog dialog) {
        this.switchListener = switchListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        DebugHelper.logClick(v);
        switchListener.activity.isClient[0] = true;
        ((TextView) switchListener.layout.findViewById(R.id.switch_to_stylist)).setText(switchListener.activity.getString(R.string.switch_to_client));
        dialog.dismiss();


    }
}
