package com.pribelix.android.sdk.internal.log;

/**
 * A log output that Logger fans its calls out to. Implementations need a no-arg constructor.
 */
public interface CommonLogger {

	void error(String tag, String message);

	void error(String tag, String message, Throwable tr);

	void info(String tag, String message);

	void debug(String tag, String message);

	void warning(String tag, String message);

	void verbose(String tag, String message);
}
