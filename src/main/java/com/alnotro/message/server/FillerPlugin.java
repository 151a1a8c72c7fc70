/*
 * A Plugin whose init and start both do nothing.
 */
package com.alnotro.message.server;

import com.alnotro.util.Options;

public class FillerPlugin implements Plugin {
	public void init(MessageServer server, Options options) {}
	public void start() {}
}
