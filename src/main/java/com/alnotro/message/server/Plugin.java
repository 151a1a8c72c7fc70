package com.alnotro.message.server;

import com.alnotro.util.Options;

/**
* Plugin is an interface implemented by plugins.  Plugins get called with the
* server as an argument, and set themselves up.
*/

public interface Plugin {
	
	/**
	 * Called while the server starts, before any server thread runs.
	 */
	public void init(MessageServer server, Options options);
		
	/**
	 * Called after all server threads have been started.
	 */
	public void start();
	
}
