package com.alnotro.message.server;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ClientSet is a set of clients keyed by their IDs that is suitable
 * for multithreaded use.
 */
 
public class ClientSet extends AbstractSet {

	/**
	 * Maps client ID to client. All access goes through the synchronized methods below.
	 */
	protected Map map = new HashMap();
		
	public ClientSet() {
		super();
	}
	
	public ClientSet(Collection c) {
		super();
		// Locks the source while copying. For a ClientSet source, that is the same monitor its own
		// methods use.
		synchronized(c) {
			Iterator i = c.iterator();
			while (i.hasNext())
				add(i.next());
		}
	}
	
	public synchronized Object clone() {
		return new ClientSet(this);
	}
	
	/**
	 * The lock covers only creating the iterator. The iteration itself reads the live map.
	 */
	public synchronized Iterator iterator() {
		return map.values().iterator();
	}
	
	public synchronized int size() { 
		return map.size(); 
	}
	
	/**
	 * finds the key of a client in the map
	 */
	 
	protected Integer getKey(Object o) {
		Integer key =  new Integer(((Client)o).getID());
		return key;
	}
	
	/**
	 * Add an element to the Set.  If the element is already there, add
	 * does nothing.  All access is synchronized.
	 */
	 
	public synchronized boolean add(Object o) {
		Integer key = getKey(o);		
		// A client whose ID is already present is not stored, and false is returned.
		if (map.get(key) == null) {
			map.put(key,o);
			return true;
		}
		return false;
	}

	public synchronized boolean remove(Object o) {		
		// Removes by ID, so any Client with the same ID removes the stored one.
		Object previous = map.remove( getKey(o) );
		if (previous!=null) return true;
		return false;
	}
	
	public synchronized Client get(int id) {
		Integer key = new Integer(id);
		return (Client)map.get(key);
	}
	
}
