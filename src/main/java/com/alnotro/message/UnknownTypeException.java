/*
 * IOException for an unknown type, carrying only a message.
 */
package com.alnotro.message;

import java.io.IOException;

public class UnknownTypeException extends IOException {
	public UnknownTypeException(String msg) {
		super(msg);
	}
}
