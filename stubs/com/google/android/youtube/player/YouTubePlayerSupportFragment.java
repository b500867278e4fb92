// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: shows the id of the video it is asked to play.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends android.support.v4.app.Fragment implements YouTubePlayer.Provider {
    private TextView screen;
    private String videoId;
    private boolean released;

    private final YouTubePlayer player = new YouTubePlayer() {
        private YouTubePlayer.OnFullscreenListener fullscreenListener;
        private boolean fullscreen;

        public void loadVideo(String id) {
            if (released) throw new IllegalStateException("This YouTubePlayer has been released");
            videoId = id;
            show();
        }

        // An empty body here; the real player applies these flags to its fullscreen behaviour.
        public void setFullscreenControlFlags(int controlFlags) {
        }

        public void setFullscreen(boolean on) {
            if (fullscreen == on) return;
            fullscreen = on;
            if (fullscreenListener != null) fullscreenListener.onFullscreen(on);
        }

        public void setOnFullscreenListener(YouTubePlayer.OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        public void release() {
            released = true;
        }
    };

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** the player is handed over on the main thread, after this call returns */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // Ignores the developer key and always reports success, where the real fragment can call
        // onInitializationFailure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(0xFF000000);
        screen.setTextColor(0xFFFFFFFF);
        show();
        return screen;
    }

    private void show() {
        if (screen != null) screen.setText(videoId == null ? "" : "YouTube video " + videoId);
    }
}
