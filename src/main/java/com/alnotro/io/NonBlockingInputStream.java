package com.alnotro.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that never waits: a read that would have to wait for bytes not yet arrived
 * throws NoDataAvailableException instead. Mark and reset pass through to the wrapped stream.
 */
public class NonBlockingInputStream extends FilterInputStream {

	public NonBlockingInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		checkAvailable();
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// A zero-length read returns 0 even with nothing available, as InputStream requires.
		if (len == 0)
			return 0;
		checkAvailable();
		// The length is capped at available() so the wrapped read is never asked for more than has
		// arrived.
		return in.read(b, off, Math.min(len, in.available()));
	}

	private void checkAvailable() throws IOException {
		if (in.available() == 0)
			throw new NoDataAvailableException();
	}
}
