// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (shrunk name c_2).
package com.google.android.youtube.player;

public enum c_2 {
    SUCCESS,
    SERVICE_MISSING
}
