/*
 * Copies every byte a read returns to System.out while passing it through unchanged; end of stream
 * (-1) and zero-byte reads echo nothing.
 */
package com.alnotro.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through and echoes the bytes read to System.out.
 */
public class MonitorInputStream extends FilterInputStream {

	public MonitorInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			System.out.write(b);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0)
			System.out.write(b, off, n);
		return n;
	}
}
