/*
 * Event handed to MessageServerListener callbacks, carrying the server as source plus the affected
 * client.
 */
package com.alnotro.message.server;

import java.util.EventObject;

public class MessageServerEvent extends EventObject {

	protected Client client;
	
	public MessageServerEvent(Object source,
							  Client c) {
		super(source);
		client = c;
	}
	
	public Client getClient() {
		return client;
	}
	
}
