package com.alnotro.message;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MessageTest {

	static Message roundTrip(Message m) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		m.write(bytes);
		return Message.readMessage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void numbersRoundTripWithTheirTypes() throws Exception {
		Number[] numbers = { 7, 2.5, 1L << 40, 1.5f, (short)-3, (byte)9 };
		short[] types = { Message.TYPE_INT, Message.TYPE_DOUBLE, Message.TYPE_LONG,
			Message.TYPE_FLOAT, Message.TYPE_SHORT, Message.TYPE_BYTE };
		for (int i = 0; i < numbers.length; i++) {
			Message m = roundTrip(new Message(1, 2, numbers[i]));
			assertEquals(types[i], m.getType());
			assertEquals(numbers[i], m.getData());
		}
	}
}
