// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (shrunk name g): shows the id of the video it is asked to play.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class g extends android.support.v4.app.Fragment implements e_2.h {
    private TextView screen;
    private String videoId;
    private boolean released;

    private final e_2 player = new e_2() {
        private e_2.b_2 fullscreenListener;
        private boolean fullscreen;

        public void b(String id) {
            if (released) throw new IllegalStateException("This YouTubePlayer has been released");
            videoId = id;
            show();
        }

        public void c(int controlFlags) {
        }

        public void a(boolean on) {
            if (fullscreen == on) return;
            fullscreen = on;
            if (fullscreenListener != null) fullscreenListener.a(on);
        }

        public void a(e_2.b_2 listener) {
            fullscreenListener = listener;
        }

        public void c() {
            released = true;
        }

        public void a() {
            c();
        }
    };

    /** newInstance */
    public static g a() {
        return new g();
    }

    /** initialize: the player is handed over on the main thread, after this call returns */
    public void a(String developerKey, final e_2.c_2 listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(g.this, player, false);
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
