/*
 * Starts a MessageServer whose plugin option lists a class that does not exist, then
 * RecordingPlugin. The missing class must be skipped, and the recording plugin must get init
 * before the server runs and start after. A client added in process must be listed by its id and
 * receive a broadcast, and message listeners must see the same broadcast.
 */
package com.alnotro.message.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alnotro.message.Message;
import com.alnotro.util.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageServerApiTest {
	static List<String> pluginCalls = Collections.synchronizedList(new ArrayList<String>());
	static MessageServer server;

	public static class RecordingPlugin implements Plugin {
		MessageServer server;
		public void init(MessageServer server, Options options) {
			this.server = server;
			// Records whether the server was already running when each call came in.
			pluginCalls.add("init, running " + server.isRunning());
		}
		public void start() {
			pluginCalls.add("start, running " + server.isRunning());
		}
	}

	/** A client inside the server's process, as addClient takes it. */
	static class LocalClient implements Client {
		LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		/**
		 * The fixed id 1000 lets the test find this client through getClients().
		 */
		public int getID() { return 1000; }
		/**
		 * Queues each delivered message, so the test can wait for it with a timeout.
		 */
		public void sendMessage(Message m) { received.add(m); }
		public Message receiveMessage() { return null; }
		public void close() {}
		public long getLastSent() { return System.currentTimeMillis(); }
		public long getLastReceived() { return System.currentTimeMillis(); }
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MessageServer(TestServer.options("-server.plugin",
			"no.such.Plugin," + RecordingPlugin.class.getName()));
		server.start();
	}

	@Test
	public void pluginsInitBeforeAndStartAfterServerThreadsAndMissingOnesAreSkipped() {
		assertEquals(List.of("init, running false", "start, running true"), pluginCalls);
	}

	@Test
	public void addedClientIsListedAndReceivesBroadcasts() throws Exception {
		LinkedBlockingQueue<Message> dispatched = new LinkedBlockingQueue<Message>();
		server.addMessageListener(e -> dispatched.add(e.getMessage()));
		LocalClient client = new LocalClient();
		server.addClient(client);
		assertNotNull(server.getClients().get(1000));

		server.sendMessage(new Message(0, Message.ALL, "to all"));
		Message m = client.received.poll(5, TimeUnit.SECONDS);
		assertEquals("to all", m.getString());
		// The copy delivered to the client carries the client's own id as recipient, while the
		// listener sees the message still addressed to ALL.
		assertEquals(1000, m.getTo());
		assertEquals(Message.ALL, dispatched.poll(5, TimeUnit.SECONDS).getTo());
	}
}
