package com.alnotro.util;

/**
 * A first-in, first-out queue of objects.
 */
public interface Queue {
	public void add(Object o);
	/**
	 * Returns the element added first.
	 */
	public Object remove();
	public int size();
}
