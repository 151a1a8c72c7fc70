/*
 * Wires together the threads of a socket message server and fires client join and leave events to
 * listeners. start builds the shared state first: a ClientSet, a synchronized problem list and a
 * blocking incoming queue. It hands those same instances to the Acceptor, Checker, Receiver and
 * Processor pools and the Auditor, so all of them see one view of clients and pending messages.
 * Options supply every port, priority, pause and pool size, and defaults lists each key with its
 * default and description.
 */
package com.alnotro.message.server;

import com.alnotro.message.Message;
import com.alnotro.message.MessageEvent;
import com.alnotro.message.MessageListener;
import com.alnotro.util.BasicThreadWatcher;
import com.alnotro.util.BlockingQueue;
import com.alnotro.util.Debug;
import com.alnotro.util.Options;
import com.alnotro.util.Queue;
import com.alnotro.util.ThreadPool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

  /**
   * MessageServer.java
   *
   * A simple multithreaded event loop class that serves up
   * generic messages over sockets.
   *
   * This class is relatively server-specific, though it tries to make it
   * easy to customize.
   */
  
public class MessageServer  {
	
	/**
	 * Becomes true only after start has launched every thread, just before plugins start.
	 */
	boolean isRunning=false;
	
	Options options;	
	ClientSet 		clients;
	List			problems;
	Queue 			incoming;
	Acceptor 		acceptor;	
	Checker 		checker;
	ThreadPool		receivers;
	ThreadPool		processors;
	Auditor			auditor;
	Namer			namer;
	BasicThreadWatcher	watcher;
	List			plugins;
	
	public MessageServer() {
		this(new Options(defaults));
	}
	
	public MessageServer(Options options) {
		this.options = options;
	}
	
	/**
	 * Constructs every component before starting any thread, so no thread runs against a
	 * half-built part.
	 */
	public synchronized void start() {
		
		clients = new ClientSet();
		problems = Collections.synchronizedList(new ArrayList());
		incoming = new BlockingQueue();
		namer = new Namer();
		plugins = new ArrayList();
		
		PrintStream outWatcher;
		try {
			// If the watcher file cannot be opened, watcher reports go to standard output and
			// startup continues.
			outWatcher = new PrintStream(new FileOutputStream(options.getString("watcher.output")));
		} catch (IOException ioe) {
			ioe.printStackTrace();
			outWatcher = System.out;
		}
		
		watcher = new BasicThreadWatcher(							
						options.getInt("watcher.priority"),
						options.getInt("watcher.pause"),
						options.getInt("watcher.threshold"),
						outWatcher, true);
	
		acceptor = new Acceptor(this,options.getInt("acceptor.port"),clients,watcher);
		acceptor.setPriority(options.getInt("acceptor.priority"));
		
		checker = new Checker(this,clients,problems,
			options.getInt("checker.pause"),
			options.getInt("checker.timeout"),
			options.getInt("checker.ping"),
			watcher
		);
		checker.setPriority(options.getInt("checker.priority"));
		
		// Registered as a server listener, the Splitter hears the same join and leave events that
		// Acceptor and Checker raise through this server.
		Splitter splitter = new Splitter(incoming,clients);
		this.addMessageServerListener(splitter);
		
		// One counter is shared by the Processor and the Auditor, which reads its totals and
		// average transit.
		ProcessorCounter processorCounter = new ProcessorCounter();
											
		Processor processor = new Processor(						
			this,incoming,clients,problems,splitter,processorCounter,namer
		);
		
		// The pool is built around the single Processor instance; with defaults it is sized
		// between 5 and 20 threads.
		processors = new ThreadPool("Processor",processor,
						options.getInt("processor.minThreads"),
						options.getInt("processor.maxThreads"),
						options.getInt("processor.priority"),
						options.getInt("processor.pool.priority"),
						options.getInt("processor.pool.pause"),
						watcher
		);
	
		// The Auditor reads this Receiver's count, so the same instance goes to both the pool and
		// the Auditor.
		Receiver receiver = new Receiver(clients,incoming,problems);
	
		receivers = new ThreadPool("Receiver",receiver,
					options.getInt("receiver.minThreads"),
					options.getInt("receiver.maxThreads"),
					options.getInt("receiver.priority"),
					options.getInt("receiver.pool.priority"),
					options.getInt("receiver.pool.pause"),
					watcher
		);		
	
		auditor = new Auditor(
			clients,problems,incoming,receiver,
			processors,processorCounter,watcher,
			options.getInt("auditor.pause"));
		auditor.setPriority(options.getInt("auditor.priority"));
	
		// server.plugin holds comma-separated class names, so a value with two names yields two
		// plugins. Each class is built with its no-argument constructor and initialized here. A
		// name that cannot be found or instantiated is logged and skipped.
		String pluginClass = options.getString("server.plugin");
		if (pluginClass!=null) {
			StringTokenizer tok = new StringTokenizer(pluginClass,",");
			while (tok.hasMoreTokens()) {
				pluginClass = tok.nextToken();
				try {
					Plugin plugin = (Plugin)Class.forName(pluginClass).newInstance();
					plugin.init(this,options);
					plugins.add(plugin);
				} catch (ClassNotFoundException cnfe) {
					Debug.err(cnfe);
				} catch (IllegalAccessException iae) {
					Debug.err(iae);
				} catch (InstantiationException iae) {	
					Debug.err(iae);			
				}
			}
		}
		
		// The acceptor starts last, so receivers, processors, checker and watcher already run when
		// the first connection arrives.
		receivers.start();
		auditor.start();
		processors.start();
		checker.start();
		watcher.start();
		acceptor.start();
		
		isRunning=true;
				
		// Plugins start after the server threads are running, in the order their names were
		// listed.
		Iterator it = plugins.iterator();
		while (it.hasNext()) {
			((Plugin)it.next()).start();
		}
	}	

