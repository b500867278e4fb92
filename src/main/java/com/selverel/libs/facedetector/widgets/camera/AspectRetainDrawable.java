/*
 * Wraps another Drawable and gives it bounds that keep its intrinsic width-to-height ratio,
 * centered in this drawable's bounds and either fitting inside them or, in fill mode, covering
 * them. The ratio is taken once at construction. Drawing, alpha, color filter, opacity and
 * intrinsic size are all passed through to the wrapped drawable.
 */
package com.selverel.libs.facedetector.widgets.camera;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.selverel.libs.drawable.DrawableCallback;

public class AspectRetainDrawable extends Drawable
{
    private Drawable mDrawable;

    private Rect mRect = new Rect();

    private boolean mFill = false;

    private double mAspect;

    /**
     * Kept in a field because Drawable.setCallback holds its callback only through a weak
     * reference.
     */
    Drawable.Callback mCallback;

    public AspectRetainDrawable(Drawable d)
    {
        mDrawable = d;

        // A drawable with no intrinsic size reports -1 for both, which gives a ratio of 1.
        mAspect = (double)mDrawable.getIntrinsicWidth() / mDrawable.getIntrinsicHeight();

        mCallback = new DrawableCallback(this);

        mDrawable.setCallback(mCallback);
    }

    public void fillBounds(boolean fillBounds)
    {
        if (mFill != fillBounds)
        {
            mFill = fillBounds;

            // Re-fits against the current bounds, so the mode change takes effect without new
            // bounds being set.
            onBoundsChange(getBounds());
        }
    }



    @Override
    public void onBoundsChange(Rect bounds)
    {
        int boundsWidth = bounds.width();

        int ww = boundsWidth;
        int wh = (int)Math.round(ww / mAspect);

        int boundsHeight = bounds.height();
        if (mFill ? wh < boundsHeight : wh > boundsHeight)
        {
            wh = boundsHeight;
            ww = (int)Math.round(boundsHeight * mAspect);
        }

        int l = (bounds.left + bounds.right - ww) / 2;
        int t = (bounds.top + bounds.bottom - wh) / 2;
        int r = l + ww;
        int b = t + wh;

        mRect.set(l, t, r, b);

        mDrawable.setBounds(mRect);
    }

    @Override
    public void draw(Canvas canvas)
    {
        mDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha)
    {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        mDrawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity()
    {
        return mDrawable.getOpacity();
    }

    @Override
    public int getIntrinsicWidth()
    {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight()
    {
        return mDrawable.getIntrinsicHeight();
    }


}
