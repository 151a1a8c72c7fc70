package com.alnotro.io;

import java.io.IOException;

/**
 * Thrown by a read whose bytes have not arrived yet.
 */
public class NoDataAvailableException extends IOException {
	/**
	 * As an IOException it passes through any read that declares IOException.
	 */
	public NoDataAvailableException() {
		super("No data available");
	}
}
