/*
 * Runs when the user confirms deleting a formula row. It removes that row from the activity's list
 * adapter and then recomputes the total shown on screen.
 */
package com.torrilor.hairapp.Activity;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final RemoveClickListener removeListener;

    DeleteConfirmListener(RemoveClickListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayAdapter adapter = ((ArrayAdapter) removeListener.itemAdapter.activity.mAddedListView.getAdapter());

        // The row is looked up by the position captured when its remove button was bound, so that
        // position must still match the list.
        adapter.remove(removeListener.itemAdapter.getItem(removeListener.position));
        adapter.notifyDataSetChanged();
        removeListener.itemAdapter.activity.refreshTotal();
    }

}
