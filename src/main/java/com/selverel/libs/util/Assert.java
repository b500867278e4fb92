package com.selverel.libs.util;

/** Throws an AssertionError with the message when a condition fails. */
public class Assert {
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void isTrue(boolean condition, String message) {
        check(condition, message);
    }

    public static void ASSERT(boolean condition, String message) {
        check(condition, message);
    }
}
