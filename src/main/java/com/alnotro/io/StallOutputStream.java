package com.alnotro.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes through, but before a write it stalls, with the given chance, for a random
 * time from min to max msec.
 */
public class StallOutputStream extends FilterOutputStream {
	double chance;
	int min;
	int max;

	public StallOutputStream(OutputStream out, double chance, int min, int max) {
		super(out);
		this.chance = chance;
		this.min = min;
		this.max = max;
	}

	public void write(int b) throws IOException {
		stall();
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		stall();
		out.write(b, off, len);
	}

	private void stall() {
		// A chance of 0 never stalls, and 1.0 always does, since Math.random() is below 1.
		if (Math.random() >= chance)
			return;
		try {
			// The +1 makes max reachable: min 100 and max 200 sleep 100 to 200 msec.
			Thread.sleep(min + (long)(Math.random() * (max - min + 1)));
		} catch (InterruptedException e) {
		}
	}
}
