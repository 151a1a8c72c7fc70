/*
 * Starts a server and one BlockingPeer. The peer sends a message to its own id, then binds a name,
 * and a lookup of that name must return the peer's own id.
 */
package com.alnotro.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnotro.message.server.MessageServer;
import com.alnotro.message.server.TestServer;
import com.alnotro.util.Options;

import java.io.PrintStream;

import org.junit.Test;

public class BlockingPeerTest {

	@Test
	public void listenerReceivesAndLookupFindsTheBoundId() throws Exception {
		Options opts = TestServer.options();
		new MessageServer(opts).start();
		BlockingPeer peer = new BlockingPeer("127.0.0.1", opts.getInt("acceptor.port"), (PrintStream)null);
		TestServer.Inbox inbox = new TestServer.Inbox();
		peer.addMessageListener(inbox);
		TestServer.connect(peer);
		peer.start();

		peer.sendMessage(new Message(0, peer.getID(), "to myself"));
		assertTrue(inbox.awaitText("to myself", 5000).contains("to myself"));
		peer.bind("Dino");
		// The bind reply is matched by its text form, which has subtype bind_reply and the bound
		// name.
		String reply = "SystemData[bind_reply,0,Dino]";
		assertTrue(inbox.awaitText(reply, 5000).contains(reply));
		assertEquals(peer.getID(), peer.lookup("Dino"));
	}
}
