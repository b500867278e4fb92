package com.selverel.libs.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One-time set-up of the library (the main-thread handler and the background executor), and the
 * thread helpers built on it.
 */
public class LibraryLoader {
    private static Handler handler;
    private static ExecutorService background;

    public static synchronized void init() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            background = Executors.newCachedThreadPool();
        }
    }

    public static synchronized boolean isLoaded() {
        return handler != null;
    }

    public static void ensureLoaded() {
        init();
    }

    /** A handler on the main looper. */
    public static Handler getHandler() {
        ensureLoaded();
        return handler;
    }

    public static Handler mainHandler() {
        return getHandler();
    }

    public static void post(Runnable r) {
        getHandler().post(r);
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnMainThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            post(r);
        }
    }

    public static void runOnUiThread(Runnable r) {
        runOnMainThread(r);
    }

    public static void runInBackground(Runnable r) {
        ensureLoaded();
        background.execute(r);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isOnMainThread() {
        return isMainThread();
    }

    public static boolean isUiThread() {
        return isMainThread();
    }

    public static void assertMainThread() {
        Assert.check(isMainThread(), "Must be called on the main thread");
    }
}
