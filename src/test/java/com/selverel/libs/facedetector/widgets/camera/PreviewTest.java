package com.selverel.libs.facedetector.widgets.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.hardware.Camera;

import com.selverel.libs.facedetector.widgets.camera.strategy.HighestResStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    byte[] seen;
    int seenWidth, seenHeight;

    @Test public void pickedSizeReachesTheCameraAndItsFramesTheCapture() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        camera.setParameters(parameters);
        camera.release();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Preview preview = new Preview(activity, 0, 480, 640, new HighestResStrategy());
        // the camera is mounted sideways: the size is picked upright and handed to the camera turned back
        Camera.Size largest = null;
        for (Camera.Size size : preview.camera().getParameters().getSupportedPreviewSizes()) {
            if (largest == null || size.width * size.height > largest.width * largest.height) largest = size;
        }
        Camera.Size set = preview.camera().getParameters().getPreviewSize();
        assertEquals(1280, largest.width);
        assertEquals(largest.width, set.width);
        assertEquals(largest.height, set.height);
        assertEquals(largest.height, preview.optimalSize().width);

        preview.setFrameCaptureCallback(new FrameCapture() {
            public void onFrameCapture(byte[] data, int width, int height) {
                seen = data; seenWidth = width; seenHeight = height;
            }
        });
        preview.startPreview();
        byte[] frame = new byte[set.width * set.height * 3 / 2];
        shadowOf(preview.camera()).invokePreviewCallback(frame);
        assertSame(frame, seen);
        assertEquals(set.width, seenWidth);
        assertEquals(set.height, seenHeight);
    }
}
