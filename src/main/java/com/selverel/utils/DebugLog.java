package com.selverel.utils;

import android.util.Log;

/** Debug logging: the calling method, and named values. */
public class DebugLog {
    private static final String TAG = "DebugLog";

    /** Logs the class, method and line that called it. */
    public static void trace() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 1) {
            StackTraceElement caller = stack[1];
            Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
        }
    }

    public static void logValue(String name, Object value) {
        Log.d(TAG, name + " = " + value);
    }
}
