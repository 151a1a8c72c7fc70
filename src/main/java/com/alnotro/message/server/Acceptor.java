package com.alnotro.message.server;

import com.alnotro.util.Debug;
import com.alnotro.util.ThreadWatcher;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

/**
 * Acceptor acts as a thread that accepts incoming socket connections.
 * Each accepted socket is wrapped in a Client, added to the client set,
 * and the server is notified that a new Client has been accepted.
 */

class Acceptor extends Thread {
	
	/** The MessageServer we're starting in */
	MessageServer	server;

	/** The port this thread listens on */
	int 			port;

	/** The pool of accepted clients */
	Set 			clients;
	
	/** Monotonically increasing counter for assigning ids */
	int 			id;

	/** Watches this thread's state */
	ThreadWatcher	watcher;
	
	public Acceptor(MessageServer server,
					int port,
					Set clients,
					ThreadWatcher watcher) 
	{
		super("Acceptor");
		this.server = server;
		this.port = port;
		this.clients = clients;
		// IDs start at 1 because MessageServer.addClient rejects ID 0 as "no ID", and Namer.lookup
		// returns 0 for unknown names.
		id = 1;
		this.watcher = watcher;
	}

	/** Client ID is synchronized so we don't need to hold locks too often. */
	
	public synchronized int getNewID() { return id++; }
	
	
	/** The thread's main loop */
	
  public void run() {
	Client client = null;
	Socket			clientSocket=null;

	System.out.println("Acceptor running");
	watcher.set("Started");

	/** first set up a server socket at the configured port */
	ServerSocket serverSocket=null;
	try {
	    serverSocket = new ServerSocket(port);
	} catch(IOException ioe) {
	    ioe.printStackTrace();
	    Debug.log("Acceptor can't start! "+ioe);
	    return;
	} 
	
	Debug.log("Listening on "+serverSocket);
		  
	// This loop never ends. A failed accept only skips the current round.
	while(true) {		  
	  clientSocket = null;
	  client = null;
	  try { 
		watcher.setIdle();
	    clientSocket = serverSocket.accept();  
		Debug.debug("Accepted socket "+clientSocket);	

		watcher.set("Accepted socket "+clientSocket);	
	    // The client is added to the set before server.clientAdded, so listeners already find it
	    // among the clients.
	    client = new RemoteClient(clientSocket,getNewID());	   
	    Debug.log("Accepted client "+client.getID()+" from "+clientSocket);
	    } catch(IOException e) {
		// A socket accepted before the failure is closed so it does not stay open. Errors while
		// closing are ignored.
		try { if (clientSocket != null) clientSocket.close(); } catch (Exception e2) {}
		Debug.err("Acceptor: "+e);
		continue;
	    }
		
		/** add client to pool */		
		clients.add(client);			
		
		/** notify any listeners */		
		server.clientAdded(client);

		}

   }

}
