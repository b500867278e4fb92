package com.selverel.libs.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A state-aware colour drawable: it fills its bounds with normalColor, or pressedColor while
 * pressed, selected or checked, fading between them. Under that colour a progress bar shows
 * the displayed progress in primaryColor over a secondaryColor track.
 */
public class ProgressBase extends Drawable {
    /** Fraction of the way to the target colour or progress covered per frame. */
    static final double STEP = 0.25;

    public int normalColor = 0x00000000;
    public int pressedColor = 0x40000000;
    public int primaryColor = 0x00000000;
    public int secondaryColor = 0x00808080;

    protected double progress;
    double displayedProgress;
    boolean running;
    boolean dirty = true;
    boolean active;
    boolean shown;
    int currentColor;
    int alpha = 255;
    final Paint paint = new Paint();
    final Rect rect = new Rect();

    /** Each channel moved from c1 toward c2 by amount / 255. */
    public static int blendColor(int c1, int c2, int amount) {
        int a = Color.alpha(c1) + (Color.alpha(c2) - Color.alpha(c1)) * amount / 255;
        int r = Color.red(c1) + (Color.red(c2) - Color.red(c1)) * amount / 255;
        int g = Color.green(c1) + (Color.green(c2) - Color.green(c1)) * amount / 255;
        int b = Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * amount / 255;
        return Color.argb(a, r, g, b);
    }

    /** d drawn in a layer whose intrinsic size is the sizer's. */
    public static LayerDrawable createLayer(final AspectSizer sizer, Drawable d) {
        return new LayerDrawable(new Drawable[] { sizer, d }) {
            @Override
            public int getIntrinsicWidth() {
                return sizer.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return sizer.getIntrinsicHeight();
            }
        };
    }

    public static Drawable createDrawable(AspectSizer sizer, Drawable d) {
        return createLayer(sizer, d);
    }

    public int getCurrentColor() {
        return currentColor;
    }

    /** Moves the current colour one step toward the state's colour; redraws until it is there. */
    public void update() {
        int target = active ? pressedColor : normalColor;
        if (!shown) {
            // the first frame shows the state's colour without a fade
            currentColor = target;
            shown = true;
        }
        if (currentColor != target) {
            int next = blendColor(currentColor, target, (int) (255 * STEP));
            currentColor = next == currentColor ? target : next;
            dirty = true;
            invalidateSelf();
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Moves the displayed progress one step toward the progress; redraws until it is there. */
    protected void updateProgress() {
        double diff = progress - displayedProgress;
        if (Math.abs(diff) < 0.001) {
            displayedProgress = progress;
        } else {
            displayedProgress += diff * STEP;
            setRunning(true);
            invalidateSelf();
        }
    }

    public double getDisplayedProgress() {
        return displayedProgress;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean was = active;
        active = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed || s == android.R.attr.state_selected
                    || s == android.R.attr.state_checked) {
                active = true;
            }
        }
        if (was != active) {
            dirty = true;
            invalidateSelf();
        }
        return was != active;
    }

    @Override
    public void draw(Canvas canvas) {
        update();
        updateProgress();
        Rect b = getBounds();
        int split = b.left + (int) (b.width() * displayedProgress);
        fill(canvas, b.left, b.top, split, b.bottom, primaryColor);
        fill(canvas, split, b.top, b.right, b.bottom, secondaryColor);
        fill(canvas, b.left, b.top, b.right, b.bottom, currentColor);
        dirty = false;
    }

    void fill(Canvas canvas, int l, int t, int r, int bottom, int color) {
        if (Color.alpha(color) == 0 || r <= l) {
            return;
        }
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        rect.set(l, t, r, bottom);
        canvas.drawRect(rect, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
