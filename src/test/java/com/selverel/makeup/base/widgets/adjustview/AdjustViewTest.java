/*
 * Walks AdjustView through its whole face-point flow inside a real activity: left eye, right eye,
 * iris, outer lip, the open-mouth question, inner lip, then done. A dot is dragged with touches
 * mapped from image to view coordinates. The test checks that the face's point moves by the
 * finger's travel divided by the zoom, and that the listener is called once at the end. Looper
 * idling lets the animated zooms and the popup finish before each check.
 */
package com.selverel.makeup.base.widgets.adjustview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.lakme.makeuppro.R;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.widget.Touches;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.math.FacePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdjustViewTest {
    /**
     * Points are stored by their position in the array, so row order sets each point's index. Eye
     * centres are (70, 80) and (130, 80), with radius 5.
     */
    static FacePoints2 face() {
        FacePoints2 face = new FacePoints2();
        float[][] xy = {
                {60, 80}, {70, 75}, {80, 80}, {70, 85},        // left eye
                {120, 80}, {130, 75}, {140, 80}, {130, 85},    // right eye
                {55, 65}, {70, 60}, {85, 65},                  // left brow
                {115, 65}, {130, 60}, {145, 65},               // right brow
                {80, 140}, {90, 135}, {100, 133}, {110, 135}, {120, 140}, {110, 150}, {90, 150}, // outer lip
                {90, 140}, {100, 139}, {110, 140}, {100, 142}}; // inner lip
        for (int i = 0; i < xy.length; i++) face.setPoint(new FacePoint(xy[i][0], xy[i][1]), i);
        face.setEye(70, 80, 5, true);
        face.setEye(130, 80, 5, false);
        return face;
    }

    /**
     * Turns an image point into view coordinates with the dot view's current matrix. It then drags
     * from there by dx, dy view pixels in two moves and lifts the finger.
     */
    public static void drag(DotView dots, FacePoint from, float dx, float dy) {
        Matrix m = new Matrix();
        // The test uses the filled matrix as the image-to-view mapping, so mapPoints gives where
        // the point appears on screen.
        dots.applyMatrix(m);
        float[] p = {from.x, from.y};
        m.mapPoints(p);
        Touches t = new Touches();
        t.send(dots, MotionEvent.ACTION_DOWN, p[0], p[1]);
        t.send(dots, MotionEvent.ACTION_MOVE, p[0] + dx / 2, p[1] + dy / 2);
        t.send(dots, MotionEvent.ACTION_MOVE, p[0] + dx, p[1] + dy);
        t.send(dots, MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy);
    }

    @Test public void stepsThroughEyesIrisAndLipsAndHandsBackTheMovedPoints() {
        // setup drives the activity through its start-up, so the view can be attached and shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdjustView adjust = new AdjustView(activity);
        activity.setContentView(adjust);
        Touches.layout(adjust, 400, 400);
        final List<AdjustView> done = new ArrayList<>();
        adjust.setListener(new AdjustView.Listener() {
            @Override public void onAdjustDone(AdjustView view) { done.add(view); }
        });
        FacePoints2 face = face();
        adjust.setImage(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), face);
        // Advances the main looper by one second, letting the animated zoom to the left eye
        // complete before the checks.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the zoom to the left eye
        assertEquals(View.VISIBLE, adjust.getVisibility());
        android.widget.TextView label = (android.widget.TextView) adjust.findViewById(R.id.adjust_tv_label);
        assertEquals(activity.getString(R.string.adjust_left_eye), label.getText().toString());

        DotView dots = (DotView) adjust.findViewById(R.id.adjust_dv_dots);
        // The scale after the zoom; the drag's view pixels are divided by it to get image pixels.
        float zoomed = dots.getZoomScale();
        // Point 2 is the left eye's corner at (80, 80).
        drag(dots, face.getPoint(2), 20, 12);
        View next = adjust.findViewById(R.id.adjust_btn_next);
        next.performClick();           // right eye
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.adjust_right_eye), label.getText().toString());
        // the left eye's corner moved by the finger's way in image pixels, not yet the face's
        FacePoint moved = face.getPoint(2);
        // For example, at zoom 4 the 20, 12 drag moves the point by 5, 3, to (85, 83); the
        // tolerance is 1 image pixel.
        assertEquals(80 + 20 / zoomed, moved.x, 1);
        assertEquals(80 + 12 / zoomed, moved.y, 1);

        next.performClick();           // iris
        assertEquals(activity.getString(R.string.adjust_iris), label.getText().toString());
        next.performClick();           // outer lip
        assertEquals(activity.getString(R.string.adjust_outer_mouth), label.getText().toString());
        // After the outer lip, next shows a popup asking whether the mouth is open instead of
        // moving straight on.
        next.performClick();           // "is the mouth open?"
        View ask = adjust.findViewById(R.id.adjust_ask_mouth_popup);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, ask.getVisibility());
        // Answering yes leads to the inner-lip step.
        ask.findViewById(R.id.popup_alert_button_text_yes).performClick();
        assertEquals(activity.getString(R.string.adjust_inner_mouth), label.getText().toString());
        // The face is still valid after the edits.
        assertTrue(face.isValid());
        next.performClick();           // done
        // Done reports once to the listener, passing the view itself, and the view is no longer
        // visible.
        assertEquals(1, done.size());
        assertSame(adjust, done.get(0));
        assertFalse(adjust.getVisibility() == View.VISIBLE);
    }
}
