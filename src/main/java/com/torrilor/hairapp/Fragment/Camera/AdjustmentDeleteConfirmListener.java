/*
 * Handles the Yes button of the adjustment delete dialog. It detaches the AdjustmentItem from its
 * group, removes the item's three buttons from the fragment's shotButtons and shows the
 * add-cartridges button on the result row again. Every object it uses comes from the
 * AdjustmentDeleteListener that created it.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.debug.DebugHelper;

import com.lghnh.colorformulator.R;

class AdjustmentDeleteConfirmListener implements DialogInterface.OnClickListener {
    final AdjustmentDeleteListener listener;
    final String msg;

    AdjustmentDeleteConfirmListener(AdjustmentDeleteListener listener, String msg) {
        this.listener = listener;
        this.msg = msg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CameraFormulationFragment.noOp();
        DebugHelper.logDialogButton("addCartridgesLayout", this.msg, which);
        // Detaching does not clear the item's own children, so the button lookups below still find
        // them.
        this.listener.group.removeView(this.listener.item);
        // Drop the removed item's buttons from the fragment's button list
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.adjustment_btn1));
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.adjustment_btn2));
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.adjustment_btn3));
        this.listener.result.findViewById(R.id.btn_add_cartridges).setVisibility(View.VISIBLE);
    }
}
