/*
 * Each log call is passed to every registered CommonLogger. The static initializer registers
 * AndroidLogger when the class loads, so it is always the first entry. Each level has its own
 * public static flag, and when a flag is false the call returns before reaching any logger.
 * Registration creates the instance through reflection and rejects classes that fail the interface
 * check or duplicate an earlier registration.
 */
package com.pribelix.android.sdk.internal.log;

import java.util.ArrayList;
import java.util.List;

public class Logger {
	public static boolean errorLogEnabled = true;
	public static boolean infoLogEnabled = true;
	public static boolean debugLogEnabled = true;
	public static boolean warningLogEnabled = true;
	public static boolean verboseLogEnabled = true;

	/**
	 * Holds one instance per registered class, in registration order, and each level method calls
	 * them in that order.
	 */
	private static List<CommonLogger> loggers = new ArrayList<CommonLogger>();

	static {
		registerLogger(AndroidLogger.class);
	}

	public static void registerLogger(Class commonLogger) {
		// Only classes implementing CommonLogger can be registered
		boolean isCommonLogger = false;
		// getInterfaces lists only the interfaces the class declares itself, so a class that
		// inherits CommonLogger from a superclass fails this check.
		for (Class implementedInterface : commonLogger.getInterfaces()) {
			if (implementedInterface.getName().equals(CommonLogger.class.getName())) {
				isCommonLogger = true;
			}
		}
		if (!isCommonLogger) {
			throw new RuntimeException("Can only register loggers implementing CommonLogger interface");
		}
		// Registering the same logger more than once makes no sense
		for (CommonLogger logger : loggers) {
			// Rejects a class equal to, or a subclass of, any registered logger's class; for
			// example, registering AndroidLogger again after class load throws here.
			if (logger.getClass().isAssignableFrom(commonLogger)) {
				throw new RuntimeException("Logger already registered.");
			}
		}

		// Needs an accessible no-arg constructor. If instantiation fails, the logger is left out
		// and the caller gets the failure.
		try {
			loggers.add((CommonLogger) commonLogger.newInstance());
		} catch (Exception e) {
			throw new RuntimeException("Could not create logger.", e);
		}
	}

	public static void e(final String tag, final String message) {
		// Every level method follows this pattern: check its flag once, then loop over the shared
		// list.
		if (Logger.errorLogEnabled) {
			for (CommonLogger logger : loggers) {
				logger.error(tag, message);
			}
		}
	}

	public static void e(final String tag, final String message, Throwable tr) {
		if (Logger.errorLogEnabled) {
			for (CommonLogger logger : loggers) {
				logger.error(tag, message, tr);
			}
		}
	}

	public static void i(final String tag, final String message) {
		if (Logger.infoLogEnabled) {
			for (CommonLogger logger : loggers) {
				logger.info(tag, message);
			}
		}
	}

	public static void d(final String tag, final String message) {
		if (Logger.debugLogEnabled) {
			for (CommonLogger logger : loggers) {
				logger.debug(tag, message);
			}
		}
	}

	public static void w(final String tag, final String message) {
		if (Logger.warningLogEnabled) {
			for (CommonLogger logger : loggers) {
				logger.warning(tag, message);
			}
		}
	}

	public static void v(final String tag, final String message) {
		if (Logger.verboseLogEnabled) {
			for (CommonLogger logger : loggers) {
				logger.verbose(tag, message);
			}
		}
	}
}
