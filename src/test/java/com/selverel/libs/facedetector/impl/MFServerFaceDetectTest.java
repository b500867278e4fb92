package com.selverel.libs.facedetector.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.math.Bounds;
import com.selverel.math.FacePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MFServerFaceDetectTest {
    static void assertPoint(float x, float y, FacePoint p) {
        assertEquals(x, p.x, 1e-3f);
        assertEquals(y, p.y, 1e-3f);
    }

    @Test public void detectorValuesFillTheTwentyFiveSlots() {
        int[] detected = {
            100, 100, 300, 350,                                  // face box
            130, 180, 150, 172, 170, 180, 150, 188,              // first eye
            230, 180, 250, 172, 270, 180, 250, 188,              // second eye
            200, 290, 170, 295, 150, 300, 230, 295, 250, 300, 200, 320, // outer lip
            180, 305, 200, 302, 220, 305, 200, 310 };           // inner lip
        // The bitmap is narrower than the second eye reaches, so that eye is clamped.
        FacePoints2 face = MFServerFaceDetect.getFacePoints(detected, 260, 400);

        assertEquals(new Rect(100, 100, 300, 350), face.getBounds());
        assertPoint(130, 180, face.getPoint(0));
        assertPoint(250, 188, face.getPoint(7));
        assertPoint(260, 180, face.getPoint(6));
        // Brows are placed above the eyes.
        assertTrue(face.getPoint(9).y < 172 && face.getPoint(12).y < 172);
        // The outer lip is stretched 5% away from its first point, and its last two points are
        // pushed apart by an eighth of its width (100 / 8).
        assertPoint(200, 290, face.getPoint(14));
        assertPoint(170, 295.25f, face.getPoint(15));
        assertPoint(200, 321.5f + 12.5f, face.getPoint(19));
        assertPoint(200, 321.5f - 12.5f, face.getPoint(20));
        assertPoint(180, 305, face.getPoint(21));
        assertPoint(200, 310, face.getPoint(24));
        assertPoint(150, 180, face.getEyeCenter(true));
        assertEquals(10, face.getEyeSize(true));
        assertFalse(face.isValid());
    }

    @Test public void tooFewValuesGiveNoFace() {
        assertEquals(null, MFServerFaceDetect.getFacePoints(new int[31], 640, 480));
    }

    @Test public void offlinePointsSitInsideTheFaceBox() {
        FacePoints2 face = MFServerFaceDetect.detectFacePointsOffline(new Bounds(100, 100, 200, 240));

        assertEquals(new Rect(100, 100, 300, 340), face.getBounds());
        // Eye corners 40% down the box, each eye in its half; the mouth low in the box.
        assertPoint(120, 196, face.getPoint(0));
        assertPoint(175, 196, face.getPoint(2));
        assertPoint(225, 196, face.getPoint(4));
        assertPoint(280, 196, face.getPoint(6));
        assertPoint(160, 313, face.getPoint(14));
        assertPoint(240, 313, face.getPoint(18));
        for (FacePoint p : face.copyPoints())
            assertTrue(p.toString(), new Bounds(100, 100, 200, 240).contains(p));
    }
}
