/*
 * Runs a message server and two clients, checking that a direct message reaches only its addressee
 * and a broadcast to Message.ALL reaches both clients, sender included.
 */
package com.alnotro.message.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alnotro.message.Message;
import com.alnotro.message.MessageClient;
import com.alnotro.util.Options;

import java.util.List;

import org.junit.Test;

public class MessageServerTest {

	@Test
	public void routesDirectAndBroadcastMessages() throws Exception {
		Options opts = TestServer.options();
		new MessageServer(opts).start();
		TestServer.Inbox inA = new TestServer.Inbox(), inB = new TestServer.Inbox();
		MessageClient a = TestServer.client(opts, inA);
		MessageClient b = TestServer.client(opts, inB);
		assertNotEquals(a.getID(), b.getID());

		a.sendMessage(new Message(0, b.getID(), "direct"));
		assertEquals(List.of("direct"), inB.await(1));
		a.sendMessage(new Message(0, Message.ALL, "everyone"));
		assertEquals(List.of("direct", "everyone"), inB.await(2));
		assertEquals(List.of("everyone"), inA.await(1));
		// Waiting lets any stray copy arrive; the sender's inbox must still hold just the one
		// broadcast.
		Thread.sleep(200);
		assertEquals(List.of("everyone"), inA.await(1));
	}
}
