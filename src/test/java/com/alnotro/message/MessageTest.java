/*
 * Checks Message's binary form by writing messages into memory and reading them back with
 * readMessage. Numbers keep their type code. Bytes, text, SystemData and a custom Writeable come
 * back equal. A bad magic number, an unknown type and a negative length are refused. A message's
 * data can also be read and written as streams.
 */
package com.alnotro.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alnotro.io.Writeable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class MessageTest {

	/**
	 * A Writeable payload of two ints, written and read back in the same order.
	 */
	public static class Point implements Writeable {
		int x, y;
		public String getClassName() { return Point.class.getName(); }
		public void read(DataInputStream in) throws IOException { x = in.readInt(); y = in.readInt(); }
		public void write(DataOutputStream out) throws IOException { out.writeInt(x); out.writeInt(y); }
	}

	/**
	 * Serializes into a byte array and parses it back, so no socket is involved.
	 */
	static Message roundTrip(Message m) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		m.write(bytes);
		return Message.readMessage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void numbersRoundTripWithTheirTypes() throws Exception {
		// Each number pairs with the type code at the same index; 1L << 40 is 1099511627776, too
		// big for an int, so it can only come back as TYPE_LONG.
		Number[] numbers = { 7, 2.5, 1L << 40, 1.5f, (short)-3, (byte)9 };
		short[] types = { Message.TYPE_INT, Message.TYPE_DOUBLE, Message.TYPE_LONG,
			Message.TYPE_FLOAT, Message.TYPE_SHORT, Message.TYPE_BYTE };
		for (int i = 0; i < numbers.length; i++) {
			Message m = roundTrip(new Message(1, 2, numbers[i]));
			assertEquals(types[i], m.getType());
			// Boxed numbers of different classes are never equal, so 7 coming back as a Long would
			// fail here.
			assertEquals(numbers[i], m.getData());
		}
	}

	@Test
	public void payloadsRoundTrip() throws Exception {
		Message bytes = roundTrip(new Message(3, 4, new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])bytes.getData());
		assertEquals(3, bytes.getFrom());
		assertEquals(4, bytes.getTo());
		assertEquals("text", roundTrip(new Message(3, 4, "text")).getString());

		SystemData data = (SystemData)roundTrip(new Message(3, 0, SystemData.makeLookupReply(8, "Fred"))).getData();
		assertEquals(SystemData.LOOKUP_REPLY, data.getSubtype());
		assertEquals(8, data.getVal());
		assertEquals("Fred", data.getStr());

		Point p = new Point();
		p.x = 5;
		p.y = -6;
		Point back = (Point)roundTrip(new Message(3, 4, p)).getData();
		assertEquals(5, back.x);
		assertEquals(-6, back.y);
	}

	@Test
	public void badMagicUnknownTypeAndNegativeLengthAreRefused() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header starts with an int other than MAGIC, which must raise an IOException.
		out.writeInt(1234);
		out.writeShort(Message.TYPE_STRING);
		assertThrows(IOException.class, () -> Message.readMessage(
			new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));

		// reset() empties the buffer while out keeps writing into it, so each case starts from an
		// empty array.
		bytes.reset();
		out.writeInt(Message.MAGIC);
		// Type code 99 matches no type, and two ints follow it, so the reader must raise
		// UnknownTypeException.
		out.writeShort(99);
		out.writeInt(1);
		out.writeInt(2);
		assertThrows(UnknownTypeException.class, () -> Message.readMessage(
			new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));

		bytes.reset();
		out.writeInt(Message.MAGIC);
		out.writeShort(Message.TYPE_BYTES);
		out.writeInt(1);
		out.writeInt(2);
		// A byte payload that declares a length of -1 must fail with an IOException.
		out.writeInt(-1);
		assertThrows(IOException.class, () -> Message.readMessage(
			new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
	}

	@Test
	public void streamsCarryByteAndStringData() throws Exception {
		Message m = new Message(1, 2, "old");
		// Once the stream is closed, the message holds the written bytes and reports TYPE_BYTES
		// instead of its old string data.
		OutputStream out = m.getOutputStream();
		out.write(new byte[] { 4, 5 });
		out.close();
		assertEquals(Message.TYPE_BYTES, m.getType());
		assertArrayEquals(new byte[] { 4, 5 }, m.getInputStream().readAllBytes());
		// A string message can also be read back as a stream of its text's bytes.
		assertEquals("abc", new String(new Message(1, 2, "abc").getInputStream().readAllBytes()));
	}
}
