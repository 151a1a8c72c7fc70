package com.alnotro.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A thread that, every pause msec, prints a line for each thread that has stayed in one
 * non-idle state for its threshold or more: thread name, state and msec.
 */
public class BasicThreadWatcher extends Thread implements ThreadWatcher {
	int pause;
	int threshold;
	PrintStream out;
	/**
	 * Weak keys let an ended thread that nothing else references drop out of the map.
	 */
	Map states = new WeakHashMap();

	static class State {
		String state;
		int threshold;
		long since;
	}

	public BasicThreadWatcher(int priority, int pause, int threshold, PrintStream out, boolean daemon) {
		super("ThreadWatcher");
		setPriority(priority);
		setDaemon(daemon);
		this.pause = pause;
		this.threshold = threshold;
		this.out = out;
	}

	public void set(String state) {
		set(Thread.currentThread(), 0, state);
	}

	/**
	 * Setting the state a thread is already in keeps the time it entered it.
	 */
	public synchronized void set(Thread t, int threshold, String state) {
		State s = (State)states.get(t);
		if (s == null) {
			s = new State();
			states.put(t, s);
		}
		// A null state always restarts the clock, but getTimeInState reports 0 for it anyway.
		if (state == null || !state.equals(s.state))
			s.since = System.currentTimeMillis();
		s.state = state;
		// A threshold of 0 or below falls back to the watcher's own.
		s.threshold = threshold > 0 ? threshold : this.threshold;
	}

	public void setIdle() {
		set(Thread.currentThread(), 0, null);
	}

	public synchronized long getTimeInState(Thread t) {
		State s = (State)states.get(t);
		if (s == null || s.state == null)
			return 0;
		return System.currentTimeMillis() - s.since;
	}

	public void run() {
		while (true) {
			// An interrupt only ends the pause early; the loop never exits.
			try { sleep(pause); } catch (InterruptedException e) {}
			long now = System.currentTimeMillis();
			ArrayList lines = new ArrayList();
			// Lines are gathered under the lock and printed after it, so slow output never holds
			// up set calls.
			synchronized (this) {
				Iterator it = states.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry e = (Map.Entry)it.next();
					State s = (State)e.getValue();
					// Example: threshold 500 and a state entered 700 msec ago prints a line ending
					// in 700.
					if (s.state != null && now - s.since >= s.threshold)
						lines.add(((Thread)e.getKey()).getName() + "\t" + s.state + "\t" + (now - s.since));
				}
			}
			for (int i = 0; i < lines.size(); i++)
				out.println(lines.get(i));
			out.flush();
		}
	}
}
