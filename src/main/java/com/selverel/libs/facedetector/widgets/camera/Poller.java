/*
 * Repeatedly runs a runnable every mDt seconds (1.0 by default) on a Handler-based scheduler.
 * begin() runs it once at once and schedules poll(), which clears the scheduled flag, runs the
 * runnable while polling is on and schedules itself again. stop() only clears the polling flag, so
 * the next pending poll returns without rescheduling. State changes and runnable calls hold the
 * Poller's lock, and mIsScheduled keeps at most one poll() pending.
 */
package com.selverel.libs.facedetector.widgets.camera;

import android.os.Handler;

import java.util.Observable;
import java.util.Observer;

/**  a class that repeatedly calls a runnable (as defined by a simple scheduler interface.
  *  it is threadsafe*/
public class Poller implements Observer {
    Runnable mRunnable;
    double mDt;
    Scheduler mScheduler;
    boolean mIsPolling = false;
    boolean mIsScheduled = false;
    public Poller(Runnable runnable) {
        mRunnable = runnable;
        mDt = 1.0;
        // The scheduler's Handler is made here, so the Poller must be built on a thread with a
        // Looper.
        mScheduler = new AndroidHandlerScheduler();
    }
    public Poller(Runnable runnable, double dt) {
        mRunnable = runnable;
        mDt = dt;
        mScheduler = new AndroidHandlerScheduler();
    }

    // if part reports ready, start
    @Override
    public void update(Observable observable, Object data) {
        begin();
    }

    /**
     * Calling begin twice runs the runnable at once twice but still leaves one poll pending, since
     * scheduleNext returns while one is booked.
     */
    public synchronized void begin() {
        mIsPolling = true;
        mScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Rechecking under the lock means a stop() made before this post runs prevents the
                // call.
                synchronized (Poller.this) {
                    if (mIsPolling) mRunnable.run();
                }
            }
        }, 0);
        scheduleNext();
    }
    public synchronized void scheduleNext() {
        if (mIsScheduled) return;
        mIsScheduled = true;
        mScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, mDt);
    }
    // polling gets kicked off just by calling mRunnable and rescheduling
    private synchronized void poll() {
        // The flag is cleared first so that scheduleNext below can book the next poll.
        mIsScheduled = false;
        if (!mIsPolling) return;
        mRunnable.run();
        scheduleNext();
    }
    public synchronized void stop() {
        mIsPolling = false;
    }
    @Override
    public void finalize() throws Throwable {
        stop();
        super.finalize();
    }
    /**
     * Delays are given in seconds; the Android implementation converts them to milliseconds.
     */
    public interface Scheduler {
        public void schedule(Runnable runnable, double nSeconds);
    }
    static class AndroidHandlerScheduler implements Scheduler {
        Handler mHandler = new Handler();
        @Override
        public void schedule(Runnable runnable, double nSeconds) {
            // Rounds to milliseconds and clamps negatives, e.g. 0.0254 s becomes 25 ms and -1
            // becomes 0; anything above 86400000 ms, one day, throws.
            long delayMillis = Math.round(nSeconds * 1000.0d);
            delayMillis = delayMillis >= 0 ? delayMillis : 0;
            if (delayMillis > 86400000) {
                throw new RuntimeException("you are delaying more than a day");
            }
            mHandler.postDelayed(runnable, delayMillis);
        }
    }
}
