/*
 * Holds the width, height and aspect that set stores before asking for a redraw; setSize and
 * setAspect each pass the stored value they leave alone back through set, so it is kept.
 */
package com.selverel.libs.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws nothing; gives a layer its intrinsic size: the width, and the height from the aspect
 * (width / height) when one is set.
 */
public class AspectSizer extends Drawable {
    int width, height;
    double aspect;

    public void set(int width, int height, double aspect) {
        this.width = width;
        this.height = height;
        this.aspect = aspect;
        invalidateSelf();
    }

    public void setSize(int width, int height) {
        set(width, height, aspect);
    }

    public void setAspect(double aspect) {
        set(width, height, aspect);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        // With width 300 and aspect 1.5 this gives 200; an aspect of 0 or below, the default,
        // falls back to the stored height.
        return aspect > 0 ? (int) Math.round(width / aspect) : height;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
