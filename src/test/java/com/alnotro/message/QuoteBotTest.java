/*
 * Runs QuoteBot against one MessageServer started for the whole class, with an inbox client that
 * receives its broadcasts. A bot forced to stall must take at least its stall time to deliver a
 * quote, and a bot given a quote file must send lines from that file.
 */
package com.alnotro.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnotro.message.server.MessageServer;
import com.alnotro.message.server.TestServer;
import com.alnotro.util.Options;

import java.io.File;
import java.nio.file.Files;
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
		// With a stall chance of 1.0 and both bounds at 400 msec, the quote should arrive no
		// sooner than 400 msec. The missing file leaves the bot with the three quotes checked
		// below.
		QuoteBot bot = new QuoteBot("127.0.0.1", opts.getInt("acceptor.port"), "no-such-file", 0, 1.0, 400, 400);
		bot.connect();
		long start = System.currentTimeMillis();
		bot.sendQuotes(1);
		List<String> received = inbox.await(1);
		assertTrue(System.currentTimeMillis() - start >= 400);
		assertEquals(1, received.size());
		assertTrue(List.of("My dog has fleas.", "How old are you?", "I'm a 14-year old girl.")
			.contains(received.get(0)));
	}

	@Test
	public void linesOfTheQuoteFileAreBroadcast() throws Exception {
		File file = File.createTempFile("quotes", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), List.of("alpha", "beta"));
		TestServer.Inbox inbox = new TestServer.Inbox();
		TestServer.client(opts, inbox);
		// Four quotes from a two-line file must repeat lines, so the check is only that every one
		// came from the file.
		QuoteBot bot = new QuoteBot("127.0.0.1", opts.getInt("acceptor.port"), file.getPath(), 0);
		bot.connect();
		bot.sendQuotes(4);
		List<String> received = inbox.await(4);
		assertEquals(4, received.size());
		assertTrue(List.of("alpha", "beta").containsAll(received));
	}
}
