/*
 * Confirms before an adjustment item is deleted. A click logs the view and builds an AlertDialog
 * with the DeleteQuestion text, shown through DialogManager. No only logs under the
 * addCartridgesLayout tag, and Yes hands this listener and the message to
 * AdjustmentDeleteConfirmListener, which removes the item and its buttons.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import app.debug.DebugHelper;

import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.View.AdjustmentItem;
import com.torrilor.hairapp.View.ResultItem;

/**
 * Holds the fragment, group, item and result row that the confirm listener reads; the item is
 * final, so each instance serves one item.
 */
class AdjustmentDeleteListener implements View.OnClickListener {

    final CameraFormulationFragment fragment;
    final ViewGroup group;
    final AdjustmentItem item;
    final ResultItem result;

    AdjustmentDeleteListener(CameraFormulationFragment formulationFragment, ViewGroup group, AdjustmentItem item, ResultItem result) {
        this.fragment = formulationFragment;
        this.group = group;
        this.item = item;
        this.result = result;
    }

    @Override
    public void onClick(View v) {
        CameraFormulationFragment.noOp();
        DebugHelper.logClick(v);

        final String msg = MainActivity.context.getString(R.string.DeleteQuestion);
        // The dialog is built on the fragment's activity, so the fragment must be attached when
        // the delete button is clicked.
        android.app.AlertDialog showDeleteDialog = new android.app.AlertDialog.Builder(this.fragment.getActivity()).setMessage(msg).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CameraFormulationFragment.noOp();
                DebugHelper.logDialogButton("addCartridgesLayout", msg, which);
            }
        }).setPositiveButton(R.string.yes, new AdjustmentDeleteConfirmListener(this, msg)).create();
        DialogManager.getInstance().show(showDeleteDialog);
    }
}
