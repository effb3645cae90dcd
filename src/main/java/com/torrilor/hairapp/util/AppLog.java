package com.torrilor.hairapp.util;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log. verbose and verboseLog log the same way, and so do error
 * and errorLog.
 */
public class AppLog {

	public static void verbose(String TAG, String message){
		Log.v(TAG, message);
	}
	public static void error(String TAG, String message, Exception e){
		Log.e(TAG, message, e);
	}
	public static void error(String TAG, String message, Throwable e){
		Log.e(TAG, message, e);
	}
	public static void verboseLog(String TAG, String message) {
		Log.v(TAG,message);
	}

	public static void errorLog(String TAG, String message, Exception e) {
		Log.e(TAG, message, e);
	}
}
