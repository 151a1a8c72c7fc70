/*
 * Repeatedly sleeps, then moves idle clients from the live set onto the shared problem list. After
 * that it closes every problem client, including those added by other threads, and tells the
 * server each one was removed. A client is idle when neither its last send nor its last receive
 * falls within timeout msec.
 */
package com.alnotro.message.server;

import com.alnotro.util.Debug;
import com.alnotro.util.ThreadWatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Checker does the following:
 *
 * 1.  Marks clients as problems if they haven't communicated in timeout msec
 * 2.  Closes clients marked as problems and notifies the server
 */
 
public class Checker extends Thread {

	MessageServer		server;
	Set			clients;
	List		problems;
	int					sleep;
	int 				timeout;
	int 				ping;
	ThreadWatcher		watcher;
	
	/**
	 * These defaults reach only the four-argument constructor; MessageServer passes its own
	 * checker options instead.
	 */
	static final int sleepDefault = 15000;
	static final int timeoutDefault = 120000;
	static final int pingDefault = 30000;

	public Checker(MessageServer server,
				   Set clients,
				   List problems,
				   ThreadWatcher watcher) {
		this(server,clients,problems,
			sleepDefault,timeoutDefault,pingDefault,
			watcher);
	}
	
	public Checker(MessageServer server,
				   Set clients,
				   List problems,
				   int sleep,
				   int timeout,
				   int ping,
				   ThreadWatcher watcher) 
	{
		super("Checker");
		this.server = server;
		this.clients = clients;
		this.problems = problems;
		this.sleep = sleep;
		this.timeout = timeout;
		this.ping = ping;
		this.watcher = watcher;
	}

	public void run() {	  
	  long lastPing = 0;
	  
	  while(true) {		  
		watcher.setIdle();
		try { sleep(sleep); } catch (InterruptedException e) {}
		watcher.set("checking");
	  	
	  	// timeout clients
	  	if (!clients.isEmpty()) {
	  		// Iterates a copy so clients.remove below cannot disturb the loop; the ClientSet
	  		// constructor locks the source while copying.
	  		Iterator iter = new ClientSet(clients).iterator();
			long now = System.currentTimeMillis();
		
			while (iter.hasNext()) {
				Client client = (Client)iter.next();				
				if (timeout > 0) {								
					// Example: with timeout 60000, last receive 5000 and now 66000, the gap is
					// 61000 > 60000, so the client times out. A timeout of 0 or less skips the
					// check.
					long last = Math.max(client.getLastSent(),client.getLastReceived());					
					if (now - last > timeout) {
						Debug.log("Timing out "+client);
						clients.remove(client);
						problems.add(client);
					}
				}
			}
		}
			  	
	  	// clean up problems
	  	watcher.set("Killing problem clients");
	  	if (!problems.isEmpty()) {			
			// Copies the list because entries are removed inside the loop.
			Iterator iter = new ArrayList(problems).iterator();	 
			while (iter.hasNext()) {	
				Client c = (Client)iter.next();
				Debug.debug("Closing "+c);
				watcher.set("Closing "+c);				
				
				c.close();
				watcher.set("Removing "+c);
				problems.remove(c);
				
				Debug.debug("Closed "+c);
				// Listeners hear of the client only once it is closed and gone from both
				// collections.
				server.clientRemoved(c);				
			}
   		}
	  }
   }
}
