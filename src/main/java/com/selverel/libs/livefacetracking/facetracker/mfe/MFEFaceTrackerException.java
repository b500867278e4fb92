/*
 * Checked exception carrying a fixed message per ExceptionType; the tracker hands it to its
 * callback, not throwing it, when native init fails.
 */
package com.selverel.libs.livefacetracking.facetracker.mfe;

public class MFEFaceTrackerException extends Exception {

    public enum ExceptionType {

        INITIALIZATION_ERROR
        ("Failed to initialize ");

        ExceptionType(String aMessage) {
            message = aMessage;
        }

        public final String message;
    }

    public MFEFaceTrackerException(final ExceptionType aExceptionType) {
        super(aExceptionType.message);
    }
}
