/*
 * Moves a connection state from a background thread onto the activity's UI thread by posting a
 * ReadyHandlerRunnable that reads both fields.
 */
package com.talvatia.activity;

import app.device.ConnectionState;

class ConnectStateRunnable implements Runnable{
	
	final ConnectionState connectionState;
	final ConnectionStateReceiver receiver;
	ConnectStateRunnable(ConnectionStateReceiver receiver,final ConnectionState connectionState){
		this.receiver = receiver;
		this.connectionState = connectionState;
	}
	
	@Override
	public void run() {
		receiver.activity.runOnUiThread(new ReadyHandlerRunnable(this));

	}
	
}
