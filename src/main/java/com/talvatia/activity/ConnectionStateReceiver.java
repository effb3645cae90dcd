/*
 * Broadcast receiver tied to one BaseConnectActivity. A connect-state-changed intent has its
 * CONNECTION_STATE extra passed through a new thread to the UI thread. A disconnect intent sends
 * message 2000 straight to the activity's handler.
 */
package com.talvatia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.ConnectionState;

import com.torrilor.hairapp.util.AppLog;

class ConnectionStateReceiver extends BroadcastReceiver {

	final BaseConnectActivity activity;
	ConnectionStateReceiver(BaseConnectActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		AppLog.debug("READY", "onReceive, action : " + intent.getAction());
		if("ACTION_CONNECT_STATE_CHANGED".equals(intent.getAction())){
			final ConnectionState connectionState = (ConnectionState) intent.getExtras().get("CONNECTION_STATE");
			new Thread(new ConnectStateRunnable(this,connectionState)).start();
			
		}else 
			if("ACTION_DISCONNECT_DEVICE".equals(intent.getAction())){
			// With no handler set, the disconnect broadcast has no effect.
			if(activity.handler != null)
				activity.handler.sendEmptyMessage(2000);
		}
	}

	
}
