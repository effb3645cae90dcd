/*
 * Cancel button shown during a recipe send: marks the SendRecipeTask cancelled so its
 * onPostExecute skips the dialog, then dismisses it through DialogManager.
 */
package com.talvatia.activity;

import android.view.View;

import app.debug.DebugHelper;

import com.talvatia.uart.DialogManager;

class CancelByUserClickListener implements View.OnClickListener {
	
	final SendRecipeTask sendTask;
	
	CancelByUserClickListener(SendRecipeTask sendTask){
		this.sendTask = sendTask;
	}
	
	@Override
	public void onClick(final View v) {
		DebugHelper.logClick(v);
		sendTask.cancelled = true;
		sendTask.dialog = null;
		DialogManager.getInstance().dismiss();
	}
}
