/*
 * Handles the Yes button of the additive delete dialog that AdditiveDeleteListener builds. It
 * reads the fragment, view group, item and result row from that listener. It detaches the item,
 * removes its nine button views from the fragment's shotButtons and shows the add-additive button
 * on the result row again.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.debug.DebugHelper;

import com.lghnh.colorformulator.R;

class AdditiveDeleteConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Supplies the group, item, fragment and result row; all four are read through it when Yes is
     * clicked, not copied here.
     */
    final AdditiveDeleteListener listener;
    final String msg;

    AdditiveDeleteConfirmListener(AdditiveDeleteListener listener, String msg) {
        this.listener = listener;
        this.msg = msg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CameraFormulationFragment.noOp();
        DebugHelper.logDialogButton("addAddtiveLayout", this.msg, which);
        // The item's own children stay reachable through its findViewById after it leaves the
        // group, so the button lookups below still work.
        this.listener.group.removeView(this.listener.item);
        // Drop the removed item's buttons from the fragment's button list
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.additive_btn1));
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.additive_btn2));
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.additive_btn3));
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.additive_btn4));
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.additive_btn4_1));
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.additive_btn5));
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.additive_btn6));
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.additive_btn7));
        this.listener.fragment.shotButtons.remove((TextView) this.listener.item.findViewById(R.id.additive_btn8));
        // Runs last, once the item and its buttons are gone, so the result row offers adding an
        // additive again.
        this.listener.result.findViewById(R.id.btn_add_addative).setVisibility(View.VISIBLE);
    }
}
