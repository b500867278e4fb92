package com.selverel.libs.facedetector.Application;

import android.app.Application;

import com.selverel.utils.AppContext;

/**
 * When registered as the application class, this runs before any activity, so AppContext is set
 * first.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Make the application context available to the library.
        AppContext.initialize(this);
    }
}
