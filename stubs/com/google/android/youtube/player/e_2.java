// Stand-in for the YouTube Android Player API's YouTubePlayer (shrunk names): the player a player fragment hands out.
package com.google.android.youtube.player;

public interface e_2 {
    /** Provider: what initializes players */
    interface h {
    }

    /** OnFullscreenListener */
    interface b_2 {
        /** onFullscreen */
        void a(boolean isFullscreen);
    }

    /** OnInitializedListener */
    interface c_2 {
        /** onInitializationSuccess */
        void a(h provider, e_2 player, boolean wasRestored);

        /** onInitializationFailure */
        void a(h provider, com.google.android.youtube.player.c_2 result);
    }

    /** loadVideo */
    void b(String videoId);

    /** setFullscreenControlFlags */
    void c(int controlFlags);

    /** setFullscreen */
    void a(boolean fullscreen);

    /** setOnFullscreenListener */
    void a(b_2 listener);

    /** release */
    void c();

    /** release (as the article screen calls it) */
    void a();
}
