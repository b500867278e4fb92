/*
 * Feeds tiny frames through the background tracking thread with a stub tracker and checks three
 * behaviours. Frames posted before live tracking is enabled are dropped, the tracker is asked to
 * reset whenever the previous frame had no face, and the thread keeps its own copy of the last
 * result instead of the tracker's buffer. The listener releases a semaphore after each frame, so
 * the test waits for one frame before posting the next.
 */
package com.selverel.libs.livefacetracking.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.selverel.libs.livefacetracking.FaceTrackerImpl;
import com.selverel.libs.livefacetracking.camera.FaceTrackingCameraUtils.CameraOrientation;
import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;
import com.selverel.libs.livefacetracking.container.FaceTrackingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceTrackerThreadTest {
    /**
     * The reset flag of each trackFrame call, in call order.
     */
    final List<Boolean> resets = new ArrayList<Boolean>();
    /**
     * One output buffer reused by every call, as a 2 by 2 BGR frame of 12 bytes, so a kept result
     * that still pointed at it would change when it is overwritten.
     */
    final byte[] trackerBuffer = new byte[2 * 2 * 3];
    /**
     * Read by the stub on each call to decide whether the result reports a face.
     */
    boolean faceFound;

    /** Finds a face when told to, and reports the frame in its own buffer, as the native tracker does. */
    final FaceTrackerImpl tracker = new FaceTrackerImpl() {
        public FaceTrackingResult trackFrame(FaceTrackingFrame frame, boolean reset) {
            resets.add(reset);
            // Copying the first input byte marks each result with the number of the frame it came
            // from.
            trackerBuffer[0] = frame.data[0];
            return new FaceTrackingResult(2, 2, trackerBuffer, FaceTrackingFrame.FrameFormat.FRAME_BGR, 0, faceFound, null, null, null);
        }
        public FaceTrackingResult trackImage(Bitmap image, boolean computeAffine) { return null; }
    };

    @Test public void liveFramesAreTrackedAfreshUntilAFaceIsFoundAndTheirResultsKept() throws Exception {
        final Semaphore done = new Semaphore(0);
        FaceTrackerThread thread = new FaceTrackerThread(new FaceTrackerThread.FaceTrackingThreadListener() {
            public void onFaceTrackDone() { done.release(); }
        });
        thread.setTracker(tracker);
        byte[] nv21 = new byte[2 * 2 * 3 / 2];

        // No tracking happens for this frame, so the test does not wait on the semaphore here.
        thread.postFrame(2, 2, nv21, CameraOrientation.ROTATE0_NOFLIP);   // not live yet: dropped
        thread.enableLiveTracking();
        for (int i = 1; i <= 4; i++) {
            // Only frame 2 has a face. Frame 1 resets as the first frame, frame 2 because frame 1
            // had none, frame 3 does not because frame 2 had one, and frame 4 resets because frame
            // 3 lost it.
            faceFound = i == 2;
            nv21[0] = (byte) i;
            thread.postFrame(2, 2, nv21, CameraOrientation.ROTATE0_NOFLIP);
            // The boolean result is ignored, so a stalled thread shows up as a failed assertion
            // after 5 seconds instead of a hang.
            done.tryAcquire(5, TimeUnit.SECONDS);
        }
        // from scratch at first and after the frame that lost the face
        assertEquals(java.util.Arrays.asList(true, true, false, true), resets);
        // Overwriting the tracker's buffer after the last frame shows the kept result was copied:
        // it still reads 4.
        trackerBuffer[0] = 9;
        assertEquals(4, thread.getTrackerResult().frame.data[0]);

        thread.stopFaceTrackingThread();
        // Stopping the thread also clears its last result.
        assertNull(thread.getTrackerResult());
        thread.close();
    }
}
