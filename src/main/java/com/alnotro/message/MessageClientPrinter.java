package com.alnotro.message;

/**
 * Encapsulates printing output
 */
public interface MessageClientPrinter {
	/**
	 * Receives each line of client status text, newline included.
	 */
	public void messageClientPrint(String s);
}
