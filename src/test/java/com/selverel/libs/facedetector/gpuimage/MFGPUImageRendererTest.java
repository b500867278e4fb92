/*
 * Drives the renderer's camera and GL callbacks by hand, with a Robolectric shadow camera set to a
 * 4 by 2 preview. A frame given to onPreviewFrame goes straight to the listener, with the camera's
 * preview size, but does not yet change the renderer's frame size. That size is only reported
 * after the surface callbacks and one draw.
 */
package com.selverel.libs.facedetector.gpuimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.hardware.Camera;

import jp.co.cyberagent.android.gpuimage.BaseImageFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MFGPUImageRendererTest {
    byte[] seenData;
    int seenWidth, seenHeight;

    @Test public void previewFrameReachesListenerAndBecomesTheDrawnFrame() {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(4, 2);
        camera.setParameters(parameters);
        MFGPUImageRenderer renderer = new MFGPUImageRenderer(new BaseImageFilter());
        renderer.setOnPreviewFrameListener(new MFGPUImageRenderer.OnPreviewFrameListener() {
            public void onPreviewFrame(MFGPUImageRenderer r, byte[] data, int width, int height) {
                seenData = data; seenWidth = width; seenHeight = height;
            }
        });
        // NV21 holds a full-size luma plane followed by interleaved chroma at half the size, so 4
        // x 2 x 3 / 2 = 12 bytes.
        byte[] nv21 = new byte[4 * 2 * 3 / 2];

        renderer.onPreviewFrame(nv21, camera);
        // assertSame checks identity, so the listener must be handed the caller's own array and
        // not a copy.
        assertSame(nv21, seenData);
        assertEquals(4, seenWidth);
        assertEquals(2, seenHeight);
        assertEquals(0, renderer.getFrameWidth());

        // The three GL callbacks are called in the order a GLSurfaceView calls them: create,
        // change size, then draw.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 4, 2);
        renderer.onDrawFrame(null);
        assertEquals(4, renderer.getFrameWidth());
        assertEquals(2, renderer.getFrameHeight());
    }
}
