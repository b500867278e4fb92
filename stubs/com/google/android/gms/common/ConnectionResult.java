// Stand-in for Google Play services' ConnectionResult: a status code and an optional resolution.
package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * hasResolution is true just when the PendingIntent given is non-null.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
