package com.alnotro.message.server;

import com.alnotro.message.Message;
import com.alnotro.message.MessageClient;
import com.alnotro.message.MessageEvent;
import com.alnotro.message.MessageListener;
import com.alnotro.message.MessagePeer;
import com.alnotro.util.Options;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: options for a server on a free loopback port, connecting to it, and collecting
 * what a client receives.
 */
public class TestServer {

	/** Collects each message its client receives. */
	public static class Inbox implements MessageListener {
		final List<Message> messages = new ArrayList<Message>();

		public synchronized void messageArrived(MessageEvent e) {
			messages.add(e.getMessage());
			notifyAll();
		}

		/**
		 * Waits up to 5 seconds for count messages, then returns the text of all so far.
		 */
		public List<String> await(int count) throws InterruptedException {
			return await(count, null, 5000);
		}

		/**
		 * Waits up to msec for a message whose text is text, then returns the text of all so far.
		 */
		public List<String> awaitText(String text, long msec) throws InterruptedException {
			// With the count at Integer.MAX_VALUE, only a matching text or the timeout ends the
			// wait.
			return await(Integer.MAX_VALUE, text, msec);
		}

		synchronized List<String> await(int count, String text, long msec) throws InterruptedException {
			long end = System.currentTimeMillis() + msec;
			List<String> texts = new ArrayList<String>();
			while (true) {
				// The list is rebuilt on each pass because messages may have grown during the
				// wait.
				texts.clear();
				for (Message m : messages)
					texts.add(String.valueOf(m.getData()));
				long left = end - System.currentTimeMillis();
				// A null text never matches, since String.valueOf turns null data into the string
				// "null".
				if (texts.size() >= count || texts.contains(text) || left <= 0)
					return texts;
				// Wait can return early, so the loop recomputes the time left before waiting
				// again.
				wait(left);
			}
		}
	}

	/**
	 * @param args further -name value options, which override these
	 */
	public static Options options(String... args) throws IOException {
		// Binding to port 0 gets a free loopback port, and closing it lets the server bind that
		// port.
		ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		int port = free.getLocalPort();
		free.close();
		File watcherOutput = File.createTempFile("threads", ".txt");
		watcherOutput.deleteOnExit();
		List<String> all = new ArrayList<String>(Arrays.asList(
			"-acceptor.port", "" + port,
			"-watcher.output", watcherOutput.getPath()));
		all.addAll(Arrays.asList(args));
		return new Options(MessageServer.defaults, all.toArray(new String[0]));
	}

	/**
	 * A connected MessageClient that prints nothing, its received messages fed to inbox.
	 */
	public static MessageClient client(Options opts, Inbox inbox) throws Exception {
		MessageClient c = new MessageClient("127.0.0.1", opts.getInt("acceptor.port"), (PrintStream)null);
		connect(c);
		// A message to itself comes back once the server has added the client
		c.sendMessage(new Message(0, c.getID(), "ready"));
		Message m;
		do {
			m = c.receiveMessage();
		} while (c.isConnected() && (m == null || !"ready".equals(m.getData())));
		c.addMessageListener(inbox);
		c.start();
		return c;
	}

	/**
	 * Connects the peer, retrying while the server's acceptor is not yet listening.
	 */
	public static void connect(MessagePeer peer) throws Exception {
		for (int i = 0; ; i++) {
			try {
				peer.connect();
				return;
			} catch (IOException e) {
				// That is 51 tries 100 ms apart, about 5 seconds, before the last IOException is
				// thrown.
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}
}
