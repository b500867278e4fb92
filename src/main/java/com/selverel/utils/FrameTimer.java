/*
 * Measures time since a start point using SystemClock.elapsedRealtime, which keeps counting
 * through deep sleep, and reports it in milliseconds, seconds or as a rate, optionally to the
 * debug log.
 */
package com.selverel.utils;

import android.os.SystemClock;
import android.util.Log;

public class FrameTimer {
    static final String TAG = FrameTimer.class.getSimpleName();

    private long startTime;

    public FrameTimer() {
        reset();
    }

    public void reset() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Puts the start in the future: seconds = 1.5 sets it to now + 1500 ms, so elapsedMillis()
     * starts near -1500.
     */
    public void resetWithOffset(double seconds) {
        startTime = SystemClock.elapsedRealtime() + Math.round(seconds * 1000);
    }

    public long elapsedMillis() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public double elapsedSeconds() {
        return (double) elapsedMillis() / 1000;
    }

    public double fps() {
        // Reads the elapsed span as one frame: 0.04 s gives 25; zero elapsed gives Infinity, not
        // an exception.
        return 1.0 / elapsedSeconds();
    }

    public void logFps(String logTag, String header) {
        Log.d(logTag, header + ": " + (fps()) + " fps");
    }

    public void logFps(String header) {
        logFps(TAG, header);
    }

    public void logSeconds(String logTag, String header) {
        Log.d(logTag, header + ": " + (elapsedSeconds()) + " s");
    }

    public void logSeconds(String header) {
        logSeconds(TAG, header);
    }

    public void logElapsedMillis(String logTag, String header) {
        Log.d(logTag, header + ": " + elapsedMillis() + " ms");
    }

    public void logElapsedMillis(String header) {
        logElapsedMillis("Timer", header);
    }
}
