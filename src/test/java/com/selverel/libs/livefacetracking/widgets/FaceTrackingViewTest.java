/*
 * Exercises the tracking view end to end with the real tracker and native graphics, along two
 * paths: a static session on a drawn picture, and a live session fed a synthetic frame through the
 * shadow camera's preview callback. In both, the test stands in for the GL thread by calling draws
 * until the shared points listener records a result. The static test then hands that result to
 * FaceFeatures and checks the skin colour it stores and the cheek and eye boxes MaskGenerator
 * returns. The live test checks that the frame is turned upright. Reflection reaches the view's
 * private renderer and camera.
 */
package com.selverel.libs.livefacetracking.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import com.selverel.libs.facedetector.gpuimage.MFGPUImageRenderer;
import com.selverel.libs.livefacetracking.container.FaceTrackingResult;
import com.selverel.libs.livefacetracking.facetracker.mfe.MFEFaceTracker;
import com.selverel.libs.livefacetracking.utils.FaceTrackingFacePointsUtil;
import com.selverel.mfaam.FaceFeatures;
import com.selverel.mfaam.effects.LowPassFilter;
import com.selverel.mfaam.effects.MaskGenerator;
import com.selverel.mfaam.effects.MaskGeneratorOpenCV;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTrackingViewTest {
    /**
     * A one-element array lets the anonymous listener store the latest result; it stays null until
     * the first one arrives.
     */
    final FaceTrackingResult[] seen = new FaceTrackingResult[1];
    final FacePointsUpdateListener listener = new FacePointsUpdateListener() {
        public void onPointsUpdate(FaceTrackingResult result, ResultType type) {
            seen[0] = result;
        }
    };

    /** What the GL thread does on each draw, until the points listener has a result. */
    FaceTrackingResult drawUntilResult(FaceTrackingView view) throws InterruptedException {
        // Up to 500 draws with 10 ms pauses, about 5 seconds, stopping at the first result so that
        // background tracking has time to report.
        for (int i = 0; i < 500 && seen[0] == null; i++) {
            view.drawFrame();
            Thread.sleep(10);
        }
        assertNotNull(seen[0]);
        return seen[0];
    }

    @Test public void staticSessionOnAFaceGivesPointsThatFaceFeaturesBuildsMasksFrom() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FaceTrackingView view = new FaceTrackingView(activity);
        view.setFaceTracker(new MFEFaceTracker(activity));
        view.setPointsListener(listener);
        FaceFeatures features = new FaceFeatures(view);
        final float[][] skin = new float[1][];
        features.setFaceFeatureDelegate(new FaceFeatures.FaceFeatureDelegate() {
            public void storeSkinToneData(float[] skinRGB) { skin[0] = skinRGB.clone(); }
        });
        // LPF is static, so the filter set here stays in place for any later test in the same
        // process.
        MaskGeneratorOpenCV.LPF = new LowPassFilter(.15f, 3, 10);
        // a skin-coloured face on a dark background
        Bitmap photo = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        // A dark bluish background makes the skin oval, spanning x 40 to 200 and y 60 to 280, the
        // only skin-coloured area; its vertical midline is x = 120.
        photo.eraseColor(Color.rgb(40, 40, 60));
        Paint skinPaint = new Paint();
        skinPaint.setColor(Color.rgb(210, 160, 130));
        new Canvas(photo).drawOval(40, 60, 200, 280, skinPaint);

        assertTrue(view.startStaticSession(photo));
        FaceTrackingResult result = drawUntilResult(view);
        assertTrue(result.isFaceTrackResultValid());
        assertTrue(FaceTrackingFacePointsUtil.pointsInFrame(result.facePoints, 240, 320));
        features.updatePoints(result);

        // the cheek colour is read from inside the face, the boxes lie on it
        assertNotNull(skin[0]);
        // Each channel must land within 3 of the painted skin colour (210, 160, 130).
        assertEquals(210, skin[0][0], 3);
        assertEquals(160, skin[0][1], 3);
        assertEquals(130, skin[0][2], 3);
        // left boxes on the left half, eyes above cheeks, all inside the frame
        float[] leftCheek = MaskGenerator.getCheekBox(true), rightCheek = MaskGenerator.getCheekBox(false);
        float[] leftEye = MaskGenerator.getEyeBox(true), rightEye = MaskGenerator.getEyeBox(false);
        // Axis 0 is x: the left boxes must average left of the oval's midline (40 + 200) / 2 = 120
        // and the right boxes right of it.
        assertTrue(mean(leftCheek, 0) < 120 && mean(rightCheek, 0) > 120 && mean(leftEye, 0) < 120 && mean(rightEye, 0) > 120);
        // Image y grows downward, so an eye above its cheek has the smaller mean y.
        assertTrue(mean(leftEye, 1) < mean(leftCheek, 1) && mean(rightEye, 1) < mean(rightCheek, 1));
        for (float[] box : new float[][] { leftCheek, rightCheek, leftEye, rightEye }) {
            // Each box holds four corners as x, y pairs, so even indices are x and must fall
            // inside 240, odd ones are y and must fall inside 320.
            for (int i = 0; i < 8; i += 2) {
                assertTrue(Arrays.toString(box), box[i] > 0 && box[i] < 240 && box[i + 1] > 0 && box[i + 1] < 320);
            }
        }
        view.close();
    }

    /**
     * Averages one coordinate over the four corners of an 8-float box: axis 0 reads indices 0, 2,
     * 4, 6 (x) and axis 1 reads 1, 3, 5, 7 (y).
     */
    static float mean(float[] box, int axis) {
        return (box[axis] + box[axis + 2] + box[axis + 4] + box[axis + 6]) / 4;
    }

    /**
     * getDeclaredField only looks at the runtime class itself, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** An NV21 frame with a bright face-like oval on a dark background (a uniform frame has no face). */
    public static byte[] faceFrame(int width, int height) {
        // Filling with 128 leaves the chroma bytes neutral; the loops then overwrite every luma
        // byte.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // dx and dy are scaled so the oval has half-width width/4 and half-height
                // height/3. For a 640 by 480 frame, luma 200 covers x 160 to 480 and y 80 to 400,
                // and everything else gets 40.
                float dx = (x - width / 2f) / (width / 4f), dy = (y - height / 2f) / (height / 3f);
                nv21[y * width + x] = (byte) (dx * dx + dy * dy < 1 ? 200 : 40);
            }
        }
        return nv21;
    }

    @Test public void previewFrameOfTheShadowCameraReachesTheTracker() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // A front camera at orientation 270 is registered before the activity and view are built.
        ShadowCamera.addCameraInfo(0, front);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants the camera permission on the shadow application before the live session opens the
        // camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FaceTrackingView view = new FaceTrackingView(activity);
        view.setFaceTracker(new MFEFaceTracker(activity));
        view.setPointsListener(listener);

        assertTrue(view.startLiveSession(true));
        MFGPUImageRenderer renderer = (MFGPUImageRenderer) field(view, "mRenderer");
        renderer.onDrawFrame(null); // the GL thread hands the camera its preview texture and callback
        // The view's mCamera field holds an object whose own mCamera field is the platform Camera
        // the shadow works with.
        Camera camera = (Camera) field(field(view, "mCamera"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the camera's current preview size, so its buffer length matches
        // what that size implies.
        shadowOf(camera).invokePreviewCallback(faceFrame(size.width, size.height));

        FaceTrackingResult result = drawUntilResult(view);
        assertTrue(result.isFaceTrackResultValid());
        // turned upright: the frame is as wide as the camera's is high
        assertEquals(size.height, result.frame.width);
        assertEquals(size.width, result.frame.height);
        view.close();
    }
}
