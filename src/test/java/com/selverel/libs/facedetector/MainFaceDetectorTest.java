/*
 * Runs the asynchronous face detector on a blank 300 by 400 bitmap, where no face can be found,
 * and checks what its delegate receives with and without a default result. The helper blocks until
 * the background work ends, then idles the main looper so that any callback the task posts there
 * runs before it checks that exactly one delivery happened.
 */
package com.selverel.libs.facedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;

import com.selverel.libs.facedetector_vis.FacePoints2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainFaceDetectorTest {
    FacePoints2 delivered;
    int calls;

    FacePoints2 detect(boolean alwaysGiveResult) throws Exception {
        Bitmap blank = Bitmap.createBitmap(300, 400, Bitmap.Config.RGB_565);
        MainFaceDetector task = new MainFaceDetector(blank, new MainFaceDetector.Delegate() {
            public void onFacePointsDetected(MainFaceDetector t, FacePoints2 feature) { delivered = feature; calls++; }
        }, alwaysGiveResult);
        task.execute();
        // get() blocks the test thread until the background computation has finished, so the
        // looper is only idled once there is a result to post.
        task.get();
        // Robolectric holds main-looper tasks until the looper is idled, so without this the
        // delegate would not yet have been called and the count would still be zero.
        shadowOf(Looper.getMainLooper()).idle();
        // JUnit builds a fresh instance for each test, so calls starts at zero every time.
        assertEquals(1, calls);
        return delivered;
    }

    @Test public void withoutAFaceTheDefaultBoxGivesPoints() throws Exception {
        // A centred 3:4 box 70% of the width: 210 x 280 at (45, 60).
        assertEquals(new Rect(45, 60, 255, 340), detect(true).getBounds());
    }

    @Test public void withoutAFaceAndNoDefaultTheDelegateGetsNull() throws Exception {
        assertNull(detect(false));
    }
}
