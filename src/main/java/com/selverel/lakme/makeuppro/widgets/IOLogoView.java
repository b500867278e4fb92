/*
 * Shows an animated LogoDrawable, built from an SVG path or decoded from a bitmap file, centred
 * and scaled in a view that fills its parent, and reports the logo's lifecycle to an
 * OnLogoEventListener. The drawable's scheduling and invalidation go through this view's Handler,
 * and its start and finish events come back through LogoListener. onDraw starts the logo on the
 * first frame after a drawable is set, paints the background with the fade alpha, announces
 * readiness once the reveal is done and keeps the view above its siblings. When the drawable
 * finishes, the view removes itself from its parent before calling onLogoEnd.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.widget.FloatingLayout;
import com.selverel.libs.widget.logoview.LogoDrawable;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.FileUtils;

import java.io.IOException;

public class IOLogoView extends View implements LogoDrawable.LogoListener {

    private static final String TAG = "IOLogoView";
    LogoDrawable logo;
    public boolean visible = true;
    /**
     * Cleared whenever a drawable is set, so the next onDraw calls start() on it once more.
     */
    boolean started = false;
    Handler handler;
    /**
     * Fraction of the view width given to the logo before the height clamp; a new value takes
     * effect only at the next updateLogoBounds.
     */
    double scale = 0.7;
    Drawable.Callback drawableCallback;
    /**
     * Set on the first finished reveal and never cleared, so onLogoReady fires at most once per
     * view, even if a later drawable is set.
     */
    boolean doneNotified = false;
    public OnLogoEventListener listener;

    public IOLogoView(Context context) {
        this(context, (AttributeSet) null, 0);
    }

    public IOLogoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IOLogoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true); // captures touches
        // Bound to the looper of the thread that builds the view; drawable runnables and the
        // bring-to-front step run on it.
        handler = new Handler();
    }

    public IOLogoView(Context context, View contentView) {
        this(context, contentView, null);
    }

    /**
     * An "svg" extension goes straight to LogoDrawable; anything else is decoded as an RGB_565
     * bitmap. A null or empty source, or an IOException, leaves no logo, so onDraw draws nothing.
     */
    public IOLogoView(Context context, View contentView, String jsonSource)
    {
        this(context);
        int padding = DisplayUtils.dpToPx(5);
        setPadding(padding, padding, padding, padding);

        FloatingLayout floatLayout = FloatingLayout.forView(contentView);
        floatLayout.addView(this);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (!TextUtils.isEmpty(jsonSource)) {
            if (FileUtils.getExtension(jsonSource).equalsIgnoreCase("svg")) {
                setLogoDrawable(new LogoDrawable(jsonSource));
            } else {
                try {
                    // This local is the decode limit passed to loadBitmap, separate from the scale
                    // field.
                    int scale = BitmapLoader.getMaxDecodeSize(DisplayUtils.getScreenSize());
                    Bitmap bmp = BitmapLoader.loadBitmap(jsonSource, Bitmap.Config.RGB_565, false, scale);
                    setLogoDrawable(new LogoDrawable(context.getResources(), bmp));
                } catch (IOException ex) {
                    Log.e(TAG, "Could not find" + jsonSource);
                }
            }
        }
    }

    public void setScale(double d) {
        this.scale = d;
    }

    public void showSplashLogo() {
        String jsonSource = "asset://libs/SplashScreen/logo.svg";
        setLogoDrawable(new LogoDrawable(jsonSource));
    }

    public void showLoadingLogo() {
        String jsonSource = "asset://libs/SplashScreen/loading.svg";
        setLogoDrawable(new LogoDrawable(jsonSource));
    }

    public void loadLogo(String jsonSource) {
        setLogoDrawable(new LogoDrawable(jsonSource));
    }

    /**
     * The old drawable's callback and listener are cleared first so it cannot invalidate this view
     * or send events after replacement. Runnables are posted with the drawable as token, so
     * unscheduleDrawable removes only that drawable's work.
     */
    public void setLogoDrawable(LogoDrawable newDrawable) {
        if (logo != null) {
            logo.setCallback(null);
            logo.listener = null;
        }
        logo = newDrawable;

        drawableCallback = new Drawable.Callback()
        {
            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                handler.removeCallbacks(what, who);
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                handler.postAtTime(what, who, when);
            }

            @Override
            public void invalidateDrawable(Drawable drawable) {
                postInvalidate();
            }
        };

        logo.setCallback(drawableCallback);
        logo.listener = this;
        logo.start();

        started = false;
        updateLogoBounds();
        invalidate();
    }

    /**
     * Example with a 1000x800 view, 5px padding and scale 0.7: a 400x200 logo (aspect 2.0) gets
     * 700x350 at (150,225); a 100x400 logo (aspect 0.25) would be 2800 tall, so height becomes 790
     * and width round(197.5)=198 at (401,5). Before layout the size is zero, giving empty bounds
     * until onSizeChanged.
     */
    public void updateLogoBounds() {
        if (logo != null) {
            double aspect = logo.getIntrinsicWidth() / (double) logo.getIntrinsicHeight();

            int width = (int)(getWidth() * scale);
            int height = (int) Math.round(width / aspect);

            int padding = getPaddingTop() + getPaddingBottom();
            if (height > getHeight() - padding)
            {
                height = getHeight() - padding;
                width = (int)Math.round(height * aspect);
            }

            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            logo.setBounds(left, top, left + width, top + height);
            invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateLogoBounds();
        if (logo != null) {
            logo.start();
        }
    }

    @Override
    public void onLogoStarted(LogoDrawable logoDrawable) {
        if (listener != null) {
            listener.onLogoStart(this);
        }
    }

    /**
     * The listener receives a view that is already detached.
     */
    @Override
    public void onLogoFinished(LogoDrawable logoDrawable) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }

        if (listener != null) {
            listener.onLogoEnd(this);
        }
    }

    /**
     * Acts only when this view is not the last child; the reorder is posted so it runs after the
     * current draw pass, since onDraw calls this every frame.
     */
    public void bringLogoToFront() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null && parent.getChildAt(parent.getChildCount() - 1) != this) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bringToFront();
                    invalidate();
                }
            });
        }
    }

    void notifyAnimationDone() {
        if (listener != null) {
            listener.onLogoReady(this);
        }
    }

    /**
     * Requires a background; draws nothing until a logo is set. The background alpha follows the logo's fade alpha while
     * fading, otherwise it is fully opaque.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (logo == null) {
            return;
        }
        if (!started) {
            logo.start();
            started = true;
        }

        if (logo.isFading()) {
            int opacity = logo.getFadeAlpha();
            getBackground().setAlpha(opacity);
        } else {
            getBackground().setAlpha(255);
        }
        getBackground().draw(canvas);

        logo.draw(canvas);

        // Readiness is delivered 100 ms after the first frame whose reveal is done.
        if (logo.isRevealDone() && !doneNotified) {
            doneNotified = true;

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyAnimationDone();
                }}, 100);
        }

        bringLogoToFront();
    }

    /**
     * While the logo fades, onDraw ties the background alpha to the fade.
     */
    public void fadeOut() {
        Log.d(TAG, "done initing");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "FADING OUT");
                IOLogoView.this.bringToFront();
                logo.fadeOut();
            }
        }, 100);
    }

    public interface OnLogoEventListener
    {
        void onLogoReady(IOLogoView logoView);
        void onLogoStart(IOLogoView logoView);
        void onLogoEnd(IOLogoView logoView);
    }
}
