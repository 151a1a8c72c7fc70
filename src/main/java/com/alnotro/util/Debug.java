package com.alnotro.util;

import java.util.Iterator;

/**
 * Static logging through the channels err, warn, debug and note of one shared Logger.
 */
public class Debug {
	public static Logger logger = new Logger();

	static {
		// The debug channel gets no stream here, so debug() output is dropped until an option sets
		// it.
		logger.setLog("err", System.err);
		logger.setLog("warn", System.err);
		logger.setLog("note", System.out);
	}

	/**
	 * Applies each option debug.log.NAME to the channel NAME.
	 */
	public static void setOptions(Options options) {
		Iterator it = options.stringPropertyNames().iterator();
		while (it.hasNext()) {
			String name = (String)it.next();
			// Example: debug.log.debug=System.out turns the debug channel on.
			if (name.startsWith("debug.log."))
				logger.setLog(name.substring("debug.log.".length()), options.getString(name));
		}
	}

	public static void err(Object o) {
		logger.log("err", o);
	}

	public static void warn(Object o) {
		logger.log("warn", o);
	}

	public static void debug(Object o) {
		logger.log("debug", o);
	}

	public static void log(Object o) {
		logger.log("note", o);
	}
}
