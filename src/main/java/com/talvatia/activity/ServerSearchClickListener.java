/*
 * Search button for a typed server address: each tap starts a new FetchServerInfoTask on the
 * thread pool, which reads searchInput before querying.
 */
package com.talvatia.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import app.debug.DebugHelper;

class ServerSearchClickListener implements View.OnClickListener{
	
	final BaseConnectActivity activity;
	final EditText searchInput;
	/**
	 * Written by the task's onPreExecute on the UI thread and read by its doInBackground.
	 */
	String enteredText;
	
	ServerSearchClickListener(BaseConnectActivity activity,EditText editText) {
		this.activity = activity;
		searchInput = editText;
		enteredText = null;
	}

	@Override
	public void onClick(View v) {
		DebugHelper.logClick(v);
		FetchServerInfoTask task = new FetchServerInfoTask(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
