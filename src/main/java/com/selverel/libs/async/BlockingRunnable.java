package com.selverel.libs.async;

/**
 * Wraps a task that another thread runs, so that the poster can wait until it has run:
 * prepare(), post it, then waitUntilDone().
 */
public class BlockingRunnable implements Runnable {
	final Runnable task;
	boolean done = true;

	public BlockingRunnable(Runnable task) {
		this.task = task;
	}

	/** Arms the wait; call before posting. */
	public synchronized void prepare() {
		done = false;
	}

	@Override
	public void run() {
		try {
			task.run();
		} finally {
			synchronized (this) {
				done = true;
				notifyAll();
			}
		}
	}

	/** Blocks until run() has finished since prepare(). */
	public synchronized void waitUntilDone() {
		while (!done) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
