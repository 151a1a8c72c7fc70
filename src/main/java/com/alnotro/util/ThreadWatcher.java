package com.alnotro.util;

/**
 * Keeps the state each thread says it is in, so that threads stuck in one state can be found.
 */
public interface ThreadWatcher {

	/**
	 * Sets the state of the calling thread, with the watcher's own threshold.
	 */
	public void set(String state);

	/**
	 * @param threshold msec the thread may stay in this state before it is reported; 0 for the
	 *                  watcher's own threshold
	 */
	public void set(Thread t, int threshold, String state);

	/**
	 * Marks the calling thread idle: waiting for work, not stuck.
	 */
	public void setIdle();

	/**
	 * @return msec the thread has stayed in its current state, or 0 when it is idle or unknown
	 */
	public long getTimeInState(Thread t);
}
