package com.selverel.libs.livefacetracking.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import com.selverel.libs.livefacetracking.camera.FaceTrackingCameraUtils.CameraOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FaceTrackingCameraTest {
    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test public void framesAreTurnedByMountAndDisplayAndMirroredForTheFrontCamera() {
        Context context = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        assertEquals(CameraOrientation.ROTATE270_FLIP, FaceTrackingCamera.GetCameraOrientation(context, true));
        assertEquals(CameraOrientation.ROTATE90_NOFLIP, FaceTrackingCamera.GetCameraOrientation(context, false));

        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        shadowOf(display).setRotation(Surface.ROTATION_90);
        // the front camera turns with the display, the back one against it
        assertEquals(CameraOrientation.ROTATE0_FLIP, FaceTrackingCamera.GetCameraOrientation(context, true));
        assertEquals(CameraOrientation.ROTATE0_NOFLIP, FaceTrackingCamera.GetCameraOrientation(context, false));
    }
}
