/*
 * Joins two BlockingClient objects over a loopback socket pair. Text and SystemData messages must
 * arrive whole and in order, and an object of any other class written onto the raw stream must be
 * refused.
 */
package com.alnotro.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class BlockingClientTest {

	@Test
	public void messagesRoundTripThroughObjectStreams() throws Exception {
		// Port 0 lets the system pick a free port, backlog 0 takes the default, and binding to
		// loopback keeps the test off the network.
		ServerSocket listener = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		BlockingClient sender = new BlockingClient(
			new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), 1);
		// accept() returns at once because the sender's socket has already connected.
		BlockingClient receiver = new BlockingClient(listener.accept(), 2);

		sender.sendMessage(new Message(1, 2, "over objects"));
		sender.sendMessage(new Message(1, 0, SystemData.makeLookupRequest("Fred")));
		// Messages come out in the order they were sent, so the text message is read first.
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

	@Test
	public void objectsOfOtherClassesAreRefused() throws Exception {
		ServerSocket listener = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
		BlockingClient receiver = new BlockingClient(listener.accept(), 2);

		// Writes a Date with a plain ObjectOutputStream, going around BlockingClient, so the
		// receiver meets a class that is not a message and must throw InvalidClassException.
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.writeObject(new java.util.Date());
		out.flush();
		assertThrows(InvalidClassException.class, receiver::receiveMessage);
		socket.close();
		receiver.close();
		listener.close();
	}
}
