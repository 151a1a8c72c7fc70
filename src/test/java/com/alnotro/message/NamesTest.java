/*
 * Tests the server's name service. A client binds a name and another finds its id, and an unknown
 * name looks up as 0. A client that asks to bind a name to someone else's id is disconnected and
 * gets no later broadcasts. Separately, a lookup must return 0 when the connection drops before
 * any reply.
 */
package com.alnotro.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnotro.message.server.MessageServer;
import com.alnotro.message.server.TestServer;
import com.alnotro.util.Options;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class NamesTest {

	@Test
	public void bindLookupAndBindingAnotherClientsId() throws Exception {
		Options opts = TestServer.options("-checker.pause", "200");
		new MessageServer(opts).start();
		TestServer.Inbox inFred = new TestServer.Inbox(), inBarney = new TestServer.Inbox();
		TestServer.Inbox inCheat = new TestServer.Inbox();
		MessageClient fred = TestServer.client(opts, inFred);
		MessageClient barney = TestServer.client(opts, inBarney);
		MessageClient cheat = TestServer.client(opts, inCheat);

		fred.bind("Fred");
		String reply = "SystemData[bind_reply,0,Fred]";
		assertTrue(inFred.awaitText(reply, 5000).contains(reply));
		assertEquals(fred.getID(), barney.lookup("Fred"));
		assertEquals(0, barney.lookup("Wilma"));

		// cheat asks to bind Fred to fred's id rather than to its own.
		cheat.sendMessage(new Message(cheat.getID(), Message.NONE,
			SystemData.makeBindRequest("Fred", fred.getID())));
		// Polls for up to 5 seconds for the server to drop the cheating client.
		for (int i = 0; i < 50 && cheat.isConnected(); i++)
			Thread.sleep(100);
		assertFalse(cheat.isConnected());
		fred.sendMessage(new Message(0, Message.ALL, "after"));
		assertTrue(inBarney.awaitText("after", 5000).contains("after"));
		// Seeing no broadcast within 300 msec shows the dropped client is no longer delivered to.
		assertFalse(inCheat.awaitText("after", 300).contains("after"));
	}

	/**
	 * The 10 second limit fails the test instead of hanging if lookup keeps waiting after the
	 * drop.
	 */
	@Test(timeout = 10000)
	public void lookupGivesUpWhenTheConnectionDropsBeforeTheReply() throws Exception {
		ServerSocket listener = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = listener.accept()) {
				new DataOutputStream(s.getOutputStream()).writeInt(5);
				new DataInputStream(s.getInputStream()).readInt();
			} catch (IOException e) {
			}
		}).start();
		MessageClient client = new MessageClient("127.0.0.1", listener.getLocalPort(), (PrintStream)null);
		client.connect();
		client.start();
		assertEquals(0, client.lookup("Fred"));
		assertFalse(client.isConnected());
		listener.close();
	}
}
