package com.selverel.libs.facedetector.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Renders rectangles over canvas.
 */

public class RectsDrawable extends Drawable {
    static final String TAG = PointsDrawable.class.getSimpleName();

    Paint paint = new Paint();

    float[] mRects;

    /**
     * Full canvas size.
     */
    int mContentWidth;
    int mContentHeight;

    /**
     * Create rectangles renderer.
     */
    public RectsDrawable() {
        paint.setAntiAlias(true);
        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Set full canvas size.
     */
    public void setContentSize(int width, int height) {
        mContentWidth = width;
        mContentHeight = height;
    }

    /**
     * Set rectangles.
     * @param data is array where each rectangle is defined by 2 points (left-top and right-bottom).
     */
    public void setRects(float[] data) {
        if (data == null) {
            mRects = null;
        } else {
            // The array is copied, so later edits to the caller's array have no effect until
            // setRects is called again.
            mRects = data.clone();
        }
    }

    /**
     * Set rectangles color.
     * @param color is an int color.
     */
    public void setColor(int color) {
        // A single paint is used, so this color applies to every rectangle.
        paint.setColor(color);
    }

    @Override
    public int getIntrinsicWidth() {
        return mContentWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mContentHeight;
    }

    /**
     * Draw all rectangles.
     */
    @Override
    public void draw(Canvas canvas) {
        Log.d(TAG, "DRAW bounds "+ getBounds().left +" "+ getBounds().top +" "+ getBounds().right +" "+ getBounds().bottom);

        if (mRects != null) {
            // The length is rounded down to a multiple of 4, so leftover values are ignored. For
            // example, 10 values draw two rectangles.
            int rectsCount = 4 * (mRects.length / 4);
            for (int i = 0; i<rectsCount; i+=4) {
                // Every four values are read as left, top, right, bottom.
                canvas.drawRect(mRects[i],mRects[i+1],mRects[i+2],mRects[i+3], paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