	public synchronized void stop() {
		throw new InternalError("stop() not implemented");
	}

	public void connect() {
	}
	
	public void disconnect() {
	}

	public boolean isRunning() { return isRunning; }

	/**
	 * Adds a client built in-process rather than accepted from a socket, and returns the client's
	 * own ID.
	 */
	public int addClient(Client c) {
		// ID NONE (0) means "no ID". Like Acceptor, this notifies server listeners.
		if (c.getID() == Message.NONE)
			throw new InternalError("Trying to add client without ID");
		clients.add(c);	
		clientAdded(c);
		return c.getID();
	}
	
	public void sendMessage(Message m) {
		// Only enqueues on the shared incoming queue that the Receiver and Processor are also
		// given; delivery happens elsewhere.
		incoming.add(m);
	}
	
	public ClientSet getClients() {
		// Returns a copy made by the ClientSet copy constructor, so callers can iterate or change
		// it without touching the live set.
		return (ClientSet)clients.clone();
	}
	
	/** Begin Listener Management stuff */
	
	
	Vector messageListeners = new Vector();
	public void addMessageListener(MessageListener listener) {
		messageListeners.addElement(listener);
	}
	public void removeMessageListener(MessageListener listener) {
		messageListeners.removeElement(listener);
	}	
	
	Vector serverListeners = new Vector();
	public void addMessageServerListener(MessageServerListener listener) {
		serverListeners.addElement(listener);
	}
	public void removeMessageServerListener(MessageServerListener listener) {
		serverListeners.removeElement(listener);
	}
	
	/**
	 * Returns early when nobody listens, skipping the event allocation. The list is copied under
	 * its lock, so listeners may register or unregister during the calls without upsetting this
	 * loop.
	 */
	void dispatchMessage(Message m) {
		if (messageListeners.size() == 0)
			return;
		MessageEvent e = new MessageEvent(this,m);
		Vector v;
		synchronized (messageListeners) {
			v = (Vector) messageListeners.clone();
		}
		for (int i=0;i < v.size(); i++) 
			  ((MessageListener) v.elementAt(i)).messageArrived(e);
	}
	
	/**
	 * Delivers to the given listener alone, ignoring messageListeners.
	 */
	void dispatchMessageTo(Message m, MessageListener listener) {
		MessageEvent e = new MessageEvent(this,m);
		listener.messageArrived(e);
	}

