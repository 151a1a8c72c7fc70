package com.alnotro.message.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alnotro.message.Message;
import com.alnotro.message.MessageClient;
import com.alnotro.message.MessageEvent;
import com.alnotro.message.MessageListener;
import com.alnotro.util.Options;

import java.io.PrintStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MessageServerTest {

	/** Collects the text of each message its client receives. */
	static class Inbox implements MessageListener {
		final List<String> texts = new ArrayList<String>();
		public synchronized void messageArrived(MessageEvent e) {
			texts.add(e.getMessage().getString());
			notifyAll();
		}
		synchronized List<String> await(int count) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			while (texts.size() < count && System.currentTimeMillis() < end)
				wait(100);
			return new ArrayList<String>(texts);
		}
	}

	@Test
	public void routesDirectAndBroadcastMessages() throws Exception {
		Options opts = TestServer.options();
		new MessageServer(opts).start();
		PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());
		MessageClient a = new MessageClient("127.0.0.1", opts.getInt("acceptor.port"), quiet);
		MessageClient b = new MessageClient("127.0.0.1", opts.getInt("acceptor.port"), quiet);
		TestServer.connect(a);
		TestServer.connect(b);
		assertNotEquals(a.getID(), b.getID());
		Inbox inA = new Inbox(), inB = new Inbox();
		a.addMessageListener(inA);
		b.addMessageListener(inB);
		a.start();
		b.start();

		a.sendMessage(new Message(0, b.getID(), "direct"));
		assertEquals(List.of("direct"), inB.await(1));
		a.sendMessage(new Message(0, Message.ALL, "everyone"));
		assertEquals(List.of("direct", "everyone"), inB.await(2));
		assertEquals(List.of("everyone"), inA.await(1));
		Thread.sleep(200);
		assertEquals(List.of("everyone"), inA.await(1));
	}
}
