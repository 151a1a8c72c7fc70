/*
 * Samples shared server state every pause msec and prints one tab-separated statistics row to
 * standard output. Each pass reads the client and problem counts, the incoming queue length, and
 * the running totals from the Receiver and ProcessorCounter. It then turns those totals into
 * per-interval figures by keeping the previous reading.
 */
package com.alnotro.message.server;

import com.alnotro.util.Queue;
import com.alnotro.util.ThreadPool;
import com.alnotro.util.ThreadWatcher;

import java.util.List;
import java.util.Set;

/**
* Auditor is a thread that audits the state of other threads.  It displays
* some pretty critical statistics.
*/

public class Auditor extends Thread {
	
	Queue	incoming;
	Set		clients;
	List	problems;
	Receiver	receiver;
	ThreadPool	processors;
	int			pause;
	ProcessorCounter	processorCounter;
	ThreadWatcher		watcher;
	
	public Auditor(Set clients,
				   List problems,
				   Queue incoming, 
				   Receiver receiver,
				   ThreadPool processors,
				   ProcessorCounter processorCounter,
				   ThreadWatcher watcher,
				   int pause) {
		super("Auditor");
		this.clients = clients;
		this.problems = problems;
		this.incoming = incoming;
		this.receiver = receiver;
		this.processors = processors;
		this.processorCounter = processorCounter;
		this.watcher = watcher;
		this.pause = pause;
	}
	
	public void run() {
		long start = System.currentTimeMillis();
		int lineCount = 0;
		int processedBefore = 0;
		int receivedBefore = 0;
		long then = start;
		
		while (true) {
			watcher.setIdle();
			try { Thread.sleep(pause); } catch (InterruptedException e) {}
			watcher.set("Running");
			int cClients = clients.size();
			int cProblems = problems.size();
			int cIncoming = incoming.size();
			int cReceived = receiver.getCount();
			// The Receiver and the counter report cumulative totals, so subtracting the last
			// sample leaves only this interval's count.
			int receivedThisTime = cReceived - receivedBefore;
			receivedBefore = cReceived;
			int cProcessed = processorCounter.getCount();
			int processedThisTime = cProcessed - processedBefore;
			processedBefore = cProcessed;
			double avgTransit = processorCounter.getAverageTransit();
			long now = System.currentTimeMillis();
			long time = (now - start) / 1000;
			long elapsed = now - then;
			then = now;
			// Rates divide by the measured gap rather than by pause, since sleeping and the pass
			// itself stretch it: 250 messages over 5000 msec gives 250 / 5.0 = 50.0/s.
			float rateReceived = (float)receivedThisTime / ((float)elapsed / 1000f);
			float rateProcessed = (float)processedThisTime / ((float)elapsed / 1000f);
			// Truncates for display: 12.3456 becomes 1234 / 100 = 12.34, and transit is cut to
			// three decimals the same way.
			rateReceived = (int)(rateReceived*100) / 100f;
			rateProcessed = (int)(rateProcessed*100) / 100f;
			avgTransit = (int)(avgTransit*1000)/1000.0;
			// lineCount starts at 0, so the header prints before the first row and again before
			// every twentieth.
			if (lineCount++ % 20 == 0)
				System.out.println("Secs\tClients\tProbs\tIn\tRcvd\t\tProc'd\t\tTransit");
			System.out.println(
				new StringBuffer(String.valueOf(time))
					.append("\t").append(cClients)
					.append("\t").append(cProblems)
					.append("\t").append(cIncoming)
					.append("\t").append(receivedThisTime)
						.append("(").append(rateReceived).append("/s)")
					.append("\t").append(processedThisTime)
						.append("(").append(rateProcessed).append("/s)")
					.append("\t").append(avgTransit)
							.toString()
				);			  
			System.out.flush();
			System.err.flush();
		}
	}
}
