/*
 * Runs posted Runnables one at a time, in posting order, on its own Looper thread. post appends a
 * task to a locked queue and sends the handler a message that, when handled, takes at most one
 * task off the queue; clear and quit drop both the queue and pending messages. post needs the
 * handler, which exists only after run() has started, so callers should check isHandlerReady
 * first. A lifecycle signal equal to onDestroy-pre quits the looper.
 */
package com.selverel.libs.facedetector;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selverel.libs.lifecycle.SignalManager;

import java.util.LinkedList;

public class WorkerThread extends Thread implements SignalManager.Listener {

	static final String TAG = WorkerThread.class.getSimpleName();

	private Handler mHandler;
	private Looper mLooper;
	LinkedList<Runnable> mRunnables = new LinkedList<Runnable>();

	final Object mQueueLock = new Object();
	final Object mStatusLock = new Object();
	boolean mIsRunning = false;

	@Override
	public void run() {
		try {
			// preparing a looper on current thread
			Looper.prepare();
			// now, the handler will automatically bind to the
			// Looper that is attached to the current thread
			// You don't need to specify the Looper explicitly
			mLooper = Looper.myLooper();
			mHandler = new Handler();

			Looper.loop();
		} catch (Throwable t) {
			Log.e(TAG, "Thread halted due to an error", t);
		}
	}

	public void post(Runnable run) {
		synchronized (mQueueLock) {
			mRunnables.add(run);
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				runTask();
			}

		});
	}

	public void runTask() {
		synchronized (mStatusLock) {
			mIsRunning = true;
		}

		Runnable run = null;
		synchronized (mQueueLock) {
			run = mRunnables.poll();
		}

		// The queue can be empty when clear ran after the message was sent, so a null poll is
		// skipped.
		if (run != null)
			run.run();

		synchronized (mStatusLock) {
			mIsRunning = false;
		}
	}

	public void clear() {
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		synchronized (mQueueLock) {
			mRunnables.clear();
		}
	}

	public void quit() {
		clear();
		if (mLooper != null) {
			mLooper.quit();
		}
	}

	public int getNumberOfTasks() {
		synchronized (mQueueLock) {
			return mRunnables.size();
		}
	}

	public boolean isRunning() {
		synchronized (mStatusLock) {
			return mIsRunning;
		}
	}

	public boolean isIdle() {
		synchronized (mStatusLock) {
			// The locks are always taken status first, then queue, so size and running flag are
			// read as one snapshot; runTask never holds both at once.
			synchronized (mQueueLock) {
				return (mRunnables.size() == 0 && !mIsRunning);
			}
		}
	}

	public boolean isHandlerReady() {
		return mHandler != null;
	}

	@Override
	public void onSignal(Object sender, Comparable<?> signal, Object[] arguments) {
		if (signal.equals("onDestroy-pre")) {
			quit();
		}
	}
}
