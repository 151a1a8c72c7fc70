package com.alnotro.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Named output channels. A channel with no stream is off, and what is written to it is dropped.
 */
public class Logger {
	protected Hashtable logs = new Hashtable();

	/**
	 * Points a channel at a stream; null turns the channel off.
	 */
	public void setLog(String name, PrintStream out) {
		// Removing, not storing null, because a Hashtable refuses null values.
		if (out == null)
			logs.remove(name);
		else
			logs.put(name, out);
	}

	/**
	 * Points a channel at "System.out", "System.err" or a file name. An empty value, or one
	 * starting with "null", turns the channel off.
	 */
	public void setLog(String name, String value) {
		PrintStream out = null;
		if (value.equals("System.out")) {
			out = System.out;
		} else if (value.equals("System.err")) {
			out = System.err;
		} else if (!value.equals("") && !value.startsWith("null")) {
			try {
				// Autoflush is on, so each println reaches the file without an explicit flush.
				out = new PrintStream(new FileOutputStream(value), true);
			} catch (IOException e) {
				// After a failed open, out stays null and the channel is turned off.
				System.err.println("Can't open log " + name + " at " + value + ": " + e);
			}
		}
		setLog(name, out);
	}

	/**
	 * Writes a line to the channel, or the stack trace of a Throwable.
	 */
	public void log(String name, Object o) {
		// Channel names are exact, case-sensitive keys.
		PrintStream out = (PrintStream)logs.get(name);
		if (out == null)
			return;
		if (o instanceof Throwable)
			((Throwable)o).printStackTrace(out);
		else
			out.println(o);
	}
}
