package com.selverel.libs.async;

import java.util.ArrayDeque;

/**
 * Tasks posted from any thread and run later, in one batch, by the thread that owns the queue.
 */
public class TaskQueue {
	static class Entry {
		final Runnable task;
		final double budget;

		Entry(Runnable task, double budget) {
			this.task = task;
			this.budget = budget;
		}
	}

	final ArrayDeque<Entry> tasks = new ArrayDeque<>();

	/**
	 * @param budgetSeconds once a runTasks call has taken longer than this, the tasks after this
	 *            one wait for the next call
	 * @param atEnd true to run after the tasks already queued, false to run before them
	 */
	public synchronized void enqueue(Runnable task, double budgetSeconds, boolean atEnd) {
		Entry e = new Entry(task, budgetSeconds);
		if (atEnd)
			tasks.addLast(e);
		else
			tasks.addFirst(e);
	}

	/** Runs the queued tasks in order on the calling thread. */
	public void runTasks() {
		long start = System.nanoTime();
		while (true) {
			Entry e;
			synchronized (this) {
				e = tasks.pollFirst();
			}
			if (e == null)
				return;
			e.task.run();
			if ((System.nanoTime() - start) / 1e9 > e.budget)
				return;
		}
	}
}
