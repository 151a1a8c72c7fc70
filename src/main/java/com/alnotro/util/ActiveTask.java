package com.alnotro.util;

/**
 * A task that a ThreadPool runs on each of its threads. The pool hands it the watcher; run()
 * ends once doStop is set.
 */
public abstract class ActiveTask implements Runnable {
	protected String name;
	protected ThreadWatcher watcher;
	/**
	 * Volatile so the pool and every task thread see a stop set by another thread.
	 */
	protected volatile boolean doStop = false;

	public ActiveTask(String name) {
		this.name = name;
	}
}
