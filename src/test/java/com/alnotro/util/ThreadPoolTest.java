/*
 * Tests BasicThreadWatcher and ThreadPool using threads that hold one watcher state until stopped.
 * The watcher's report names a thread left in one busy state but not a thread that went idle. A
 * pool whose tasks all stay busy adds threads up to its limit, while a pool of idle tasks keeps
 * one.
 */
package com.alnotro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ThreadPoolTest {

	/** Stays in one state, busy or idle, until stopped. */
	static class Task extends ActiveTask {
		boolean busy;
		Task(String name, boolean busy) {
			super(name);
			this.busy = busy;
		}
		public void run() {
			if (busy)
				watcher.set("working");
			else
				watcher.setIdle();
			while (!doStop) {
				try { Thread.sleep(10); } catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Counts live threads whose name starts with prefix; the assertions below rely on pool threads
	 * being named after their pool followed by a dash.
	 */
	static int threadsNamed(String prefix) {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith(prefix))
				n++;
		return n;
	}

	@Test
	public void watcherReportsOnlyThreadsHeldInOneBusyState() throws Exception {
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		BasicThreadWatcher watcher = new BasicThreadWatcher(5, 50, 150, new PrintStream(report, true), true);
		watcher.start();
		Thread idle = new Thread(() -> {
			watcher.set("about to rest");
			watcher.setIdle();
			try { Thread.sleep(500); } catch (InterruptedException e) {}
		}, "Resting");
		idle.start();
		watcher.set("stuck here");
		Thread.sleep(400);
		// The main thread has held "stuck here" for 400 ms, so the report written by then must
		// name it with that state.
		watcher.setIdle();
		String text = report.toString();
		assertTrue(text.contains(Thread.currentThread().getName() + "\tstuck here\t"));
		assertFalse(text.contains("Resting"));
	}

	@Test
	public void poolGrowsWhileAllThreadsStayBusyUpToItsMaximum() throws Exception {
		BasicThreadWatcher watcher = new BasicThreadWatcher(5, 1000, 1000, System.out, true);
		Task busy = new Task("Busy", true), idle = new Task("Idle", false);
		new ThreadPool("Busy", busy, 1, 3, 5, 5, 100, watcher).start();
		new ThreadPool("Idle", idle, 1, 3, 5, 5, 100, watcher).start();
		Thread.sleep(1000);
		assertEquals(3, threadsNamed("Busy-"));
		assertEquals(1, threadsNamed("Idle-"));
		// Setting doStop ends each task's sleep loop so its threads can finish.
		busy.doStop = idle.doStop = true;
	}
}
