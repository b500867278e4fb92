/*
 * Shows a spinner and optional message over the screen, counting nested show and hide requests so
 * the overlay stays up until every show has been matched. A separate full-screen lock tints the
 * background and overrides the count: while it is held, counted calls neither animate nor change
 * the text, and hideFull either restores the counted text or fades out. The overlay becomes
 * visible when a fade-in ends and is hidden, with its text cleared, when a fade-out ends. While
 * showing, it consumes touches so the views beneath get none.
 */
package com.selverel.makeup.base.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.makeup.base.util.ScreenSizes;
import com.selverel.makeup.base.widgets.LoadingImageView;

/**
 * Loading layout, has loading animation and text.
 */
public class LoadingLayout extends RelativeLayout {
    private static String TAG = LoadingLayout.class.getSimpleName();

    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    TextView loadingText;
    LoadingImageView loadingImage;

    /**
     * Number of show calls not yet matched by hide; hide never leaves it below zero.
     */
    int showCount;
    /**
     * String resource id from the last showWithText, where 0 means no text; hideFull restores it
     * while counted shows remain.
     */
    int pendingText;
    /**
     * Set by the showFull methods and cleared only by hideFull.
     */
    boolean fullLocked;
    FadeOutListener listener;

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    /**
     * set up progress bar
     */
    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_loading, this);
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The layout only becomes VISIBLE once the fade-in has finished.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(listener != null) {
                    // The listener hears about the start of the fade-out, not its end.
                    listener.onFadeOutStart(LoadingLayout.this);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.INVISIBLE);
                // Clearing here keeps an old message from appearing on the next show.
                loadingText.setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        loadingText = (TextView)findViewById(R.id.loading_text);
        loadingText.setTypeface(FontManager.getLight());
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenSizes.smallStrokeWidth);
        loadingImage = (LoadingImageView)findViewById(R.id.loading_image);
        loadingImage.setDelay(150);
        loadingImage.setProgress(6);
        showCount = 0;
        // The overlay starts hidden with no pending shows.
        setVisibility(View.INVISIBLE);
    }


    public interface FadeOutListener {
        void onFadeOutStart(LoadingLayout loadingLayout);
    }

    /** listener for animation events */
    public void setListener(FadeOutListener listener2) {
        listener = listener2;
    }

    /** show loading animation with increased count */
    public void show() {
        showWithText(0);
    }

    /** show loading animation with increased count with given text (can be empty) */
    public void showWithText(int text) {
        pendingText = text;
        // Under the full lock the text is only remembered in pendingText and shown later by
        // hideFull.
        if(!fullLocked) {
            if (text != 0) {
                loadingText.setText(text);
            } else {
                loadingText.setText("");
            }
        }

        // Only the first show, taking the count from 0 to 1, starts the fade-in; for example show,
        // show, hide leaves a count of 1 and the overlay stays up.
        if (!fullLocked && (showCount == 0)) {
            startAnimation(fadeInAnimation);
            loadingImage.start();
        }

        showCount++;
    }


    /** show fullscreen loading animation (e.g. to prevent other user input) */
    public void showFull() {
        showFullWithText(0);
    }
    
    public void showFullWithText(int stringId) {
        if (stringId != 0) {
            loadingText.setText(stringId);
        } else {
            loadingText.setText("");
        }
        // The gray tint marks full mode and is replaced by the clear color in hideFull.
        setBackgroundColor(getResources().getColor(R.color.background_gray_faint));
        if (!fullLocked) {
            // If counted shows are already up, the overlay is visible and needs no new fade-in.
            if(showCount == 0)
            {
                startAnimation(fadeInAnimation);
                loadingImage.start();
            }
        }
        // Repeated full calls share one lock, so a single hideFull releases it.
        fullLocked = true;
    }

    public void showFullWithColor(int stringId, int color) {
        loadingText.setText(stringId);
        setBackgroundColor(color);
        if (!fullLocked) {
            if(showCount == 0)
            {
                // Unlike showFullWithText, this variant appears at once without fading in.
                setVisibility(View.VISIBLE);
                loadingImage.start();
            }
        }
        fullLocked = true;
    }

    /**
     * Hide the progress layout, but only if all corresponding show() calls have had
     * equivalent hide() calls (only when show count is reached 0).
     */
    public void hide() {
        showCount--;
        if(showCount == 0) {
            // Under the full lock the fade-out is left to hideFull, which fades out when no
            // counted shows remain.
            if (!fullLocked) {
                startAnimation(fadeOutAnimation);
            }
        } else if(showCount < 0) {
            Log.d(TAG, "Extra hide() call?");
            // An extra hide is clamped so the next show still counts as the first one.
            showCount = 0;
        }
    }


    /** end fullscreen lock-progress */
    public void hideFull() {
        if (!fullLocked) {
            Log.d(TAG, "Extra hideFull() call?");
        }else {
            fullLocked = false;
            setBackgroundColor(getResources().getColor(R.color.background_clear));
            // Counted shows are still outstanding, so the overlay stays and shows their text
            // again.
            if(showCount > 0) {
                if (pendingText != 0) {
                    loadingText.setText(pendingText);
                } else {
                    loadingText.setText("");
                }
            }else{
                startAnimation(fadeOutAnimation);
            }
        }
    }


    /** check whether the progress is currently showing */
    public boolean isShowing() {
        return (showCount > 0) || fullLocked;
    }

    //disable touch from underlying screens
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while showing consumes the event.
        return isShowing();
    }
}