	void clientAdded(Client c) {
		if (serverListeners.size() > 0) {
			MessageServerEvent e = new MessageServerEvent(this,c);
			// Vector.clone copies under the Vector's own lock, so a callback may change the
			// listener list without affecting this round.
			Vector v = (Vector) serverListeners.clone();
			for (int i=0;i < v.size(); i++) 
				  ((MessageServerListener) v.elementAt(i)).clientAdded(e);		
		}
	}
	
	void clientRemoved(Client c) {
		if (serverListeners.size() > 0) {
			MessageServerEvent e = new MessageServerEvent(this,c);
			// Same copy-then-call pattern as clientAdded.
			Vector v = (Vector) serverListeners.clone();
			for (int i=0;i < v.size(); i++) 
				  ((MessageServerListener) v.elementAt(i)).clientRemoved(e);				
		}
	}
	
	/** End Listener Management */
	
			
	/** Begin Configuration */
	
	public static final String[][] defaults = {
		{ "acceptor.port", "12345",		"Port to listen for incoming connections" },		
		{ "checker.pause", "15000",		"Checker thread sleeps for this many msec"},
		{ "checker.timeout", "60000",	"Checker thread times out clients after this many msec of inactivity"},
		{ "checker.ping", "30000",		"Checker thread pings all clients every N msec (not implemented)"},
		
		{ "processor.minThreads", "5",	"Minimum number of processor threads in the thread pool"},
		{ "processor.maxThreads", "20",	"Maximum number of processor threads in the thread pool"},
		{ "processor.pool.pause", "1000","Processor thread pool wakes up every N msec"},
		{ "processor.pool.priority", "8","Processor thread pool priority (must be high)"},
		
		{ "receiver.minThreads", "1",	"Minimum number of receiver threads in the thread pool"},
		{ "receiver.maxThreads", "20",	"Maximum number of receiver threads in the thread pool"},
		{ "receiver.pool.pause", "1000","Receiver thread pool wakes up every N msec"},
		{ "receiver.pool.priority", "8","Receiver thread pool priority (must be high)"},		
		{ "receiver.priority","2",		"Receiver thread priority"},
		
		{ "acceptor.priority","4",		"Acceptor thread priority"},
		{ "processor.priority","6",		"Processor thread priority"},
		{ "checker.priority","8",		"Checker thread priority"},
		{ "auditor.priority","9",		"Auditor thread priority"},
		{ "watcher.priority","10",		"Watcher thread priority"},
		
		{ "auditor.pause", "5000",		"Auditor wakes up every N msec"},
		
		{ "watcher.pause" ,"2000",			"Thread Watcher wakes up every N msec" },
		{ "watcher.threshold" ,"2000",		"Thread Watcher notices if threads are blocked for N msec or more" },
		{ "watcher.output" ,"/tmp/threads.txt",		"Thread Watcher sends its output to this file" },
		
		{ "debug.log.*", "", "You can set these output streams to a file or a standard stream (see com.alnotro.util.Logger)"},
		{ "debug.log.err", "System.err", "Where to send error log output"},
		{ "debug.log.warn", "System.err", "Where to send warning log output"},
		{ "debug.log.debug", "null (disabled)", "Where to send debugging log output"},
		{ "debug.log.note", "System.out", "Where to send misc log output"},
	};
	
	/**
	 * With a help or h option, prints each defaults row as name (default) - description and
	 * returns without starting. Otherwise logging is configured from the options before the server
	 * is built, so startup output reaches the configured streams.
	 */
	public static void main(String[] args) {
		Options opts = new Options(defaults,args);
		if (opts.getProperty("help") != null || opts.getProperty("h") != null) {
			System.out.println("Purple Server Help");
			System.out.println();
			System.out.println("Usage:\n java com.alnotro.message.server.MessageServer [options.txt] [-option value]...");
			System.out.println("You may specify a java.util.Properties file as the first parameter.");
			System.out.println("Options set on the command line will override those in the file.");
			System.out.println();
			System.out.println("Options:  name (default) - description");
			for (int i=0; i < defaults.length; i++) {
				System.out.println(defaults[i][0]+" ("+defaults[i][1]+") - "+ defaults[i][2]);
			}
			return;
		}
		opts.print(System.out);
		System.out.println("---");
		Debug.setOptions(opts);
		MessageServer server = new MessageServer(opts);
		server.start();
	}
}
