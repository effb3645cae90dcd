/*
 * Asks for confirmation before an additive item is deleted. A click logs the view, builds an
 * AlertDialog showing the DeleteQuestion text and passes it to DialogManager to show. No only
 * logs, while Yes hands this listener and the message to AdditiveDeleteConfirmListener, which does
 * the removal.
 */
package com.torrilor.hairapp.Fragment.Camera;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import app.debug.DebugHelper;

import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.View.AdditiveItem;
import com.torrilor.hairapp.View.ResultItem;

class AdditiveDeleteListener implements View.OnClickListener {

    /**
     * Read by AdditiveDeleteConfirmListener along with the other three fields, so they must be the
     * group and result row this item is shown in.
     */
    final CameraFormulationFragment fragment;
    final ViewGroup group;
    final AdditiveItem item;
    final ResultItem result;

    AdditiveDeleteListener(CameraFormulationFragment formulationFragment, ViewGroup group, AdditiveItem item, ResultItem result) {
        this.fragment = formulationFragment;
        this.group = group;
        this.item = item;
        this.result = result;
    }

    @Override
    public void onClick(View v) {
        CameraFormulationFragment.noOp();
        DebugHelper.logClick(v);

        // Final so the anonymous No handler can capture it; the same text is passed to the confirm
        // listener for its log.
        final String msg = MainActivity.context.getString(R.string.DeleteQuestion);
        android.app.AlertDialog showDeleteDialog = new android.app.AlertDialog.Builder(this.fragment.getActivity()).setMessage(msg).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CameraFormulationFragment.noOp();
                DebugHelper.logDialogButton("addAddtiveLayout", msg, which);
            }
        }).setPositiveButton(R.string.yes, new AdditiveDeleteConfirmListener(this, msg)).create();
        DialogManager.getInstance().show(showDeleteDialog);
    }
}
