package com.alnotro.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties read from the command line: an optional first argument naming a properties file,
 * then -name value pairs that override it. A last -name without a value is set to "". Names
 * set nowhere fall back to the defaults.
 */
public class Options extends Properties {

	public Options(Properties defaults, String[] args) {
		super(defaults);
		int i = 0;
		// Only a first argument not starting with - is taken as the properties file.
		if (args.length > 0 && !args[0].startsWith("-")) {
			try {
				InputStream in = new FileInputStream(args[0]);
				try {
					load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Debug.err("Can't read options file " + args[0] + ": " + e);
			}
			// The file argument is skipped even when it could not be read.
			i = 1;
		}
		for (; i < args.length; i += 2) {
			// Example: file.props -port 80 -v sets port=80 and v to "". A name without a leading -
			// is used as it stands.
			String name = args[i].startsWith("-") ? args[i].substring(1) : args[i];
			setProperty(name, i + 1 < args.length ? args[i + 1] : "");
		}
	}

	/**
	 * @param defaults rows of name, default value and description
	 */
	public Options(String[][] defaults, String[] args) {
		this(toProperties(defaults), args);
	}

	public Options(String[][] defaults) {
		this(defaults, new String[0]);
	}

	static Properties toProperties(String[][] rows) {
		Properties p = new Properties();
		for (int i = 0; i < rows.length; i++)
			p.setProperty(rows[i][0], rows[i][1]);
		return p;
	}

	/**
	 * @return the value, or null when the name is set nowhere
	 */
	public String getString(String name) {
		return getProperty(name);
	}

	public int getInt(String name) {
		// For a name set nowhere, getString returns null and trim throws NullPointerException;
		// non-numbers throw NumberFormatException.
		return Integer.parseInt(getString(name).trim());
	}

	public double getDouble(String name) {
		return Double.parseDouble(getString(name).trim());
	}

	/**
	 * Prints every name=value, defaults included, sorted by name.
	 */
	public void print(PrintStream out) {
		// stringPropertyNames includes the defaults, and the TreeSet sorts them.
		Iterator it = new TreeSet(stringPropertyNames()).iterator();
		while (it.hasNext()) {
			String name = (String)it.next();
			out.println(name + "=" + getString(name));
		}
	}
}
