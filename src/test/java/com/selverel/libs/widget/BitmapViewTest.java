/*
 * Tests BitmapView's fit, pinch zoom, pan limits and reset by driving it with Touches and reading
 * scale and translation off getTransform. It also checks that a SyncedBitmapView partner copies
 * the zoom. photoIn400x400 builds either class by reflection, lays it out at 400x400 and gives it
 * a 200x100 bitmap, so both tests start from the same fitted state.
 */
package com.selverel.libs.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapViewTest {
    /**
     * Pulls the three entries the tests check from the 3x3 matrix: x scale, x translation and y
     * translation.
     */
    static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return new float[] { v[Matrix.MSCALE_X], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y] };
    }

    /**
     * Scale is compared within 1e-3 and the translations within 1e-2 pixels.
     */
    static void assertTransform(float scale, float x, float y, BitmapView view) {
        float[] v = values(view.getTransform());
        assertEquals("scale", scale, v[0], 1e-3);
        assertEquals("x", x, v[1], 1e-2);
        assertEquals("y", y, v[2], 1e-2);
    }

    /**
     * Requires the class to have a public constructor that takes only a Context.
     */
    BitmapView photoIn400x400(Class<? extends BitmapView> type) throws Exception {
        BitmapView view = type.getConstructor(android.content.Context.class).newInstance(RuntimeEnvironment.getApplication());
        Touches.layout(view, 400, 400);
        view.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        return view;
    }

    @Test public void photoIsFittedThenPinchedAndPannedWithinItsLimits() throws Exception {
        BitmapView view = photoIn400x400(BitmapView.class);
        // fitted: 200x100 at scale 2 fills the width and is centred vertically
        assertTransform(2, 0, 100, view);

        Touches t = new Touches();
        t.send(view, MotionEvent.ACTION_DOWN, 150, 200);
        // The second finger lands 100 px to the right of the first. The move below spreads the
        // fingers to 200 px apart about the same midpoint, x = 200. Image point (100, 50), shown
        // at (200, 200), stays there at scale 4.
        t.send(view, Touches.second(MotionEvent.ACTION_POINTER_DOWN), 150, 200, 250, 200);
        t.send(view, MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
        // the fingers spread twice as far about x = 200: scale 4, the content under them stays
        assertTransform(4, -200, 0, view);
        t.send(view, Touches.second(MotionEvent.ACTION_POINTER_UP), 100, 200, 300, 200);

        // one finger pans on; a pan past the edge stops at the content's edge
        t.send(view, MotionEvent.ACTION_MOVE, 100, 200);
        t.send(view, MotionEvent.ACTION_MOVE, 150, 230);
        assertTransform(4, -150, 0, view);
        // A move to x 500 would put the left edge at -150 + 350 = +200, so x stops at 0.
        t.send(view, MotionEvent.ACTION_MOVE, 500, 230);
        assertTransform(4, 0, 0, view);
        t.send(view, MotionEvent.ACTION_UP, 500, 230);

        // spreading far beyond the limit stops at maxDegree (4) times the fit scale
        t.send(view, MotionEvent.ACTION_DOWN, 190, 200);
        t.send(view, Touches.second(MotionEvent.ACTION_POINTER_DOWN), 190, 200, 210, 200);
        // Fingers 20 px apart spread to 400 px apart, a factor of 20, but the scale stops at 8.
        t.send(view, MotionEvent.ACTION_MOVE, 0, 200, 400, 200);
        assertEquals(8, values(view.getTransform())[0], 1e-3);

        // resetZoom returns to the fitted transform from the start of the test.
        view.resetZoom();
        assertTransform(2, 0, 100, view);
    }

    @Test public void syncedPartnerFollowsTheUsersZoom() throws Exception {
        SyncedBitmapView a = (SyncedBitmapView) photoIn400x400(SyncedBitmapView.class);
        SyncedBitmapView b = (SyncedBitmapView) photoIn400x400(SyncedBitmapView.class);
        // Only a is given a partner; the pinch is sent to a alone.
        a.setPartner(b);
        Touches t = new Touches();
        t.send(a, MotionEvent.ACTION_DOWN, 150, 200);
        t.send(a, Touches.second(MotionEvent.ACTION_POINTER_DOWN), 150, 200, 250, 200);
        t.send(a, MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
        // b was never touched, yet it ends with the same scale 4 and offsets that a reached in the
        // first test.
        assertTransform(4, -200, 0, b);
    }
}
