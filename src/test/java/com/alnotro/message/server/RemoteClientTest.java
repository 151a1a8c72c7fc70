/*
 * Drives a RemoteClient over a real loopback socket pair, writing raw message bytes from the peer
 * side. One test splits an encoded message in two to show that receiveMessage returns null until
 * every byte is there. The other sends a payload whose read fails and expects receiveMessage to
 * throw IOException.
 */
package com.alnotro.message.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.alnotro.io.Writeable;
import com.alnotro.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RemoteClientTest {

	/** A payload that refuses what it reads. */
	public static class Refusing implements Writeable {
		public String getClassName() { return Refusing.class.getName(); }
		/**
		 * Throwing on every read makes decoding fail for any message that carries this payload.
		 */
		public void read(DataInputStream in) { throw new IllegalArgumentException("refused"); }
		public void write(DataOutputStream out) {}
	}

	@Test
	public void partlyArrivedMessageIsReadOnceWhole() throws Exception {
		ServerSocket listener = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		Socket peer = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
		RemoteClient client = new RemoteClient(listener.accept(), 7);
		// Constructing the RemoteClient sends its id, 7, to the peer as an int, which must be the
		// first thing read.
		assertEquals(7, new DataInputStream(peer.getInputStream()).readInt());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new Message(7, 3, "hello there").write(bytes);
		byte[] wire = bytes.toByteArray();
		OutputStream out = peer.getOutputStream();
		// Only the first 12 bytes go out, fewer than the whole encoded message, so receiveMessage
		// must return null rather than a partial message.
		out.write(wire, 0, 12);
		out.flush();
		Thread.sleep(200);
		assertNull(client.receiveMessage());

		out.write(wire, 12, wire.length - 12);
		out.flush();
		Thread.sleep(200);
		Message m = client.receiveMessage();
		assertEquals("hello there", m.getString());
		assertEquals(3, m.getTo());
		// Once the one whole message is consumed nothing is left, so null comes back again.
		assertNull(client.receiveMessage());
		peer.close();
		listener.close();
	}

	@Test
	public void messageThatFailsToParseEndsTheClient() throws Exception {
		ServerSocket listener = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		Socket peer = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
		RemoteClient client = new RemoteClient(listener.accept(), 7);
		new Message(7, 3, new Refusing()).write(peer.getOutputStream());
		Thread.sleep(200);
		assertThrows(IOException.class, client::receiveMessage);
		peer.close();
		listener.close();
	}
}
