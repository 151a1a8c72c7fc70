/*
 * Callbacks the server fires when a client joins or leaves.
 */
package com.alnotro.message.server;

public interface MessageServerListener {
	void clientAdded(MessageServerEvent e);
	void clientRemoved(MessageServerEvent e);
}
