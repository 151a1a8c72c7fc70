/*
 * Drives MessageApplet's controls with synthetic action events against a ChatServer on the
 * applet's default port. Typed text must be broadcast, shown in the applet's own view with its id
 * and then cleared; pressing send with an empty field must send nothing; clear must empty the
 * view.
 */
package com.alnotro.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnotro.message.server.ChatServer;
import com.alnotro.message.server.TestServer;
import com.alnotro.util.Options;

import java.awt.Component;
import java.awt.event.ActionEvent;

import org.junit.Test;

/**
 * Needs a display: the README's test command runs under xvfb-run.
 */
public class MessageAppletTest {

	/**
	 * Delivers an ACTION_PERFORMED event straight to the component, as a click or Enter would.
	 */
	static void press(Component c) {
		c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
	}

	@Test
	public void sendsLinesThroughTheServerAndShowsThem() throws Exception {
		// The applet's own default port
		Options opts = TestServer.options("-acceptor.port", "12345");
		ChatServer server = new ChatServer(opts);
		server.addMessageServerListener(server);
		server.start();
		TestServer.Inbox other = new TestServer.Inbox();
		TestServer.client(opts, other);

		MessageApplet applet = new MessageApplet();
		applet.init();
		int id = applet.peer.getID();
		assertTrue(applet.peer.isConnected());

		applet.textSend.setText("hello all");
		press(applet.textSend);
		assertTrue(other.awaitText("hello all", 5000).contains("hello all"));
		// The echo arrives asynchronously, so this polls up to 50 times, 100 msec apart, for the
		// line prefixed with the applet's id.
		for (int i = 0; i < 50 && !applet.textReceive.getText().contains(id + ": hello all"); i++)
			Thread.sleep(100);
		assertTrue(applet.textReceive.getText().contains(id + ": hello all"));
		assertEquals("", applet.textSend.getText());

		// Takes the count received so far; it must not grow after send is pressed with the field
		// already emptied.
		int before = other.await(0).size();
		press(applet.buttonSend);
		Thread.sleep(300);
		assertEquals(before, other.await(0).size());

		press(applet.buttonClear);
		assertEquals("", applet.textReceive.getText());
	}
}
