/*
 * Caps the number of request threads. push queues a Runnable and starts one when fewer than five
 * are active; didComplete frees a slot and starts the next in first-in order. Both lists are
 * shared under the instance lock.
 */
package com.rentanix.adlib.util;

import java.util.ArrayList;

/**
 * Runs HttpUtil's requests off the main thread, each on its own thread, at most
 * MAX_CONNECTIONS at a time; the rest wait in order until a running one calls didComplete.
 */
public class ConnectionManager {

	public static final int MAX_CONNECTIONS = 5;

	private static ConnectionManager instance = null;

	/**
	 * ArrayList.remove matches by equals, so didComplete must receive the same Runnable object
	 * that was pushed.
	 */
	private ArrayList<Runnable> active = new ArrayList<Runnable>();
	private ArrayList<Runnable> queue = new ArrayList<Runnable>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		// With all slots busy the runnable only waits in queue.
		if (active.size() < MAX_CONNECTIONS) {
			startNext();
		}
	}

	/**
	 * Called by a request when it has finished; frees its slot for the next waiting one.
	 */
	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		// A runnable that never calls didComplete keeps its slot for good, and after five of those
		// nothing else starts.
		startNext();
	}

	private void startNext() {
		if (!queue.isEmpty()) {
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}
}
