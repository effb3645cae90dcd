/*
 * Asks for confirmation before deleting a row. Only the yes button acts, through
 * DeleteConfirmListener, which reads this listener's adapter and position.
 */
package com.torrilor.hairapp.Activity;

import android.app.AlertDialog;
import android.view.View;

import app.debug.DebugHelper;

import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;

class RemoveClickListener implements View.OnClickListener {

    final ManualItemAdapter itemAdapter;

    /**
     * Row index captured when the row view was bound.
     */
    final int position;

    RemoveClickListener(ManualItemAdapter itemAdapter, int position) {
        this.itemAdapter = itemAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        DebugHelper.logClick(v);
        AlertDialog dlg = new AlertDialog.Builder(itemAdapter.activity)
                .setMessage(R.string.delete)
                .setPositiveButton(R.string.yes, new DeleteConfirmListener(this))
                .setNegativeButton(R.string.no, null)
                .create();
        DialogManager.getInstance().show(dlg);
    }

}
