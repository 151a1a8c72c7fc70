/*
 * Runs PingBot against one MessageServer started for the whole class. In the same process, five
 * pings must all come back and be timed. As a separate java process given a count of 3, the
 * program must exit on its own.
 */
package com.alnotro.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnotro.message.server.MessageServer;
import com.alnotro.message.server.TestServer;
import com.alnotro.util.Options;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class PingBotTest {
	static Options opts;

	@BeforeClass
	public static void startServer() throws Exception {
		opts = TestServer.options();
		new MessageServer(opts).start();
	}

	@Test
	public void pingsComeBackAndAreTimed() throws Exception {
		PingBot bot = new PingBot("127.0.0.1", opts.getInt("acceptor.port"), 10, 5, 10, false, null);
		// Calls run() until the bot's peer reports connected, up to 50 times, 100 msec apart.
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

	@Test
	public void programEndsAfterAFiniteCount() throws Exception {
		// The classpath entry that holds PingBot, so the child JVM loads the same compiled
		// classes.
		String classes = new File(PingBot.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
			PingBot.class.getName(), "-h", "127.0.0.1", "-p", opts.getString("acceptor.port"),
			"-d", "10", "-c", "3", "-m", "100")
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		} finally {
			// Kills the child if it is still running, so a failed wait leaves no process behind.
			p.destroyForcibly();
		}
	}
}
