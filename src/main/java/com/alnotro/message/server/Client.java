package com.alnotro.message.server;

import com.alnotro.message.Message;

import java.io.IOException;

/**
 * Client is an interface that governs the low-level behavior
 * of a client connection to a server.
 */

public interface Client {
	   
	/**
	 * The ID is the key in ClientSet, so two clients with the same ID count as one.
	 */
	public int getID();
	   
	/** Sends a message to the real client */
	public void sendMessage(Message m) throws IOException;

	/** Reads the next message from the client */
	public Message receiveMessage() throws IOException;

	public void close();

	/** returns the system time when a message was last sent to the client */
	public long getLastSent();
	
	/** returns the system time when the last message was received from the client */
	public long getLastReceived();
	
}
