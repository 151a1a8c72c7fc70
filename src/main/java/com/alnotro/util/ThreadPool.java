package com.alnotro.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one ActiveTask on between minThreads and maxThreads threads. Every pause msec the pool
 * adds a thread when all of its threads have stayed busy in one state for that whole pause.
 */
public class ThreadPool extends Thread {
	ActiveTask task;
	int minThreads;
	int maxThreads;
	int priority;
	int pause;
	ThreadWatcher watcher;
	List threads = new ArrayList();

	public ThreadPool(String name, ActiveTask task, int minThreads, int maxThreads,
					  int priority, int poolPriority, int pause, ThreadWatcher watcher) {
		super(name + " Pool");
		setPriority(poolPriority);
		this.task = task;
		this.minThreads = minThreads;
		this.maxThreads = maxThreads;
		this.priority = priority;
		this.pause = pause;
		this.watcher = watcher;
		// The task gets the watcher here, before start creates any thread that runs it.
		task.watcher = watcher;
	}

	public synchronized void start() {
		for (int i = 0; i < minThreads; i++)
			addThread();
		super.start();
	}

	synchronized void addThread() {
		// The suffix is the thread's index: task-0, task-1 and so on.
		Thread t = new Thread(task, task.name + "-" + threads.size());
		t.setPriority(priority);
		threads.add(t);
		t.start();
	}

	public void run() {
		while (!task.doStop) {
			try { sleep(pause); } catch (InterruptedException e) {}
			synchronized (this) {
				// At maxThreads no thread is added, but the loop goes on until doStop.
				if (threads.size() >= maxThreads)
					continue;
				boolean allBusy = true;
				// Each thread must have spent at least pause msec in its state; an idle thread
				// reports 0 and blocks growth.
				for (int i = 0; i < threads.size() && allBusy; i++)
					allBusy = watcher.getTimeInState((Thread)threads.get(i)) >= pause;
				if (allBusy) {
					Debug.log(getName() + ": all threads busy, adding one");
					addThread();
				}
			}
		}
	}
}
