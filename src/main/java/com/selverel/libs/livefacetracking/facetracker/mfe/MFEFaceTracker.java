/*
 * Runs a native face tracker over camera frames and bitmaps and returns the outcome as
 * FaceTrackingResult objects. Loading the class loads the native libraries; each constructor
 * stores an optional external resource directory and callback, then starts a background task that
 * copies resources and builds the native tracker. trackFrame and trackImage wait on
 * initializationLock until that task ends, convert input to BGR bytes, and call the native tracker
 * under mNativeStateLock. close and the init task share closeCalled so the native tracker is
 * destroyed whichever finishes last.
 */
package com.selverel.libs.livefacetracking.facetracker.mfe;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.selverel.libs.livefacetracking.FaceTrackerImpl;
import com.selverel.libs.livefacetracking.container.FaceTrackingFacePoints;
import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;
import com.selverel.libs.livefacetracking.container.FaceTrackingResult;
import com.selverel.libs.livefacetracking.facetracker.mfe.utils.MFEFacePointsHelper;
import com.selverel.libs.livefacetracking.utils.AssetFilesCopier;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;
import com.selverel.libs.livefacetracking.utils.ExternalFilesCopier;
import com.selverel.libs.livefacetracking.utils.RawImageConverter;
import com.selverel.utils.FrameTimer;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class MFEFaceTracker implements FaceTrackerImpl {

    /**
     * Track calls and destruction both take this lock, so a handle cannot be destroyed while the
     * native tracker is working on a frame.
     */
    final Object mNativeStateLock = new Object();
    /**
     * Native tracker handle returned by jniInitializeTracker; nonzero means a live tracker, 0
     * means none.
     */
    long mNativeState;
    private static final String TrackerAssetDir = "MFEFaceTrackerBundle";
    private static final String TrackerSaveDir = "MFEFaceTrackerBundle";
    private static final String TAG = MFEFaceTracker.class.getSimpleName();

    final private String TrackerExternalDir;

    static {
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("mfefacetracker");
        registerNatives();
    }

    /**
     * Weak references keep the tracker from holding a Context or callback alive; close swaps in
     * empty references.
     */
    private WeakReference<MFEFaceTrackerExceptionCallback> mExceptionCallbackRef =
            new WeakReference<MFEFaceTrackerExceptionCallback>(null);

    private WeakReference<Context> mContextRef = new WeakReference<Context>(null);

    /**
     * True only after native init returned a nonzero handle and until destroyNative runs;
     * trackFrame and trackImage branch on it.
     */
    private AtomicBoolean faceTrackerInitialized = new AtomicBoolean(false);
    /**
     * Lets the background init task destroy the native tracker when close ran before init
     * finished.
     */
    private AtomicBoolean closeCalled = new AtomicBoolean(false);

    /**
     * Reports MFE FaceTracker exceptions via onExceptionThrown(...).
     */
    public interface MFEFaceTrackerExceptionCallback {
        void onExceptionThrown(MFEFaceTrackerException aException);
    }

    /**
     * initializationLock and initialized let track calls wait until the background init task has
     * finished, whether or not it succeeded.
     */
    private Object initializationLock = new Object();
    private boolean initialized = false;

    public MFEFaceTracker(final Context context) {
        this.TrackerExternalDir = null;
        init(context);
    }

    public MFEFaceTracker(final Context context, final MFEFaceTrackerExceptionCallback mfeFaceTrackerExceptionCallback) {
        this.TrackerExternalDir = null;
        mExceptionCallbackRef = new WeakReference<MFEFaceTrackerExceptionCallback>(mfeFaceTrackerExceptionCallback);
        init(context);
    }

    public MFEFaceTracker(final Context context, String externalSourceDir) {
        this.TrackerExternalDir = externalSourceDir;
        init(context);
    }

    public MFEFaceTracker(final Context context, final MFEFaceTrackerExceptionCallback mfeFaceTrackerExceptionCallback, String externalDir) {
        this.TrackerExternalDir = externalDir;
        mExceptionCallbackRef = new WeakReference<MFEFaceTrackerExceptionCallback>(mfeFaceTrackerExceptionCallback);
        init(context);
    }

    /**
     * Prefers resources copied from the external directory; if none is set, it is empty, or its
     * copy returns null, resources come from the bundled assets instead, into the same save
     * directory name.
     */
    private String getTrackerResourcesPath(final Context context) {
        String path;

        if (TrackerExternalDir != null && !TrackerExternalDir.isEmpty()) {
            // get data from external dir
            path = ExternalFilesCopier.copyFromExtDirToSaveDir(context, TrackerExternalDir, TrackerSaveDir);
            if (path != null) {
                return path;
            }
        }
        // fall back to data from assets
        path = AssetFilesCopier.copyDataLocal(context, TrackerAssetDir, TrackerSaveDir);
        return path;
    }

    /**
     * Returns at once; the native tracker is built on the thread pool, so constructors don't block
     * and early track calls wait on initializationLock instead.
     */
    private void init(final Context context) {
        mContextRef = new WeakReference<Context>(context);
        new InitializeFaceTrackerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Privately constructs a FaceTrackingResult instance from the given params
     */
    private FaceTrackingResult trackData(int dataWidth, int dataHeight, byte[] dataBuffer, boolean shouldResetTracker) {

        // The timer starts before the lock is taken, so the reported rate covers lock waiting and
        // the native call.
        FrameTimer frameTimer = new FrameTimer();
        final FaceTrackingFacePoints facePoints;
        // Output buffers are allocated per call and filled by the native tracker: points sized by
        // the helper, three rotation angles, and four box values in left, top, right, bottom
        // order.
        final float[] facePointsFloatBuffer = new float[MFEFacePointsHelper.getFacePointsFloatArraySize()];
        final float[] faceRotationFloatBuffer = new float[3];
        final int[] faceRectBuffer = new int[4];
        boolean faceFound = false;
        boolean didTrack = false;
        synchronized (mNativeStateLock) {
            // A zero handle means init failed or the tracker was destroyed, so the native call is
            // skipped and an empty result is returned.
            if (mNativeState != 0) {
                FrameTimer mfeTrackTime = new FrameTimer();
                faceFound = jniTrackFaceInFrame(dataWidth, dataHeight, dataBuffer, shouldResetTracker, facePointsFloatBuffer, faceRectBuffer, faceRotationFloatBuffer);
                mfeTrackTime.logSeconds(TAG, "MFE face tracking reset=" + shouldResetTracker + " time");
                didTrack = true;
            }
        }
        final FaceTrackingResult faceTrackingResult;
        if (didTrack) {
            facePoints = new FaceTrackingFacePoints(facePointsFloatBuffer);
            // The result holds the BGR buffer by reference along with the freshly filled arrays,
            // and faceFound becomes the detection flag.
            faceTrackingResult = new FaceTrackingResult(dataWidth, dataHeight, dataBuffer, FaceTrackingFrame.FrameFormat.FRAME_BGR,
                    frameTimer.fps(), faceFound, facePoints, faceRectBuffer, faceRotationFloatBuffer);
        } else {
            faceTrackingResult = new FaceTrackingResult();
        }
        return faceTrackingResult;
    }

    /**
     * Conversion buffers reused across trackFrame calls; tmpBGRFrame is reallocated only when
     * width*height*3 changes, e.g. 640x480 needs 921600 bytes.
     */
    FaceTrackingFrame bgrFrame = new FaceTrackingFrame();
    byte[] tmpBGRFrame = null;

    @Override
    public FaceTrackingResult trackFrame(FaceTrackingFrame aFrame, boolean doReset) {

        // Blocks the caller until the init task sets initialized and notifies, so tracking waits
        // for the native setup to finish.
        synchronized (initializationLock) {
            try {
                if (!initialized) {
                    initializationLock.wait();
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        // Init finished without a live tracker: the frame is still converted and returned with
        // zeroed points, box and rotation, faceDetected false and rate 0, so callers keep
        // receiving BGR frames.
        if (!faceTrackerInitialized.get() && aFrame != null && aFrame.isValid()) {
            if (tmpBGRFrame == null || tmpBGRFrame.length != aFrame.width * aFrame.height * 3) {
                tmpBGRFrame = new byte[aFrame.width * aFrame.height * 3];
            }

            RawImageConverter.convertCameraFrame2BGRFrame(aFrame, bgrFrame, tmpBGRFrame);

            //we are building fake output for unintialized facetracker;
            final FaceTrackingFacePoints facePoints;
            final float[] facePointsFloatBuffer = new float[MFEFacePointsHelper.getFacePointsFloatArraySize()];
            final float[] faceRotationFloatBuffer = new float[3];
            final int[] faceRectBuffer = new int[4];

            facePoints = new FaceTrackingFacePoints(facePointsFloatBuffer);
            final FaceTrackingResult faceTrackingResult = new FaceTrackingResult(bgrFrame.width, bgrFrame.height, bgrFrame.data, FaceTrackingFrame.FrameFormat.FRAME_BGR,
                    0.0, false, facePoints, faceRectBuffer, faceRotationFloatBuffer);
            return faceTrackingResult;
        } else if (faceTrackerInitialized.get() && aFrame != null && aFrame.isValid()) {
            if (tmpBGRFrame == null || tmpBGRFrame.length != aFrame.width * aFrame.height * 3) {
                tmpBGRFrame = new byte[aFrame.width * aFrame.height * 3];
            }

            RawImageConverter.convertCameraFrame2BGRFrame(aFrame, bgrFrame, tmpBGRFrame);
            return trackData(bgrFrame.width, bgrFrame.height, bgrFrame.data, doReset);
        } else {
            // A null or invalid frame yields an empty result, which isEmpty reports as true.
            return new FaceTrackingResult();
        }
    }

    @Override
    public FaceTrackingResult trackImage(Bitmap aBitmap, boolean doResize) {
        synchronized (initializationLock) {
            try {
                if (!initialized) {
                    initializationLock.wait();
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        // Bitmaps are converted to BGR bytes and always passed with a reset flag of true, unlike
        // trackFrame which forwards the caller's choice.
        if (faceTrackerInitialized.get() && aBitmap != null && aBitmap.getWidth() > 0 && aBitmap.getHeight() > 0) {
            byte[] frameData = BitmapConverter.ConvertBitmapToBGRByteArray(aBitmap);
            return trackData(aBitmap.getWidth(), aBitmap.getHeight(), frameData, true);
        } else {
            return new FaceTrackingResult();
        }
    }

    public long getNativeState() {
        return mNativeState;
    }

    /**
     * Runs once per instance on the thread pool and holds initializationLock for the whole setup,
     * so track calls wait until it finishes.
     */
    private class InitializeFaceTrackerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... nothing) {
            synchronized (initializationLock) {
                final Context context = mContextRef.get();

                // If the Context was already collected no native tracker is built, but initialized
                // is still set below so waiting callers wake.
                if (context != null) {
                    final String trackerResourcesPath = getTrackerResourcesPath(context);
                    mNativeState = jniInitializeTracker(trackerResourcesPath);

                    final Boolean trackerInitFailed = !(mNativeState != 0);

                    // On failure with a callback, the callback gets an INITIALIZATION_ERROR and
                    // waiters are released here; without one, control falls through to the same
                    // release below.
                    if (trackerInitFailed) {
                        final MFEFaceTrackerExceptionCallback excCallback = mExceptionCallbackRef.get();
                        if (excCallback != null) {
                            excCallback.onExceptionThrown(new MFEFaceTrackerException(
                                    MFEFaceTrackerException.ExceptionType.INITIALIZATION_ERROR
                            ));
                            initialized = true;
                            initializationLock.notifyAll();
                            return null;
                        }
                    } else {
                        faceTrackerInitialized.getAndSet(!trackerInitFailed);
                    }
                    if (closeCalled.get()) { // close was called while initializing, destroy face tracker;
                        destroyNative();
                    }
                }
                initialized = true;
                initializationLock.notifyAll();
                return null;
            }
        }
    }

    /**
     * Clears the flag first so new trackFrame calls take the placeholder path, then frees the
     * native tracker under mNativeStateLock so it waits for a track call in progress; resetting
     * the handle to 0 makes repeat calls do nothing.
     */
    private void destroyNative() {

        faceTrackerInitialized.getAndSet(false);
        // Call the native destroy method to free up memory
        synchronized (mNativeStateLock) {
            if (mNativeState != 0) {
                jniDestroy();
                mNativeState = 0;
            }
        }
    }

    /**
     * If init is still running, only closeCalled takes effect here and the init task destroys the
     * tracker when it ends; dropping the references afterwards lets the Context and callback be
     * collected.
     */
    public void close() {
        closeCalled.getAndSet(true);
        if (faceTrackerInitialized.get()) {
            destroyNative();
        }
        mContextRef = new WeakReference<Context>(null);
        mExceptionCallbackRef = new WeakReference<MFEFaceTrackerExceptionCallback>(null);
    }

    private static native void registerNatives();

    private native long jniInitializeTracker(String location);

    /**
     * Fills facePoints, boundingBox and rotations in place and returns whether a face was found;
     * aTrackInitialize carries the reset flag.
     */
    private native boolean jniTrackFaceInFrame(int frameWidth, int frameHeight, byte[] frameBytes, boolean aTrackInitialize,
                                               float[] facePoints, int[] boundingBox, float[] rotations);

    private native void jniDestroy();

}
