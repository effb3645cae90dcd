/*
 * Looks up one server by the text typed into the search field and connects to it. onPreExecute
 * copies the text into the listener on the UI thread, and doInBackground queries with it off the
 * main thread. onPostExecute then builds a ServerInfo from the reply and connects, or shows a
 * not-found toast when the reply is null.
 */
package com.talvatia.activity;

import android.os.AsyncTask;
import android.widget.Toast;

import app.debug.DebugHelper;

import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;

import org.json.JSONObject;

class FetchServerInfoTask extends AsyncTask<Void, Void, JSONObject> {
	
	final ServerSearchClickListener listener;
	
	FetchServerInfoTask(ServerSearchClickListener listener){
		this.listener = listener;
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject ret = null;
		ret = listener.activity.queryServerInfo(listener.enteredText);
		AppLog.debug("FF", "serverInfo : " + ret);
		return ret;
	}

	@Override
	protected void onPostExecute(JSONObject serverInfo) {
		if(serverInfo != null){
			DialogManager.getInstance().dismiss();
			try {
				// The reply must hold host_ip, host_name, host_port and store_id. A missing key or
				// a non-integer port throws and is only printed, so no connection is made even
				// though the dialog is already dismissed.
				String ip = serverInfo.getString("host_ip");
				String name = serverInfo.getString("host_name");
				int port = serverInfo.getInt("host_port");
				int store = serverInfo.getInt("store_id");
				BaseConnectActivity.ServerInfo target = listener.activity
						.new ServerInfo(name, ip, port, store);
				DebugHelper.logListItemClick(target);
				listener.activity.connectToServer(target,false);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			Toast.makeText(listener.activity, R.string.SERVER_NOT_FOUND, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPreExecute() {
		listener.enteredText = listener.searchInput.getText().toString();
	}
}
