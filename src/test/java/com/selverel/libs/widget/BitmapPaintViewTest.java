/*
 * Draws on BitmapPaintView with synthetic single-pointer touches and reads pixels back from its
 * bitmap, covering a plain stroke, erasing and a filled stroke. Native graphics mode is set so
 * that drawing really changes the pixels getPixel returns.
 */
package com.selverel.libs.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapPaintViewTest {
    /**
     * Builds a one-pointer event at x, y with equal down and event times, feeds it straight to
     * onTouchEvent, and recycles it afterwards.
     */
    static void touch(BitmapPaintView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    @Test public void strokePaintsTheBitmapAndEraseClearsIt() {
        BitmapPaintView view = new BitmapPaintView(RuntimeEnvironment.getApplication());
        // The view must have a bitmap before any stroke is drawn into it.
        view.allocateBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
        view.setColor(Color.RED);
        view.setWidth(10);
        touch(view, MotionEvent.ACTION_DOWN, 10, 50);
        touch(view, MotionEvent.ACTION_MOVE, 90, 50);
        touch(view, MotionEvent.ACTION_UP, 90, 50);
        // A 10-wide line along y = 50 from x 10 to 90 covers (50, 50), while the point 20 px above
        // it stays at 0.
        assertEquals(Color.RED, view.getBitmap().getPixel(50, 50));
        assertEquals(0, view.getBitmap().getPixel(50, 30));

        // erasing writes the brush pixel as it is, alpha included
        view.setEraseMode(true);
        view.setColor(Color.TRANSPARENT);
        touch(view, MotionEvent.ACTION_DOWN, 40, 50);
        touch(view, MotionEvent.ACTION_UP, 60, 50);
        // Erasing from x 40 to 60 clears (50, 50) to 0. The point (80, 50) lies more than half the
        // 10 px width past the end of that span, so it keeps its red.
        assertEquals(0, view.getBitmap().getPixel(50, 50));
        assertEquals(Color.RED, view.getBitmap().getPixel(80, 50));
    }

    @Test public void filledStrokeFillsItsOutline() {
        BitmapPaintView view = new BitmapPaintView(RuntimeEnvironment.getApplication());
        view.allocateBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
        view.setColor(Color.BLUE);
        view.setWidth(2);
        // With fill on, the path from (10, 10) right to (90, 10), down to (90, 90) and over to
        // (10, 90) is filled. The centre (50, 50), far from the 2-wide outline, therefore turns
        // blue.
        view.setFillEnabled(true);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 90, 10);
        touch(view, MotionEvent.ACTION_MOVE, 90, 90);
        touch(view, MotionEvent.ACTION_UP, 10, 90);
        assertEquals(Color.BLUE, view.getBitmap().getPixel(50, 50));
    }
}
