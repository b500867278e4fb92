package com.selverel.libs.facedetector.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders points in given colors over canvas.
 */

public class PointsDrawable extends Drawable {
    static final String TAG = PointsDrawable.class.getSimpleName();

    Paint paint = new Paint();

    /**
     * A set of points sharing one style.
     */
    public static class Points {

        /**
         * Points color.
         * Default: green.
         */
        private int color = Color.GREEN;

        /**
         * Points coordinates: x,y pairs in float format.
         * Order: x,y,x,y,x,y...  etc, for example: x1,y1,x2,y2
         */
        private float[] data = null;

        /**
         * Set points color.
         * @param color - new point color
         */
        public void setColor(int color) {
            this.color = color;
        }

        /**
         * Return current points color.
         */
        public int getColor() {
            return color;
        }

        /**
         * A null array and a zero-length array both count as empty, and draw skips both.
         */
        public boolean isEmpty() {
            return data == null || data.length == 0;
        }

        /**
         * Set points coordinates.
         * @param data - points coordinates
         */
        public void setData(float[] data) {
            // The array is kept as given. Its length must be even, because draw reads data[i+1]
            // for every even i.
            this.data = data;
        }

        /**
         * Return current points coordinates.
         */
        public float[] getData() {
            return data;
        }
    }

    /**
     * List of points (styles). Default: empty list without a single point.
     */
    List<Points> mPoints;

    /**
     * Full canvas size.
     */
    int mContentWidth;
    int mContentHeight;

    /**
     * Create points renderer.
     */
    public PointsDrawable() {
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        // A drawn point takes the stroke width, so each point is a round dot 10 pixels across.
        paint.setStrokeWidth(10.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        mPoints = new ArrayList<Points>();
    }

    /**
     * Set full canvas size.
     */
    public void setContentSize(int width, int height) {
        mContentWidth = width;
        mContentHeight = height;
    }

    /**
     * Set points parameters. It resets previously set points!
     * @param points is list of points
     */
    public void setPoints(List<Points> points) {
        // The caller's list itself is kept, so addPoints and clearPoints later change that list.
        // With null, draw renders nothing.
        mPoints = points;
    }

    /**
     * Add point.
     * @param points is point and its style
     */
    public void addPoints(Points points) {
        mPoints.add(points);
    }

    /**
     * Add points with the default style.
     * @param data is array consists of pairs (x,y)
     */
    public void setPoints(float[] data) {
        // Despite the name, this appends a green set to the existing ones and does not replace
        // them.
        Points points = new Points();
        points.setData(data);
        addPoints(points);
    }

    /**
     * Reset all points.
     */
    public void clearPoints() {
        mPoints.clear();
    }

    @Override
    public int getIntrinsicWidth() {
        // Zero until setContentSize is called.
        return mContentWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mContentHeight;
    }

    /**
     * Draw all points.
     */
    @Override
    public void draw(Canvas canvas) {
        Log.d(TAG, "DRAW bounds "+ getBounds().left +" "+ getBounds().top +" "+ getBounds().right +" "+ getBounds().bottom);

        if (mPoints != null) {
            int iPoint;
            for (iPoint=0; iPoint<mPoints.size(); iPoint++) {
                Points points = mPoints.get(iPoint);
                if (!points.isEmpty()) {
                    // The shared paint is recolored for each set, so after drawing it holds the
                    // last set's color.
                    paint.setColor(points.getColor());
                    float[] data = points.getData();
                    // Each x,y pair becomes one point, for example {10,20,30,40} draws at (10,20)
                    // and (30,40).
                    for (int i=0; i<data.length; i+=2) {
                        canvas.drawPoint(data[i], data[i+1], paint);
                    }
                }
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
