// Stand-in for the YouTube Android Player API's YouTubePlayer: the player a player fragment hands out.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /** what initializes players */
    interface Provider {
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void loadVideo(String videoId);

    void setFullscreenControlFlags(int controlFlags);

    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void release();
}
