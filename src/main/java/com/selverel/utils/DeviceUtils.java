package com.selverel.utils;

/** The device queries that some views use, answered by DisplayUtils. */
public class DeviceUtils {
    public static int getSdkVersion() {
        return DisplayUtils.getSdkVersion();
    }

    public static float toPixels(int dp) {
        return (float) DisplayUtils.dpToPx((double) dp);
    }
}
