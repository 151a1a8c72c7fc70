/*
 * Checks the order in which Options resolves a value: -name value arguments override the
 * properties file named first, which overrides the defaults table, and unknown names give null.
 */
package com.alnotro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void fileThenArgumentsOverDefaults() throws Exception {
		File file = File.createTempFile("options", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), List.of("port=2000", "host=example"));
		String[][] defaults = { { "port", "12345", "" }, { "host", "localhost", "" }, { "delay", "50", "" } };
		// -count takes -1 as its value although it starts with a dash, and a trailing -help with
		// no value reads as an empty string.
		Options opts = new Options(defaults,
			new String[] { file.getPath(), "-port", "3000", "-count", "-1", "-help" });
		assertEquals(3000, opts.getInt("port"));
		assertEquals("example", opts.getString("host"));
		assertEquals(50, opts.getInt("delay"));
		assertEquals(-1, opts.getInt("count"));
		assertEquals("", opts.getString("help"));
		assertNull(opts.getString("missing"));
	}
}
