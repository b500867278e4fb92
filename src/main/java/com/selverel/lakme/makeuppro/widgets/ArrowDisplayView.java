/*
 * Overlays a single image inside a frame at a position and size given as fractions of the view,
 * and fades it in, holds it, then fades it out. setFractions stores the fractions and updateLayout
 * turns them into pixel layout params and translations. onSizeChanged stores the measured size and
 * reruns that placement, so fractions set before the first layout take effect once the size is
 * known. fadeInAndOut and hide share the two animator fields, and each cancels both before acting
 * so only one fade sequence runs at a time.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selverel.math.MathUtils;

public class ArrowDisplayView extends FrameLayout {

    static final String TAG = ArrowDisplayView.class.getSimpleName();

    ImageView imageView;

    ObjectAnimator fadeInAnimator;
    ObjectAnimator fadeOutAnimator;

    int viewWidth = 0;
    int viewHeight = 0;

    /**
     * The position fractions are of width and height respectively; fractionSize is of width only
     * and is used for both sides of the square image.
     */
    float fractionX = 0.0f;
    float fractionY = 0.0f;
    float fractionSize = 0.0f;

    public ArrowDisplayView(Context context) {
        super(context);
        initViews();
    }

    public ArrowDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ArrowDisplayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    void initViews(){
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        // Starts fully transparent; only fadeInAndOut makes it visible.
        imageView.setAlpha(0.0f);
        setFocusable(false);
        imageView.setFocusable(false);
        // Both listeners return false, so touches are never consumed here and go on to the parent
        // or views underneath.
        setOnTouchListener(new OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        imageView.setOnTouchListener(new OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        addView(imageView);
    }

    public void setImage(Drawable image) {
        imageView.setImageDrawable(image);
    }

    public void setImage(Bitmap image) {
        imageView.setImageBitmap(image);
    }

    public void setFractions(float x, float y, float size) {
        fractionX = x;
        fractionY = y;
        fractionSize = size;
        // Before the first size change viewWidth is still 0, so this gives a zero-size image at
        // the origin; onSizeChanged redoes the placement later.
        updateLayout(viewWidth, viewHeight);
    }

    /**
     * Fades to full alpha over 400 ms, waits a further `time` ms, then fades back to zero over 400
     * ms. Cancelling a running fade-in fires its listener's onAnimationCancel, which sets that
     * listener's own cancelled flag, so the superseded sequence never schedules its fade-out.
     */
    public void fadeInAndOut(final long time) {

        if (fadeOutAnimator != null) {
            fadeOutAnimator.cancel();
        }

        if (fadeInAnimator != null) {
            fadeInAnimator.cancel();
        }

        fadeInAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 1.0f);
        fadeInAnimator.setDuration(400);
        fadeInAnimator.start();
        fadeInAnimator.addListener(new Animator.AnimatorListener(){

            boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (cancelled) {
                    return;
                }
                fadeOutAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0.0f);
                fadeOutAnimator.setDuration(400);
                fadeOutAnimator.setStartDelay(time);
                fadeOutAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }
        });
    }

    public void hide() {

        if (fadeOutAnimator != null) {
            fadeOutAnimator.cancel();
        }

        if (fadeInAnimator != null) {
            fadeInAnimator.cancel();
        }

        imageView.setAlpha(0.0f);
    }

    /**
     * Example: width 1000, height 800 and fractions 0.9, 0.5, 0.2 give size 200 and x 900, which
     * is clamped to 800 so the image stays inside; y 400 is kept. Translation moves the image away
     * from its top-left gravity anchor.
     */
    void updateLayout(int width, int height) {

        int newX = (int)(fractionX * width);
        int newY = (int)(fractionY * height);
        int size = (int)(fractionSize * width);

        LayoutParams lp = new LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        imageView.setLayoutParams(lp);

        newX = MathUtils.clamp(newX, 0, width - size);
        newY = MathUtils.clamp(newY, 0, height - size);

        imageView.setTranslationX(newX);
        imageView.setTranslationY(newY);

        Log.d(TAG, "got width " + imageView.getWidth() + " and x pos " + newX + " and y pos " + newY);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        viewWidth = width;
        viewHeight = height;
        updateLayout(width, height);
        super.onSizeChanged(width, height, oldw, oldh);

        // The request is posted so the new layout params apply in a later layout pass, not during
        // the size change already in progress.
        post(new Runnable(){

            @Override
            public void run() {
                requestLayout();
            }
        });
    }
}
