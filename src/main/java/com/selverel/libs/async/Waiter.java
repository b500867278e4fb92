package com.selverel.libs.async;

/**
 * One-shot signal between threads: reset(), then waitFor() blocks until another thread calls
 * notifyDone() or the time runs out.
 */
public class Waiter {
	boolean done = false;

	public synchronized void reset() {
		done = false;
	}

	public synchronized void notifyDone() {
		done = true;
		notifyAll();
	}

	/** Returns true if notifyDone() came within the given seconds. */
	public synchronized boolean waitFor(double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!done) {
			long left = end - System.nanoTime();
			if (left <= 0)
				return false;
			try {
				wait(left / 1000000, (int) (left % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
