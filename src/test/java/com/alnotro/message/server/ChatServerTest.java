/*
 * Checks that a ChatServer announces when a client joins. Once that client stays silent past
 * checker.timeout, the server must announce that it left and disconnect it, while a client that
 * keeps sending stays connected.
 */
package com.alnotro.message.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnotro.message.Message;
import com.alnotro.message.MessageClient;
import com.alnotro.util.Options;

import org.junit.Test;

public class ChatServerTest {

	@Test
	public void announcesJoinsAndTimedOutLeaves() throws Exception {
		// A 200 msec checker pause and a 1000 msec timeout keep the test short.
		Options opts = TestServer.options("-checker.pause", "200", "-checker.timeout", "1000");
		ChatServer server = new ChatServer(opts);
		server.addMessageServerListener(server);
		server.start();
		TestServer.Inbox watching = new TestServer.Inbox();
		MessageClient watcher = TestServer.client(opts, watching);
		MessageClient silent = TestServer.client(opts, new TestServer.Inbox());

		String joined = "Client " + silent.getID() + " joined";
		assertTrue(watching.awaitText(joined, 5000).contains(joined));

		// The watcher keeps itself active while the silent client times out
		String left = "Client " + silent.getID() + " left";
		// Each round waits up to 200 msec for the leave notice, so 25 rounds allow about 5 seconds
		// in all.
		for (int i = 0; i < 25 && !watching.awaitText(left, 200).contains(left); i++)
			watcher.sendMessage(new Message(0, watcher.getID(), "still here"));
		assertTrue(watching.awaitText(left, 0).contains(left));
		for (int i = 0; i < 50 && silent.isConnected(); i++)
			Thread.sleep(100);
		assertFalse(silent.isConnected());
		assertTrue(watcher.isConnected());
	}
}
