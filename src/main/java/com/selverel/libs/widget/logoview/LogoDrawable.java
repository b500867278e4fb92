/*
 * Draws a logo that is clipped to a left strip widening over REVEAL_MILLIS after start(), and
 * whose alpha drops to zero over FADE_MILLIS after fadeOut(). Both phases are timed by comparing
 * revealStart and fadeStart with the uptime clock on each draw. Draw invalidates itself while
 * either phase runs, so redraws drive the animation. The listener hears start(), and then the fade
 * end once, guarded by finished.
 */
package com.selverel.libs.widget.logoview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.svg.SvgLoader;
import com.selverel.utils.FileUtils;

/**
 * A splash logo that is revealed from left to right after start() and faded out after
 * fadeOut(); the listener hears the start and the end of the fade.
 */
public class LogoDrawable extends Drawable {
    static final String TAG = "LogoDrawable";
    static final long REVEAL_MILLIS = 1200;
    static final long FADE_MILLIS = 500;

    public LogoListener listener;
    final Drawable logo;
    long revealStart = -1;
    long fadeStart = -1;
    boolean finished;
    int alpha = 255;

    /** An .svg path is drawn as a picture, any other as a bitmap. */
    public LogoDrawable(String path) {
        Drawable d;
        try {
            d = FileUtils.getExtension(path).equalsIgnoreCase("svg") ? SvgLoader.loadDrawable(path)
                    : new BitmapDrawable(Resources.getSystem(), BitmapLoader.decodeBitmap(path, Bitmap.Config.ARGB_8888, false, -1));
        } catch (Exception e) {
            Log.e(TAG, "Could not load " + path, e);
            // A failed load falls back to a transparent color, so drawing and sizing still work
            // but show nothing.
            d = new ColorDrawable(0);
        }
        logo = d;
    }

    public LogoDrawable(Resources res, Bitmap bitmap) {
        logo = new BitmapDrawable(res, bitmap);
    }

    public void start() {
        revealStart = SystemClock.uptimeMillis();
        // Clearing the fade and finished lets a restarted logo show fully opaque again and report
        // its next fade end.
        fadeStart = -1;
        finished = false;
        if (listener != null) {
            listener.onLogoStarted(this);
        }
        invalidateSelf();
    }

    public void fadeOut() {
        fadeStart = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    public boolean isFading() {
        return fadeStart >= 0;
    }

    /** Not started counts as revealed. */
    public boolean isRevealDone() {
        return revealStart < 0 || SystemClock.uptimeMillis() - revealStart >= REVEAL_MILLIS;
    }

    public int getFadeAlpha() {
        if (fadeStart < 0) {
            return 255;
        }
        long t = SystemClock.uptimeMillis() - fadeStart;
        // For example, t = 250 gives 255 - 63750 / 500 = 255 - 127 = 128; from 500 ms on, max
        // keeps the result at 0.
        return (int) Math.max(0, 255 - 255 * t / FADE_MILLIS);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        logo.setBounds(b);
        int fade = getFadeAlpha();
        // The alpha set from outside scales the fade alpha; fade 128 with alpha 128 gives 64.
        logo.setAlpha(fade * alpha / 255);
        int save = canvas.save();
        if (!isRevealDone()) {
            long t = SystemClock.uptimeMillis() - revealStart;
            // For example, t = 600 on a 400 px wide box clips at left + 200; revealStart is set
            // here, since an unstarted logo counts as revealed.
            canvas.clipRect(b.left, b.top, b.left + (int) (b.width() * t / REVEAL_MILLIS), b.bottom);
        }
        logo.draw(canvas);
        canvas.restoreToCount(save);
        // Once the fade reaches zero no further invalidation is requested, so the animation stops.
        if (isFading() && fade == 0) {
            if (!finished) {
                finished = true;
                if (listener != null) {
                    listener.onLogoFinished(this);
                }
            }
        } else if (!isRevealDone() || isFading()) {
            // Before start() nothing is requested, because the reveal counts as done and no fade
            // runs.
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return logo.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return logo.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        logo.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Fading and clipping leave see-through pixels, so the logo is reported as translucent.
        return PixelFormat.TRANSLUCENT;
    }

    public interface LogoListener {
        void onLogoStarted(LogoDrawable logo);

        void onLogoFinished(LogoDrawable logo);
    }
}
