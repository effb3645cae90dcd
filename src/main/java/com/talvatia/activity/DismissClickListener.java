/*
 * Close button after a successful transfer: drops the task's dialog reference and dismisses the
 * current dialog, leaving cancelled unchanged.
 */
package com.talvatia.activity;

import android.view.View;

import app.debug.DebugHelper;

import com.talvatia.uart.DialogManager;

class DismissClickListener implements View.OnClickListener {
	
	final SendRecipeTask sendTask;
	
	DismissClickListener(SendRecipeTask sendTask){
		this.sendTask = sendTask;
	}
	
	@Override
	public void onClick(final View v) {
		DebugHelper.logClick(v);
		sendTask.dialog = null;
		DialogManager.getInstance().dismiss();
	}
}
