package com.alnotro.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A payload that writes itself to a data stream and reads itself back. Serializable as well,
 * so that messages can also travel through object streams.
 */
public interface Writeable extends Serializable {
	/**
	 * Also reachable through object streams, since the interface extends Serializable.
	 */
	public String getClassName();
	/**
	 * Must take the fields in the same order and format that write produced them.
	 */
	public void read(DataInputStream in) throws IOException;
	public void write(DataOutputStream out) throws IOException;
}
