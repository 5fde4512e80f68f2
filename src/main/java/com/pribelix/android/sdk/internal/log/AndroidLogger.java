/*
 * Maps each CommonLogger level onto the matching android.util.Log call, keeping the tag and
 * message: error to Log.e, info to Log.i, debug to Log.d, warning to Log.w, verbose to Log.v.
 */
package com.pribelix.android.sdk.internal.log;

import android.util.Log;

/**
 * Writes to Android's log.
 */
public class AndroidLogger implements CommonLogger {

	@Override
	public void error(String tag, String message) {
		Log.e(tag, message);
	}

	/**
	 * Log.e also writes the throwable's stack trace.
	 */
	@Override
	public void error(String tag, String message, Throwable tr) {
		Log.e(tag, message, tr);
	}

	@Override
	public void info(String tag, String message) {
		Log.i(tag, message);
	}

	@Override
	public void debug(String tag, String message) {
		Log.d(tag, message);
	}

	@Override
	public void warning(String tag, String message) {
		Log.w(tag, message);
	}

	@Override
	public void verbose(String tag, String message) {
		Log.v(tag, message);
	}
}
