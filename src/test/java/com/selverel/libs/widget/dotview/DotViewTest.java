package com.selverel.libs.widget.dotview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.selverel.libs.widget.Touches;
import com.selverel.math.FacePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DotViewTest {
    @Test public void oneFingerDragsTheNearestDotAndTwoFingersZoom() {
        DotView view = new DotView(RuntimeEnvironment.getApplication());
        Touches.layout(view, 400, 400);
        // an image of 200x100 is shown at scale 2, 100 px down
        view.setContentSize(200, 100);
        FacePoint[] face = { new FacePoint(0, 0), new FacePoint(50, 50), new FacePoint(100, 50),
                new FacePoint(150, 50), new FacePoint(100, 80) };
        view.addDotGroup(face, 1, 4, true);

        Touches t = new Touches();
        t.send(view, MotionEvent.ACTION_DOWN, 205, 205);   // image (102.5, 52.5): the dot at (100, 50)
        t.send(view, MotionEvent.ACTION_MOVE, 245, 225);
        t.send(view, MotionEvent.ACTION_UP, 245, 225);
        // the finger moved 40, 20 view pixels: 20, 10 image pixels; the view did not pan
        assertArrayEquals(new int[] { 50, 50, 120, 60, 150, 50, 100, 80 }, view.getDotGroup(0));
        assertEquals(2, view.getZoomScale(), 1e-4);

        // a drag that is cancelled puts the dot back
        t.send(view, MotionEvent.ACTION_DOWN, 300, 200);
        t.send(view, MotionEvent.ACTION_MOVE, 340, 240);
        view.cancelDrag();
        assertArrayEquals(new int[] { 50, 50, 120, 60, 150, 50, 100, 80 }, view.getDotGroup(0));
        t.send(view, MotionEvent.ACTION_UP, 340, 240);

        t.send(view, MotionEvent.ACTION_DOWN, 150, 200);
        t.send(view, Touches.second(MotionEvent.ACTION_POINTER_DOWN), 150, 200, 250, 200);
        t.send(view, MotionEvent.ACTION_MOVE, 125, 200, 275, 200);
        assertEquals(3, view.getZoomScale(), 1e-4);
        // the dots stay where they were in the image
        assertArrayEquals(new int[] { 50, 50, 120, 60, 150, 50, 100, 80 }, view.getDotGroup(0));
    }
}
