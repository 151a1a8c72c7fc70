package com.alnotro.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnotro.message.server.MessageServer;
import com.alnotro.message.server.TestServer;
import com.alnotro.util.Options;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuoteBotTest {
	static Options opts;

	@BeforeClass
	public static void startServer() throws Exception {
		opts = TestServer.options();
		new MessageServer(opts).start();
	}

	@Test
	public void stallingBotTakesItsStallToSendAQuote() throws Exception {
		TestServer.Inbox inbox = new TestServer.Inbox();
		TestServer.client(opts, inbox);
		QuoteBot bot = new QuoteBot("127.0.0.1", opts.getInt("acceptor.port"), "no-such-file", 0, 1.0, 400, 400);
		bot.connect();
		long start = System.currentTimeMillis();
		bot.sendQuotes(1);
		List<String> received = inbox.await(1);
		assertTrue(System.currentTimeMillis() - start >= 400);
		assertEquals(1, received.size());
	}
}
