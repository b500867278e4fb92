// Stand-in for Google Analytics (Play services): hands out trackers that keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId names the tracker's XML configuration; the stand-in sends nowhere and needs none */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
