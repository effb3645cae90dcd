/*
 * Cancel button on the failed-transfer screen: drops the task's dialog reference and dismisses it,
 * leaving cancelled false because the send has already ended.
 */
package com.talvatia.activity;

import android.view.View;

import app.debug.DebugHelper;

import com.talvatia.uart.DialogManager;

class CancelClickListener implements View.OnClickListener {
	 
	final SendRecipeTask sendTask;
	
	CancelClickListener(SendRecipeTask sendTask){
		this.sendTask = sendTask;
	}
	
	@Override
	public void onClick(final View v) {
		DebugHelper.logClick(v);
		sendTask.dialog = null;
		DialogManager.getInstance().dismiss();
	}
}
