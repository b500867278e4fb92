package com.selverel.lakme.makeuppro.ralnedex;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ralnedex.lakmemup1.d.AppConstants;
import com.google.android.youtube.player.e_2;
import com.google.android.youtube.player.g;

/*
 * handles a YoutubePlayer fragment by:
 * -adding the player fragment to our host activity, into the given container
 * -ensuring the overlay is shown before youtube player even initializes
 */
public class YoutubeController {
  YoutubeOverlay overlay;
  FragmentActivity host;
  int containerId;

  g fragment;
  e_2 player;

  public boolean fullscreen;


  public YoutubeController(FragmentActivity _host, int _containerId, YoutubeOverlay _overlay) {
    host = _host;
    overlay = _overlay;
    containerId = _containerId;
  }

  /**
   * The overlay is raised and shown before any player exists, so it covers the container while
   * initialization runs. Later calls reuse the player.
   */
  public void showVideo(String videoId) {
    overlay.bringToFront();
    overlay.setVisibility(View.VISIBLE);
    overlay.invalidate();

    if (player != null) {
      player.b(videoId);
    } else {
      initPlayer(videoId);
    }
  }

  public void hide(){
    overlay.setVisibility(View.GONE);
  }

  /**
   * Adds a new player fragment to the container each time it runs. If initialization fails, the
   * overlay is hidden again.
   */
  void initPlayer(final String videoId) {
    fragment = g.a();
    host.getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();

    fragment.a(AppConstants.googleApiKey, new e_2.c_2() {
      @Override
      public void a(e_2.h provider, final e_2 _player, boolean wasRestored) {
        // On a restored init the player is never assigned, so the next showVideo calls initPlayer
        // again.
        if (wasRestored == false) {
          player = _player;
          player.b(videoId);
          player.c(2);

          player.a(new e_2.b_2() {
            @Override
            public void a(boolean _isFullscreen) {
              fullscreen = _isFullscreen;
            }
          });
        }
      }

      @Override
      public void a(e_2.h provider, com.google.android.youtube.player.c_2 result) {
        overlay.setVisibility(View.GONE);
      }
    });
  }


  /**
   * Valid only after initialization has succeeded; until then player is null and this throws.
   */
  public void setFullscreen(boolean _on) {
    player.a(_on);
  }


  /**
   * Same precondition as setFullscreen: player must already be set.
   */
  public void release() {
    player.c();
  }
}
