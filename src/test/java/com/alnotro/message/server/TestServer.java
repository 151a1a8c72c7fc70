package com.alnotro.message.server;

import com.alnotro.message.MessagePeer;
import com.alnotro.util.Options;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: options for a server on a free loopback port, and connecting to it.
 */
public class TestServer {

	/**
	 * @param args further -name value options, which override these
	 */
	public static Options options(String... args) throws IOException {
		ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		int port = free.getLocalPort();
		free.close();
		File watcherOutput = File.createTempFile("threads", ".txt");
		watcherOutput.deleteOnExit();
		List<String> all = new ArrayList<String>(Arrays.asList(
			"-acceptor.port", "" + port, "-acceptor.address", "127.0.0.1",
			"-watcher.output", watcherOutput.getPath()));
		all.addAll(Arrays.asList(args));
		return new Options(MessageServer.defaults, all.toArray(new String[0]));
	}

	/**
	 * Connects the peer, retrying while the server's acceptor is not yet listening.
	 */
	public static void connect(MessagePeer peer) throws Exception {
		for (int i = 0; ; i++) {
			try {
				peer.connect();
				return;
			} catch (IOException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}
}
