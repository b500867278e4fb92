package com.ralnedex.lakmemup1.c;

/**
 * Implemented by the activity hosting article details. The details screen hands it the YouTube
 * video id of a video article when its play icon is tapped.
 */
public interface ErrorCallback {
    void onError(String message);
}
