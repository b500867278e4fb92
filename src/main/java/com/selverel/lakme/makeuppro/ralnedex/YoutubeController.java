/*
 * Shows YouTube videos in a player fragment added to the host activity's container, with an
 * overlay view shown before the player is ready. showVideo reveals the overlay and then either
 * loads the video into the existing player or creates and initializes the fragment. The player is
 * stored only when initialization succeeds. setFullscreen and release use that stored player, so
 * they require a successful initialization first.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ralnedex.lakmemup1.d.AppConstants;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/*
 * handles a YoutubePlayer fragment by:
 * -adding the player fragment to our host activity, into the given container
 * -ensuring the overlay is shown before youtube player even initializes
 */
public class YoutubeController {
  YoutubeOverlay overlay;
  FragmentActivity host;
  int containerId;

  YouTubePlayerSupportFragment fragment;
  YouTubePlayer player;

  /**
   * Mirrors the fullscreen state that the player's listener reports.
   */
  public boolean fullscreen;


  public YoutubeController(FragmentActivity _host, int _containerId, YoutubeOverlay _overlay) {
    host = _host;
    overlay = _overlay;
    containerId = _containerId;
  }

  public void showVideo(String videoId) {
    overlay.bringToFront();
    overlay.setVisibility(View.VISIBLE);
    overlay.invalidate();

    if (player != null) {
      player.loadVideo(videoId);
    } else {
      initPlayer(videoId);
    }
  }

  public void hide(){
    // Only the overlay is hidden; the player and fragment are left in place.
    overlay.setVisibility(View.GONE);
  }

  void initPlayer(final String videoId) {
    fragment = YouTubePlayerSupportFragment.newInstance();
    // The fragment is committed before initialize is called on it.
    host.getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();

    fragment.initialize(AppConstants.googleApiKey, new YouTubePlayer.OnInitializedListener() {
      @Override
      public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer _player, boolean wasRestored) {
        // A restored player is neither stored nor given the video.
        if (wasRestored == false) {
          player = _player;
          player.loadVideo(videoId);
          player.setFullscreenControlFlags(2);

          player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
            @Override
            public void onFullscreen(boolean _isFullscreen) {
              fullscreen = _isFullscreen;
            }
          });
        }
      }

      @Override
      public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // On failure the overlay is hidden and player stays null.
        overlay.setVisibility(View.GONE);
      }
    });
  }


  /**
   * Throws a NullPointerException if called before initialization has succeeded, because player is
   * still null; release has the same requirement.
   */
  public void setFullscreen(boolean _on) {
    player.setFullscreen(_on);
  }


  public void release() {
    player.release();
  }
}
