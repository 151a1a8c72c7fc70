package com.alnotro.message.server;

import com.alnotro.message.Message;

import java.util.HashMap;
import java.util.Map;

public class Namer {
	
	Map names;
	
	public Namer() {
		names = new HashMap();
	}
	
	/**
	 * Binding an existing name replaces its ID.
	 */
	public void bind(String name, int id) {
		names.put(name, new Integer(id));
	}
	
	public void unbind(String name) {
		names.remove(name);
	}
	
	public int lookup(String name) {
		Integer id = (Integer)names.get(name);
		// Unknown names give NONE (0), which no client from Acceptor has, since its IDs start at 1.
		return id == null ? Message.NONE : id.intValue();
	}
}
