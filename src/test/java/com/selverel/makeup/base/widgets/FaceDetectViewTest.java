package com.selverel.makeup.base.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.selverel.libs.facedetector_vis.FacePoints2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectViewTest {
    @Test public void withNoFaceFoundThePointsAreSeededInTheMiddleThird() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FaceDetectView view = new FaceDetectView(activity, null);
        activity.setContentView(view);
        final List<String> heard = new ArrayList<>();
        view.setCallback(new FaceDetectView.Callback() {
            @Override public void onDetectionStarted(FaceDetectView v) { heard.add("started"); }
            @Override public void onDetectionFinished(FaceDetectView v) { heard.add("finished"); }
        });
        FacePoints2 face = new FacePoints2();
        view.detectFaces(Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888), face);

        assertEquals("[started, finished]", heard.toString());
        Rect box = new Rect(300, 200, 600, 400);
        for (int i = 0; i < 8; i++)   // the eye corners
            assertTrue("point " + i + " " + face.getPoint(i), box.contains((int) face.getPoint(i).x, (int) face.getPoint(i).y));
        for (int i = 14; i < 21; i++) // the outer lip
            assertTrue("point " + i + " " + face.getPoint(i), box.contains((int) face.getPoint(i).x, (int) face.getPoint(i).y));
        // left eye left of the right eye, the mouth below both
        assertTrue(face.getEyeCenter(true).x < face.getEyeCenter(false).x);
        assertTrue(face.getPoint(16).y > face.getEyeCenter(true).y);
        assertFalse(face.isValid()); // the mouth starts closed
    }
}
