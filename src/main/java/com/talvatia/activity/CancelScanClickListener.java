/*
 * Neutral Cancel button of the scan dialog: nulling progressDialog is the stop signal that the
 * scan loops and ping threads poll.
 */
package com.talvatia.activity;

import android.content.DialogInterface;

import com.talvatia.uart.DialogManager;

class CancelScanClickListener implements DialogInterface.OnClickListener{
	
	final NetworkScanTask task;
	
	CancelScanClickListener(NetworkScanTask task){
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.progressDialog = null;
		DialogManager.getInstance().dismiss();
	}
}
