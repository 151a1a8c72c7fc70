package com.alnotro.util;

import java.util.LinkedList;

/**
 * A thread-safe Queue whose remove() waits for an element.
 */
public class BlockingQueue implements Queue {
	protected LinkedList list = new LinkedList();

	public synchronized void add(Object o) {
		list.addLast(o);
		// Each add makes one element, so waking one waiter is enough.
		notify();
	}

	/**
	 * Waits for an element and returns the oldest; null only when the wait is interrupted.
	 */
	public synchronized Object remove() {
		// A loop, not an if: a woken thread rechecks, since another remover may have taken the
		// element.
		while (list.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		return list.removeFirst();
	}

	public synchronized int size() {
		return list.size();
	}
}
