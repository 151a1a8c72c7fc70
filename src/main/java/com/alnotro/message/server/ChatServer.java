/*
 * Runs the message server as a chat room that announces membership. The server registers itself as
 * its own listener, so each join or leave becomes a text message queued through sendMessage.
 */
package com.alnotro.message.server;

import com.alnotro.message.Message;
import com.alnotro.util.Options;

public class ChatServer extends MessageServer implements MessageServerListener {
	public static final String[][] defaults = MessageServer.defaults;

	public static void main(String[] args) {
		Options opts = new Options(defaults,args);
		opts.print(System.out);
		ChatServer server = new ChatServer(opts);
		// Without this registration, clientAdded and clientRemoved below are never called.
		server.addMessageServerListener( server );
		server.start();
	}
	
	public ChatServer() {
		super();
	}

	public ChatServer(Options opts) {
		super(opts);
	}
	
	public void clientAdded(MessageServerEvent e) {
		Client c = e.getClient();
		Message m = new Message(Message.NONE,Message.ALL,"Client "+c.getID()+" joined");
		this.sendMessage(m);
	}
	
	public void clientRemoved(MessageServerEvent e) {
		Client c = e.getClient();
		Message m = new Message(Message.NONE,Message.ALL,"Client "+c.getID()+" left");
		this.sendMessage(m);
	}
}
