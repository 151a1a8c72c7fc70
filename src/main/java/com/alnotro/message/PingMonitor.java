/*
 * Periodically prints combined ping statistics for every PingBot added to it, as one table row per
 * round. run loops forever: it sleeps pause msec, sums pending, sent and received over all bots,
 * then prints the totals with the growth since the previous round, plus the shared average.
 */
package com.alnotro.message;

import com.alnotro.math.Average;

import java.util.Enumeration;
import java.util.Vector;

class PingMonitor extends Vector implements Runnable {
    int pause;
    Average avg;
    
    PingMonitor(int pause, Average avg) {
	this.pause = pause;
	this.avg = avg;
    }
    
    public void add(PingBot bot) {
	addElement(bot);
    }

    public void run() {
	int sentBefore = 0, receivedBefore = 0;
	
	for (int i = 0; true; i++) {
	    try { 
		Thread.sleep(pause); 
	    } catch (InterruptedException e) {
	    }
	    
	    int bots = size();
	    int pending = 0, sent = 0, received = 0;
	    for (Enumeration e = elements(); e.hasMoreElements(); ) {
		PingBot bot = (PingBot) e.nextElement();
		pending += bot.getPendingPings();
		sent += bot.sent;
		received += bot.received;
	    }
	    
	    // The header prints on the first round and then every 20 rows.
	    if ((i%20)==0) {
		System.out.println("Bots\tSent\tRec'd\tPending\tAverage");
	    }
	    System.out.println(""+bots+"\t"
			       +sent+"/"
			       +(sent-sentBefore)+"\t"
			       +received+"/"
			       +(received-receivedBefore)+"\t"
			       +pending+"\t"
			       +avg.getAverage());
	    // Each sent ping should be either received or still pending.
	    if (sent-received != pending) {
		System.out.println("Uh=oh! "+sent+" - "
				   +received+" != "+pending+"!");
		
	    }
	    sentBefore = sent;
	    receivedBefore = received;
	}
    }
}
