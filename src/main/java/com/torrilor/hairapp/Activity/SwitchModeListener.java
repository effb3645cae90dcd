/*
 * Toggles the setup wizard's isClient flag from the mode link on the language step. Clearing the
 * flag happens at once and relabels the link. Setting it goes through a confirmation dialog: its
 * Next is handled by ConfirmSwitchListener, which reads activity and layout from this object, and
 * its Close dismisses the dialog with no change.
 */
package com.torrilor.hairapp.Activity;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.debug.DebugHelper;

import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;

class SwitchModeListener implements View.OnClickListener {
    /**
     * Package-private so ConfirmSwitchListener can reach the shared flag and the layout holding
     * the link.
     */
    final InitActivity activity;
    final View layout;

    SwitchModeListener(final InitActivity activity, final View layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        DebugHelper.logClick(v);
        if (activity.isClient[0]) {
            ((TextView) layout.findViewById(R.id.switch_to_stylist)).setText(activity.getString(R.string.switch_to_pro));
            activity.isClient[0] = false;
        } else {
            // A new dialog is inflated on every tap, so no state carries over from an earlier
            // confirmation.
            final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_switch_to_stylist, null);
            final Dialog dialog = DebugHelper.createViewDialog(activity, dialogView);
            View closeView = dialog.findViewById(R.id.btn_dialog_close);
            if (closeView != null)
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DebugHelper.logClick(v);
                        DebugHelper.logClick(v);
                        dialog.dismiss();
                    }
                });
            dialog.findViewById(R.id.btn_dialog_next).setOnClickListener(new ConfirmSwitchListener(SwitchModeListener.this, dialog));
            DialogManager.getInstance().show(dialog);
        }
    }
}
