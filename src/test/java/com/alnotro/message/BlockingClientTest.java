package com.alnotro.message;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class BlockingClientTest {

	@Test
	public void messagesRoundTripThroughObjectStreams() throws Exception {
		ServerSocket listener = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		BlockingClient sender = new BlockingClient(
			new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), 1);
		BlockingClient receiver = new BlockingClient(listener.accept(), 2);

		sender.sendMessage(new Message(1, 2, "over objects"));
		sender.sendMessage(new Message(1, 0, SystemData.makeLookupRequest("Fred")));
		Message text = receiver.receiveMessage();
		assertEquals("over objects", text.getString());
		assertEquals(2, text.getTo());
		SystemData data = (SystemData)receiver.receiveMessage().getData();
		assertEquals(SystemData.LOOKUP_REQUEST, data.getSubtype());
		assertEquals("Fred", data.getStr());
		sender.close();
		receiver.close();
		listener.close();
	}
}
