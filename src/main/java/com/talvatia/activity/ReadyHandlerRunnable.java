/*
 * Runs on the UI thread: sends message 2000 to the activity's handler when one is set, then passes
 * the carried ConnectionState to onConnectionStateChanged.
 */
package com.talvatia.activity;

class ReadyHandlerRunnable implements Runnable{
	
	final ConnectStateRunnable runnable;
	ReadyHandlerRunnable(ConnectStateRunnable runnable){
		this.runnable = runnable;
	}
	
	@Override
	public void run() {

		if(runnable.receiver.activity.handler != null)
			runnable.receiver.activity.handler.sendEmptyMessage(2000);
		
		runnable.receiver.activity.onConnectionStateChanged(runnable.connectionState);
		
	}
}
