package com.alnotro.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alnotro.message.server.MessageServer;
import com.alnotro.message.server.TestServer;
import com.alnotro.util.Options;

import org.junit.Test;

public class PingBotTest {

	@Test
	public void pingsComeBackAndAreTimed() throws Exception {
		Options opts = TestServer.options();
		new MessageServer(opts).start();
		PingBot bot = new PingBot("127.0.0.1", opts.getInt("acceptor.port"), 10, 5, 10, false, null);
		for (int i = 0; i < 50 && !bot.peer.isConnected(); i++) {
			bot.run();
			Thread.sleep(100);
		}
		bot.sendPings();
		for (int i = 0; i < 50 && bot.received < 5; i++)
			Thread.sleep(100);
		assertEquals(5, bot.sent);
		assertEquals(5, bot.received);
		assertEquals(0, bot.getPendingPings());
		assertFalse(Double.isNaN(bot.getAverage().getAverage()));
	}
}
