/*
 * Thin static wrappers over android.util.Log that take a tag and a message, with several alias
 * names that forward to either a verbose call or an error call.
 */
package com.torrilor.hairapp.util;

import android.util.Log;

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

	/**
	 * All five of these aliases log at verbose priority whatever their names, so a logcat filter
	 * set to debug or higher hides them.
	 */
	public static void d(String TAG, String message) { verbose(TAG, message); }
	public static void debug(String TAG, String message) { verbose(TAG, message); }
	public static void info(String TAG, String message) { verbose(TAG, message); }
	public static void log(String TAG, String message) { verbose(TAG, message); }
	public static void logDebug(String TAG, String message) { verbose(TAG, message); }
	public static void e(String TAG, String message, Throwable e) { error(TAG, message, e); }
	public static void exception(String TAG, String message, Exception e) { error(TAG, message, e); }
	public static void logError(String TAG, String message, Exception e) { errorLog(TAG, message, e); }
	/**
	 * The only error form without a throwable; it logs the message alone at error priority.
	 */
	public static void error(String TAG, String message) { Log.e(TAG, message); }
}
