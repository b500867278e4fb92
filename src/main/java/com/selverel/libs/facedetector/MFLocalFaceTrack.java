package com.selverel.libs.facedetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import com.selverel.libs.facedetector.drawables.PointsDrawable.Points;
import com.selverel.libs.facedetector.nativelink.JNIWrapper;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.util.Assert;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.FrameTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps its state in instance fields shared by the caller's thread and two WorkerThread instances,
 * so most reads and writes of shared arrays go through one of the lock objects below.
 */
public class MFLocalFaceTrack {
    /**
     * Counts floats, not points: 20 x,y pairs. The region constants below are float offsets, so
     * floats 0 to 3 (the first two points) belong to no eye or mouth region and are used as a box
     * of their own in doPointsMakeSense.
     */
    public static final int NUMBER_OF_FACEPOINTS = 40;
    /**
     * Left eye takes floats 4 to 11 (four points) and the right eye floats 12 to 19.
     */
    public static final int POINT_LEFT_EYE_START = 4;
    public static final int POINT_EYE_LENGTH = 8;
    public static final int POINT_RIGHT_EYE_START = POINT_LEFT_EYE_START + POINT_EYE_LENGTH;
    /**
     * Outer mouth takes floats 20 to 31 (six points) and inner mouth floats 32 to 39, so the inner
     * mouth ends exactly at NUMBER_OF_FACEPOINTS.
     */
    public static final int POINT_OUTER_MOUTH_START = POINT_RIGHT_EYE_START + POINT_EYE_LENGTH;
    public static final int POINT_OUTER_MOUTH_LENGTH = 12;
    public static final int POINT_INNER_MOUTH_START = POINT_OUTER_MOUTH_START + POINT_OUTER_MOUTH_LENGTH;
    public static final int POINT_INNER_MOUTH_LENGTH = 8;

    /**
     * Number of findError runs whose correlations are stored before they are averaged into the
     * reference correlations.
     */
    public static final int NUMBER_OF_CORRELATION = 5;

    /**
     * Target size in pixels for the larger side of the expanded reference face box;
     * getFaceTrackingScale divides this by that side to get the downscale used for the small RGB
     * images.
     */
    public static final int FACE_TRACK_FACE_SIZE = 50;

    /**
     * Factors passed to expandRectF around the eye, mouth and face boxes before correlation;
     * TEMPLATE_FACE_SCALE instead sets the size of the gray face template relative to the face
     * box.
     */
    public static final float FACE_TRACK_EYE_SCALE = 2.0f;
    public static final float FACE_TRACK_MOUTH_SCALE = 1.5f;
    public static final float FACE_TRACK_FACE_SCALE = 1.5f;
    public static final float TEMPLATE_FACE_SCALE = 0.5f;

    /**
     * Frame budget refilled whenever optical flow is reset; once it reaches zero, verifyPoints
     * treats the flow as failed and refills it with three seconds' worth of frames at the measured
     * rate.
     */
    public static final int DEFAULT_NUM_FRAMES_UNTIL_RESET = 50;
    /**
     * Divisor applied to the value returned by jniOpticalFlow; the quotient only appears in the
     * debug text.
     */
    public static final double OPTICAL_FLOW_SCORE_CONSTANT = 50.0;

    /**
     * Thresholds passed to jniResetPointsFully: verifyPoints starts from the default, lowers it to
     * the minimum when the frame budget ran out, and raises it to the bad-points value or to the
     * maximum as problems are found.
     */
    public static final double MAX_FACE_RESET_THRESHOLD = 0.1;
    public static final double MIN_FACE_RESET_THRESHOLD = 0.04;
    public static final double DEFAULT_FACE_RESET_THRESHOLD = 0.045;
    public static final double BAD_POINTS_RESET_THRESHOLD = 0.08;

    static final String TAG = MFLocalFaceTrack.class.getSimpleName();

    /**
     * Mode selector read by verifyPoints as partialReset % 3: 0 resets eyes by correlation and
     * always resets the mouth, 1 resets only failing features from the gray templates, 2 does no
     * partial reset; this file never changes it.
     */
    public int partialReset = 0;

    /**
     * Indices into mFaceTrackScores, also used as the region codes for getDeformableCorrelation;
     * SIZE is the array length.
     */
    public static class FaceTrackScore {
        public static final int FACE = 0;
        public static final int LEFT_EYE = 1;
        public static final int RIGHT_EYE = 2;
        public static final int MOUTH = 3;

        public static final int SIZE = 4;
    }


    /**
     * Feature codes for resetPartiallyDCC; the eye and mouth values 0, 1 and 2 match the literal
     * feature ids passed to jniResetPointsPartially.
     */
    public static class ResetFeature {
        public static final int LEFT_EYE = 0;
        public static final int RIGHT_EYE = 1;
        public static final int MOUTH = 2;
        public static final int ALL = 3;
    }

    /**
     * Reused by resetPartiallyDCC to draw the reference crop, so no Paint is created per reset.
     */
    Paint tmpPaint = new Paint();

    /**
     * Reference, previous and next facial tracking points.
     */

    float[] mPointsReference = new float[NUMBER_OF_FACEPOINTS];
    /**
     * Points accepted by the last verifyPoints call, clamped to the preview size;
     * getDeformableCorrelation reads them on the error thread, so writes happen under
     * mPointsPreviousLock.
     */
    float[] mPointsPrevious;
    /**
     * Optical-flow output: verifyPoints checks and edits this array in place, then overwrites it
     * with the accepted points so the next flow starts from them.
     */
    float[] mPointsNext;

    /**
     * Maps a point array through CameraUtils with the current orientation, centred on half the
     * camera preview size when cameraSize is true and on half the display size otherwise. A null
     * output gets a fresh clone. When input and output are the same array, the mapping is written
     * to a temporary clone and then copied back, so CameraUtils always receives two distinct
     * arrays. In that case the returned array is the clone, not the array passed in, though both
     * hold the same values.
     */
    public float[] mapFacePoints(float[] facePointsRaw, float[] facePointsOut, boolean cameraSize) {
        if (facePointsOut == null) {
            facePointsOut = facePointsRaw.clone();
        }

        // Must be tested after the null case, because that case has just made the output a
        // separate array.
        boolean same = (facePointsRaw == facePointsOut);
        if (same) {
            facePointsOut = facePointsRaw.clone();
        }

        if (cameraSize) {
            CameraUtils.mapFacePoints(facePointsRaw, facePointsOut, mCameraOrientation, mCameraPreviewWidth / 2.0f, mCameraPreviewHeight / 2.0f, true);
        } else {
            CameraUtils.mapFacePoints(facePointsRaw, facePointsOut, mCameraOrientation, mDisplayWidth / 2.0f, mDisplayHeight / 2.0f, false);
        }

        if (same) {
            System.arraycopy(facePointsOut, 0, facePointsRaw, 0, facePointsOut.length);
        }

        return facePointsOut;
    }

    /**
     * Same aliasing rules as mapFacePoints, but routed to CameraUtils.mapFaceCoordinates; used for
     * four-float boxes (left, top, right, bottom) such as the face box and the debug rectangles.
     */
    public float[] mapFaceCoordinates(float[] facePointsRaw, float[] facePointsOut, boolean cameraSize) {
        if (facePointsOut == null) {
            facePointsOut = facePointsRaw.clone();
        }

        boolean same = (facePointsRaw == facePointsOut);
        if (same) {
            facePointsOut = facePointsRaw.clone();
        }

        if (cameraSize) {
            CameraUtils.mapFaceCoordinates(facePointsRaw, facePointsOut, mCameraOrientation, mCameraPreviewWidth / 2.0f, mCameraPreviewHeight / 2.0f, true);
        } else {
            CameraUtils.mapFaceCoordinates(facePointsRaw, facePointsOut, mCameraOrientation, mDisplayWidth / 2.0f, mDisplayHeight / 2.0f, false);
        }

        if (same) {
            System.arraycopy(facePointsOut, 0, facePointsRaw, 0, facePointsOut.length);
        }

        return facePointsOut;
    }

    /**
     * This is the average RGB of the reference image
     */
    int[] mAverageRGBReference;

    /**
     * Correlations collected over the first NUMBER_OF_CORRELATION frames
     */
    double[] mFaceCorrelations = new double[NUMBER_OF_CORRELATION];
    /**
     * Each holds NUMBER_OF_CORRELATION samples for one region, filled in order by findError before
     * their mean becomes the matching reference correlation.
     */
    double[] mLeftEyeCorrelations;
    double[] mRightEyeCorrelations;
    double[] mMouthCorrelations;

    /** Reference correlations, averaged over the first NUMBER_OF_CORRELATION frames**/
    double mFaceCorrelationRef, mLeftEyeCorrelationRef, mRightEyeCorrelationRef, mMouthCorrelationRef;

    /**
     * Start at -1 and stay so until the setters run; setCameraFaceCoordinates(Camera.Face) ignores
     * faces while the preview size is not positive.
     */
    int mCameraPreviewWidth, mCameraPreviewHeight, mDisplayWidth, mDisplayHeight;

    /**
     * Reference ratios from updateReference: width/height of each eye and the mouth, mouth area
     * over each eye's area, and eye-centre distance over the vertical mouth-to-eyes distance. The
     * check methods compare live values against these.
     */
    float mGeometryELRatio, mGeometryERRatio, mGeometryMRatio;
    float mGeometryELMRatio, mGeometryERMRatio, mGeometryEMRatio;

    /**
     * mCameraFaceCoordsRef is the face box captured at calibration; mCameraFaceCoordsNext is the
     * latest face box accepted by setCameraFaceCoordinates. Both are in camera-preview pixels, and
     * the latter is read only through getCameraFaceCoordinates.
     */
    float[] mCameraFaceCoordsRef;
    float[] mCameraFaceCoordsNext = null;

    /**
     * Next frame (RGB Memory Optimization)
     */
    Bitmap mRGBMemOpt;
    /**
     * Reused as the conversion target for full-colour frames that partial resets need, kept apart
     * from mRGBMemOpt, which the error thread fills.
     */
    Bitmap mRGBMemOpt2;


    /** Templates used to patch up when too corrupted**/
    Bitmap mGrayFaceTemplate;
    /**
     * Built only when a face box existed at calibration; canResetFace requires all four before any
     * reset is attempted.
     */
    Bitmap mGrayRightEyeTemplate;
    Bitmap mGrayLeftEyeTemplate;
    Bitmap mGrayMouthTemplate;

    /**
     * Previous and Next gray image, used for optical flow
     */
    Bitmap mGrayPrevious;
    /**
     * Two bitmaps reused by swapping at the end of each flow frame, so the conversion of the next
     * frame overwrites the frame before last.
     */
    Bitmap mGrayNext;

    /**
     * These are lists of facial tracking score, FACE, LEFT_EYE, RIGHT_EYE and MOUTH in that order.
     */
    double[] mFaceTrackScores = new double[FaceTrackScore.SIZE];
    /**
     * mPointsPreviousLock guards the reference, previous and next point arrays;
     * mCameraFaceCoordsNextLock guards the live face box; mFaceTrackScoreLock guards
     * mFaceTrackScores between the error thread and the flow caller.
     */
    final Object mPointsPreviousLock = new Object();
    final Object mCameraFaceCoordsNextLock = new Object();
    final Object mFaceTrackScoreLock = new Object();

    /**
     * Calibration and error scoring share one thread, so they never run at the same time; face
     * detection runs on its own thread.
     */
    WorkerThread mCalibrateAndErrorThread;
    WorkerThread mFaceTrackingThread;

    /**
     * Set by calibrate before posting and cleared at the end of the posted job; while set,
     * findError and optical flow return at once.
     */
    boolean mIsCalibrating;

    /**
     * mResetOpticalFlow makes the next flow frame reseed the previous gray image and counters;
     * mResetFaceTrack makes the next error job restart collection of reference correlations;
     * mForceFullReset pushes verifyPoints into the full-reset branch with the maximum threshold.
     */
    boolean mResetOpticalFlow;
    boolean mResetFaceTrack;
    boolean mForceFullReset;

    /**
     * Zeroes the point, colour and correlation arrays, marks the sizes unknown, and starts both
     * worker threads so that jobs can be posted straight away.
     */
    public MFLocalFaceTrack(SignalActivity signalActivity) {
        //Initialize the fields that need arrays
        for (int i = 0; i < NUMBER_OF_FACEPOINTS; i++) {
            mPointsReference[i] = 0;
        }
        mPointsPrevious = mPointsReference.clone();
        mPointsNext = mPointsReference.clone();

        mAverageRGBReference = new int[3];
        for (int i = 0; i < 3; i++) {
            mAverageRGBReference[i] = 0;
        }

        for (int i = 0; i < NUMBER_OF_CORRELATION; i++) {
            mFaceCorrelations[i] = 0.0;
        }

        mLeftEyeCorrelations = mFaceCorrelations.clone();
        mRightEyeCorrelations = mFaceCorrelations.clone();
        mMouthCorrelations = mFaceCorrelations.clone();
        mFaceCorrelationRef = mLeftEyeCorrelationRef = mRightEyeCorrelationRef = mMouthCorrelationRef = 0.0;

        mCameraPreviewWidth = mCameraPreviewHeight = -1;
        mDisplayWidth = mDisplayHeight = -1;
        mCameraFaceCoordsNext = null;

        for (int i = 0; i < FaceTrackScore.SIZE; i++) {
            mFaceTrackScores[i] = 0.0;
        }

        // Each thread is passed to the activity's signals with connectAll before it is started.
        mCalibrateAndErrorThread = new WorkerThread();
        mFaceTrackingThread = new WorkerThread();

        signalActivity.getSignals().connectAll(mCalibrateAndErrorThread);
        signalActivity.getSignals().connectAll(mFaceTrackingThread);

        mCalibrateAndErrorThread.start();
        mFaceTrackingThread.start();

        mIsCalibrating = false;
        mResetOpticalFlow = true;
        mResetFaceTrack = true;

        mNumErrorTrack = 0;

        mNumFramesWithNoFace = 0;
        mNumFramesUntilReset = DEFAULT_NUM_FRAMES_UNTIL_RESET;

        mNumFramesWithNoFace = 0;
        mNumFailedReset = 0;
    }

    /**
     * Used by every point and box mapping and passed to native face detection, so changing it
     * mid-run changes how later points are mapped.
     */
    CameraUtils.CameraOrientation mCameraOrientation = CameraUtils.CameraOrientation.ROTATE0_NOFLIP;

    public void setCameraOrientation(CameraUtils.CameraOrientation orientation) {
        mCameraOrientation = orientation;
    }


    /**
     * Both callbacks run on the calibration thread: started receives the rotated frame before
     * detection, finished runs after the reset flags have been set.
     */
    public interface OnCalibrateListener {
        public void onCalibrateStarted(MFLocalFaceTrack src, Bitmap faceBitmap); //Face bitmap is what this class will use.

        public void onCalibrateFinished(MFLocalFaceTrack src, boolean success);
    }

    OnCalibrateListener mOnCalibrateListener;

    public void setOnCalibrateListener(OnCalibrateListener onCalibrateListener) {
        mOnCalibrateListener = onCalibrateListener;
    }

    /**
     * Called from verifyPoints on whatever thread calls findNextPointsWithOpticalFlow, with points
     * mapped to camera-preview orientation, whether the face counts as lost, and whether a full
     * recalibration looks needed.
     */
    public interface OnPointsUpdateListener {
        public void onPointsUpdated(MFLocalFaceTrack src, float[] points, boolean lost, boolean needFullReset);
    }

    OnPointsUpdateListener mOnPointsUpdateListener;

    public void setOnPointsUpdateListener(OnPointsUpdateListener onPointsUpdateListener) {
        mOnPointsUpdateListener = onPointsUpdateListener;
    }



    /**
     * Called only after a successful calibration, with the rotated frame and the reference points
     * mapped around the camera-preview centre.
     */
    public interface OnFrameResetListener {
        public void onFrameReset(MFLocalFaceTrack src, Bitmap facePointsBitmap, float[] facePoints);
    }

    OnFrameResetListener mOnFrameResetListener;

    public void setOnFrameResetListener(OnFrameResetListener listener) {
        mOnFrameResetListener = listener;
    }

    /**
     * Debug callbacks are called from both worker threads and from the flow caller's thread.
     */
    public interface DebugDelegate {
        void onReferenceUpdated(MFLocalFaceTrack src, Bitmap faceBitmap, float[] mPointsReference); //points mapped
        void onPointsUpdated(MFLocalFaceTrack src, List<Points> listPoints); //points mapped
        void onDifferenceObtained(MFLocalFaceTrack src, String faceInfo, String leftEyeInfo, String rightEyeInfo, String mouthInfo);
        void onCameraFaceCoordsUpdated(MFLocalFaceTrack src, float[] facePointsInDisplay);
        void onVerified(MFLocalFaceTrack src, String string, String flow, float[] coordinates);
    }

    DebugDelegate mDebugDelegate;

    public void setDebugDelegate(DebugDelegate delegate) {
        mDebugDelegate = delegate;
    }

    /**
     * The flag is cleared only after a full reset has been attempted, which happens only on frames
     * with an even mNumFramesSinceReset, so it can stay set for one more frame.
     */
    public void forceFullReset() {
        mForceFullReset = true;
    }

    /**
     * Needs both the calibration face box and a current one; the second is read through the locked
     * getter.
     */
    public boolean isFaceTrackingCoordsAvailable() {
        boolean availableRef = (mCameraFaceCoordsRef != null);
        boolean availableNext = (getCameraFaceCoordinates() != null);
        return availableRef && availableNext;
    }

    /**
     * Partial and full resets need every gray template plus both face boxes; the templates exist
     * only if findFace had supplied a box before calibration finished.
     */
    public boolean canResetFace() {
        boolean available = true;
        available = available && (mGrayFaceTemplate != null);
        available = available && (mGrayLeftEyeTemplate != null);
        available = available && (mGrayRightEyeTemplate != null);
        available = available && (mGrayMouthTemplate != null);
        boolean availableCoords = isFaceTrackingCoordsAvailable();
        available = available && availableCoords;
        return available;
    }

    /**
     * Returns true once the job is queued, not once detection succeeds; success is reported
     * through onCalibrateFinished. The data array is not copied, so the worker converts whatever
     * it holds when the job runs.
     */
    public boolean calibrate(final byte[] data, final int width, final int height) {
        if (mIsCalibrating) {
            Log.d(TAG, "Already calibrating");
            return false;
        }
        mIsCalibrating = true;

        // Drops queued error jobs so calibration runs next on the shared thread.
        mCalibrateAndErrorThread.clear();
        mCalibrateAndErrorThread.post(new Runnable() {
            @Override
            public void run() {
                // Three conversions of the same frame: rotated RGB for detection and listeners,
                // unrotated RGB for the small reference image, unrotated gray for the templates.
                Bitmap rgbBitmap = CameraUtils.convertCameraPreviewToBitmap(null, data, width, height, mCameraOrientation, false);
                if (mOnCalibrateListener != null) {
                    mOnCalibrateListener.onCalibrateStarted(MFLocalFaceTrack.this, rgbBitmap);
                }
                Bitmap rgbBitmapUnrotated = CameraUtils.convertCameraPreviewToBitmap(null, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, false);
                Bitmap grayBitmap = CameraUtils.convertCameraPreviewToBitmap(null, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, true);
                // Detection runs on the rotated image, and updateReference passes the resulting
                // integer points through mapFacePoints before storing them.
                final int[] facePoints = MFLocalFaceDetect.detect(rgbBitmap);

                boolean success;
                if (facePoints != null) {
                    Log.d(TAG, "Face detection success");
                    updateReference(rgbBitmapUnrotated, grayBitmap, facePoints, rgbBitmap);
                    success = true;
                } else {
                    Log.e(TAG, "Face detection failed");
                    success = false;
                }

                // Set whether or not detection succeeded, so the next flow frame reseeds, the
                // reference correlations are rebuilt from scratch and the next verification
                // attempts a full reset.
                mResetOpticalFlow = true;
                mResetFaceTrack = true;
                mIsCalibrating = false;
                mForceFullReset = true;

                if (mOnCalibrateListener != null) {
                    mOnCalibrateListener.onCalibrateFinished(MFLocalFaceTrack.this, success);
                }

                if (success && mOnFrameResetListener != null) {
                    mOnFrameResetListener.onFrameReset(MFLocalFaceTrack.this, rgbBitmap, mapFacePoints(mPointsReference, null, true));
                }
            }
        });

        return true;
    }

    /**
     * Counts frames dropped while the face thread was busy; it only feeds the log and is cleared
     * once the thread is idle again.
     */
    private int mNumFaceTrackSkips;

    /**
     * Drops the frame if a detection is still running, otherwise posts native detection; the
     * result, mapped around the display centre, replaces the live face box, and a missing face
     * clears it.
     */
    public void findFace(final byte[] data, final int width, final int height) {
        if (!mFaceTrackingThread.isIdle()) {
            mNumFaceTrackSkips++;
            Log.d(TAG, "Skipping find face");
            return;
        } else {
            if (mNumFaceTrackSkips > 0) {
                Log.d(TAG, "We skipped " + mNumFaceTrackSkips + " face tracking calls");
                mNumFaceTrackSkips = 0;
            }
        }

        mFaceTrackingThread.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Find face called");
                float[] facePoints = JNIWrapper.jniFaceDetectionWithOpenCV(data, width, height, mCameraOrientation.getId());

                if (facePoints != null) {
                    // Only a result whose first four values are all zero is treated as no face;
                    // any nonzero coordinate keeps it.
                    if ((facePoints[0] != 0) || (facePoints[1] != 0) || (facePoints[2] != 0) || (facePoints[3] != 0)) {
                    } else {
                        facePoints = null;
                    }
                }

                if (facePoints != null) {
                    facePoints = mapFaceCoordinates(facePoints, null, false);
                }
                setCameraFaceCoordinates(facePoints);
            }
        });
    }

    /**
     * mNumErrorTrack counts error jobs since the last reset and selects collection, averaging or
     * scoring; mNumErrorTrackSkips only feeds the log.
     */
    private int mNumErrorTrack;
    private int mNumErrorTrackSkips;

    /**
     * Skips while calibrating, before any successful calibration, or while the shared thread is
     * busy, then posts at most one scoring job per 500 ms.
     */
    public void findError(final byte[] data, final int width, final int height) {
        if (mIsCalibrating) {
            mNumErrorTrackSkips++;
            Log.d(TAG, "Calibrating... skipping error tracking");
            return;
        } else if (mRGBReferenceSmall == null) {
            mNumErrorTrackSkips++;
            Log.d(TAG, "Reference image not ready.  Must calibrate first.");
            return;
        }

        if (!mCalibrateAndErrorThread.isIdle()) {
            mNumErrorTrackSkips++;
            return;
        } else {
            if (mNumErrorTrackSkips > 0) {
                Log.d(TAG, "We skipped " + mNumErrorTrackSkips + " error tracking calls");
                mNumErrorTrackSkips = 0;
            }
        }

        //At most one error computation every 500 ms.
        if (mErrorTimer.elapsedMillis() >= 500) {
            // The timer restarts only when a job is actually posted, so skipped calls do not push
            // the next run back.
            mErrorTimer.reset();
            mCalibrateAndErrorThread.post(new Runnable() {
                @Override
                public void run() {
                    // Restarting the counter makes the next five runs refill the sample arrays for
                    // the new reference.
                    if (mResetFaceTrack) {
                        mNumErrorTrack = 0;
                        mResetFaceTrack = false;
                    }

                    //Get the new image
                    mRGBMemOpt = CameraUtils.convertCameraPreviewToBitmap(mRGBMemOpt, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, false);
                    // Scaled to the exact size of the small reference so the native correlation
                    // compares images of equal size; the correlations below read this field, so it
                    // must be set first.
                    mRGBNextSmall = BitmapLoader.scale(mRGBMemOpt, mRGBReferenceSmall.getWidth(), mRGBReferenceSmall.getHeight(), Bitmap.Config.ARGB_8888);

                    //Get the RGB average
                    int[] averageRGBNext = mAverageRGBReference.clone();
                    JNIWrapper.jniGetRGBAverage(mRGBNextSmall, averageRGBNext);
                    int[] differenceRGB = new int[3];

                    //Compute the RGB difference
                    for (int i = 0; i < 3; i++) {
                        differenceRGB[i] = mAverageRGBReference[i] - averageRGBNext[i];
                    }

                    //Compute the correlation
                    double faceDiffCorrelation = getDeformableCorrelation(FaceTrackScore.FACE);
                    double lEyeDiffCorrelation = getDeformableCorrelation(FaceTrackScore.LEFT_EYE);
                    double rEyeDiffCorrelation = getDeformableCorrelation(FaceTrackScore.RIGHT_EYE);
                    double mouthDiffCorrelation = getDeformableCorrelation(FaceTrackScore.MOUTH);

                    //Compute the reference.  Keep track of correlation for the first 5 frames.
                    if (mNumErrorTrack < NUMBER_OF_CORRELATION) {
                        mFaceCorrelations[mNumErrorTrack] = faceDiffCorrelation;
                        mLeftEyeCorrelations[mNumErrorTrack] = lEyeDiffCorrelation;
                        mRightEyeCorrelations[mNumErrorTrack] = rEyeDiffCorrelation;
                        mMouthCorrelations[mNumErrorTrack] = mouthDiffCorrelation;
                    } else if (mNumErrorTrack == NUMBER_OF_CORRELATION) {
                        double sumFaceCorr = 0;
                        double sumLeftEyeCorr = 0;
                        double sumRightEyeCorr = 0;
                        double sumMouthCorr = 0;

                        for (int i = 0; i < NUMBER_OF_CORRELATION; i++) {
                            sumFaceCorr += mFaceCorrelations[i];
                            sumLeftEyeCorr += mLeftEyeCorrelations[i];
                            sumRightEyeCorr += mRightEyeCorrelations[i];
                            sumMouthCorr += mMouthCorrelations[i];
                        }

                        mFaceCorrelationRef = sumFaceCorr / NUMBER_OF_CORRELATION;
                        mLeftEyeCorrelationRef = sumLeftEyeCorr / NUMBER_OF_CORRELATION;
                        mRightEyeCorrelationRef = sumRightEyeCorr / NUMBER_OF_CORRELATION;
                        mMouthCorrelationRef = sumMouthCorr / NUMBER_OF_CORRELATION;
                    } else {
                        //Update the scores
                        synchronized (mFaceTrackScoreLock) {
                            // Relative deviation from the reference: ref 0.80 and current 0.60
                            // give 0.25. verifyPoints treats 1.0 or more as a failing feature.
                            mFaceTrackScores[FaceTrackScore.FACE] = Math.abs(faceDiffCorrelation - mFaceCorrelationRef) / mFaceCorrelationRef;
                            mFaceTrackScores[FaceTrackScore.LEFT_EYE] = Math.abs(lEyeDiffCorrelation - mLeftEyeCorrelationRef) / mLeftEyeCorrelationRef;
                            mFaceTrackScores[FaceTrackScore.RIGHT_EYE] = Math.abs(rEyeDiffCorrelation - mRightEyeCorrelationRef) / mRightEyeCorrelationRef;
                            mFaceTrackScores[FaceTrackScore.MOUTH] = Math.abs(mouthDiffCorrelation - mMouthCorrelationRef) / mMouthCorrelationRef;
                        }
                    }
                    mNumErrorTrack++;

                    // Wrapping back to 6 keeps the counter past the averaging run, so the averaged
                    // reference survives the wrap.
                    if (mNumErrorTrack == Integer.MAX_VALUE) {
                        mNumErrorTrack = 6;
                        Log.d(TAG, "Reset error tracking counter");
                    }

                    // The scores are copied under the lock before formatting because the flow
                    // thread also reads them.
                    if (mDebugDelegate != null) {
                        double[] mFaceTrackScoresCopy;
                        synchronized (mFaceTrackScoreLock) {
                            mFaceTrackScoresCopy = mFaceTrackScores.clone();
                        }

                        mDebugDelegate.onDifferenceObtained(MFLocalFaceTrack.this,
                                String.format("FACE: ref %.4f cur %.4f pDiff %.4f", mFaceCorrelationRef, faceDiffCorrelation, mFaceTrackScoresCopy[FaceTrackScore.FACE]),
                                String.format("LEFT EYE: ref %.4f cur %.4f pDiff %.4f", mLeftEyeCorrelationRef, lEyeDiffCorrelation, mFaceTrackScoresCopy[FaceTrackScore.LEFT_EYE]),
                                String.format("RIGHT EYE: ref %.4f cur %.4f pDiff %.4f", mRightEyeCorrelationRef, rEyeDiffCorrelation, mFaceTrackScoresCopy[FaceTrackScore.RIGHT_EYE]),
                                String.format("MOUTH: ref %.4f cur %.4f pDiff %.4f", mMouthCorrelationRef, mouthDiffCorrelation, mFaceTrackScoresCopy[FaceTrackScore.MOUTH]));
                    }
                }
            });
        }
    }

    /**
     * Runs synchronously on the caller's thread: converts the frame to gray, runs flow, verifies
     * and publishes the points, then swaps the gray buffers.
     */
    public void findNextPointsWithOpticalFlow(byte[] data, int width, int height) {
        if (mIsCalibrating) {
            Log.d(TAG, "Calibrating... skipping optical flow");
            return;
        }

        FrameTimer timer = new FrameTimer();

        // After a reset the previous gray image is this same frame, so the first flow compares two
        // identical images; the counters restart with it.
        if (mResetOpticalFlow) {
            mGrayPrevious = CameraUtils.convertCameraPreviewToBitmap(mGrayPrevious, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, true);

            mNumFramesSinceReset = 0;
            mNumFramesUntilReset = DEFAULT_NUM_FRAMES_UNTIL_RESET;
            mNumFramesWithNoFace = 0;
            mNumFailedReset = 0;

            mResetOpticalFlow = false;
        }

        mGrayNext = CameraUtils.convertCameraPreviewToBitmap(mGrayNext, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, true);
        timer.logSeconds("findNextPointsWithOpticalFlow convert gray");
        timer.reset();

        float opticalFlowSuccess;
        synchronized (mPointsPreviousLock) {
            // Held under the points lock so the error thread never reads mPointsPrevious while the
            // native call uses it; the points checked afterwards are read from mPointsNext.
            opticalFlowSuccess = JNIWrapper.jniOpticalFlow(mGrayPrevious, mGrayNext, mPointsReference, mPointsPrevious, mPointsNext);
        }
        Log.d(TAG, "Optical flow success? " + opticalFlowSuccess);
        timer.logSeconds("findNextPointsWithOpticalFlow jniOpticalFlow");
        timer.reset();

        //Get the optical flow error
        double opticalFlowError = opticalFlowSuccess / OPTICAL_FLOW_SCORE_CONSTANT;
        // A snapshot of the scores is taken under the lock because findError writes them
        // concurrently.
        double[] mFaceTrackScoresCopy;
        synchronized (mFaceTrackScoreLock) {
            mFaceTrackScoresCopy = mFaceTrackScores.clone();
        }
        mNumFramesSinceReset++;
        mNumFramesUntilReset--;

        // Exponential moving average starting from zero: at a steady 20 fps the first frame yields
        // 1.0, so early refills of 3 times FPS and the 20 times FPS lost limit are small until the
        // average settles.
        mOpticalFlowFPS = 0.95 * mOpticalFlowFPS + 0.05 * mOpticalFlowTimer.fps();
        mOpticalFlowTimer.reset();
        //Verify the points that were found
        verifyPoints(mPointsNext, opticalFlowError, mFaceTrackScoresCopy, mGrayNext, data, width, height);

        Log.d(TAG, "Face Tracking FPS " + mOpticalFlowFPS);
        timer.logSeconds("findNextPointsWithOpticalFlow verify");
        timer.reset();

        //Exchange Previous and Next
        Bitmap tmp = mGrayPrevious;
        mGrayPrevious = mGrayNext;
        mGrayNext = tmp;
    }

    /**
     * Frame counters used to decide when to reset
     */
    private long mNumFramesSinceReset;
    private long mNumFramesUntilReset;
    private long mNumFramesWithNoFace;
    private long mNumFailedReset;

    /**
     * mOpticalFlowTimer measures the gap between flow frames for the FPS average; mErrorTimer
     * throttles findError.
     */
    private final FrameTimer mOpticalFlowTimer = new FrameTimer();
    private double mOpticalFlowFPS;
    private final FrameTimer mErrorTimer = new FrameTimer();

    /**
     * Small RGB bitmap
     */
    Bitmap mRGBReferenceSmall;
    Bitmap mRGBNextSmall;

    /**
     * Builds a box for one region from the reference points and another from the last accepted
     * points, expanded and clamped to the preview size, scales both to small-image pixels, and
     * returns the native correlation between the two crops. Callers pass only the four
     * FaceTrackScore values.
     */
    private double getDeformableCorrelation(int deformableType) {
        float[] bounds1 = null;
        float[] bounds2 = null;

        // Locked because verifyPoints rewrites mPointsPrevious on the flow thread.
        synchronized (mPointsPreviousLock) {
        switch (deformableType) {
            case FaceTrackScore.FACE:
                bounds1 = getFaceCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
                bounds2 = getFaceCoords(mPointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
                break;

            case FaceTrackScore.LEFT_EYE:
                bounds1 = getLeftEyeCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
                bounds2 = getLeftEyeCoords(mPointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
                break;

            case FaceTrackScore.RIGHT_EYE:
                bounds1 = getRightEyeCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
                bounds2 = getRightEyeCoords(mPointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
                break;

            case FaceTrackScore.MOUTH:
                bounds1 = getMouthCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
                bounds2 = getMouthCoords(mPointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
                break;

            default:
                Log.w(TAG, "Unsupported operation...");
                break;
        }
        }

        // Example: an expanded reference face box of 200 by 250 pixels gives 50 / 250 = 0.2, so a
        // box edge at x = 300 lands at x = 60 in the small image.
        double scale = getFaceTrackingScale();


        int[] bounds1Int = new int[4];
        int[] bounds2Int = new int[4];

        // The cast truncates, so small-image boxes can lose up to one pixel on each edge.
        for (int i = 0; i < 4; i++) {
            bounds1Int[i] = (int) (bounds1[i] * scale);
            bounds2Int[i] = (int) (bounds2[i] * scale);
        }

        return JNIWrapper.jniGetDeformableCorrelation(mRGBReferenceSmall, mRGBNextSmall, bounds1Int, bounds2Int);
    }


    /**
     * mFaceTrackScores here is the snapshot taken by the caller, hiding the field of the same
     * name; mKLTPoints is mPointsNext and is edited in place by every reset.
     */
    private void verifyPoints(float[] mKLTPoints, double optFlowReturn, double[] mFaceTrackScores, Bitmap grayNext, final byte[] data, final int width, final int height) {
        Assert.check(mKLTPoints.length == NUMBER_OF_FACEPOINTS, "Number of points must be " + NUMBER_OF_FACEPOINTS + " instead of " + mKLTPoints.length);

        // Kept so that later comparisons can tell whether any reset actually moved the points.
        float[] originalPoints = mKLTPoints.clone();

        //Preparation is done.  Now we must look at how corrupted it is.
        double resetThreshold = DEFAULT_FACE_RESET_THRESHOLD;
        boolean pointsBad = false;

        //The optical flow is considered failed once the frame budget is used up.
        boolean opticalFlowFailed = (mNumFramesUntilReset <= 0);

        // Refills the budget from the measured rate: at 15 fps the next forced check comes 45
        // frames later.
        if (opticalFlowFailed) {
            resetThreshold = Math.min(resetThreshold, MIN_FACE_RESET_THRESHOLD);
            mNumFramesUntilReset = (int) (3 * mOpticalFlowFPS);
        }

        // A failing geometry check both raises the threshold to the maximum and marks the points
        // bad, which steers this frame to the full-reset branch.
        boolean doGeometryMakeSense = doPointsMakeSense(mKLTPoints);
        if (!doGeometryMakeSense) {
            resetThreshold = Math.max(resetThreshold, MAX_FACE_RESET_THRESHOLD);
            pointsBad = true;
        }

        boolean leftEyeOK = true;
        boolean rightEyeOK = true;
        boolean mouthOK = true;
        boolean doesFaceMakesSense = true;

        if (mFaceTrackScores != null) {
            // A feature fails once its relative correlation deviation reaches 100% of its
            // reference.
            leftEyeOK = (mFaceTrackScores[FaceTrackScore.LEFT_EYE] < 1.0);
            rightEyeOK = (mFaceTrackScores[FaceTrackScore.RIGHT_EYE] < 1.0);
            mouthOK = (mFaceTrackScores[FaceTrackScore.MOUTH] < 1.0);

            // Mouth counts half. Example: eyes 1.5 and 1.2, mouth 1.0 sum to 3.2, so the face
            // stops making sense without being bad; above 10, or above 6 with the face score over
            // 2, the points are also marked bad.
            double scoreSum = mFaceTrackScores[FaceTrackScore.LEFT_EYE] + mFaceTrackScores[FaceTrackScore.RIGHT_EYE] + 0.5 * mFaceTrackScores[FaceTrackScore.MOUTH];
            if (scoreSum >= 3.0) {
                doesFaceMakesSense = false;
                if (scoreSum > 10.0) {
                    pointsBad = true;
                } else if ((scoreSum > 6.0) && (mFaceTrackScores[FaceTrackScore.FACE] > 2.0)) {
                    pointsBad = true;
                }
            }
        }

        if (pointsBad) {
            resetThreshold = Math.max(resetThreshold, BAD_POINTS_RESET_THRESHOLD);
        }

        // After this, each failed reset moves the threshold a tenth of the way to the maximum:
        // from 0.045 with 4 failures, 0.045 + 0.055 × 0.4 = 0.067; ten or more failures pin it at
        // 0.1.
        if (mForceFullReset) {
            resetThreshold = Math.max(resetThreshold, MAX_FACE_RESET_THRESHOLD);
        }

        //Fully reset if not valid, otherwise, if there are bad values present, reset partially.
        //The threshold grows towards the maximum with each failed reset.
        resetThreshold = Math.min((resetThreshold + (MAX_FACE_RESET_THRESHOLD - resetThreshold) * mNumFailedReset / 10.0), MAX_FACE_RESET_THRESHOLD);
        // Collects the boxes of regions that were reset, used only to draw them in the debug
        // output.
        List<RectF> listRectF = new ArrayList<RectF>();

        // The face box is read again here because canResetFace reads it through a separate locked
        // call, and it can change between the two reads.
        float[] cameraPoints = getCameraFaceCoordinates();
        if (canResetFace() && (cameraPoints != null)) {
            Log.d(TAG, "Verify points, yes we can reset");
            // Partial resets run only while every check passes and no full reset is forced;
            // otherwise a full reset is tried on even frame counts.
            if (doGeometryMakeSense && doesFaceMakesSense && !opticalFlowFailed && !mForceFullReset) {
                //Partial reset every 4 frames, the mode depends on partialReset.
                if (mNumFramesSinceReset%4==0) {
                    // Current face-box width over calibration width: 150 / 200 gives 0.75, passed
                    // to the native reset as the size ratio.
                    float ratio = (cameraPoints[2] - cameraPoints[0]) / (mCameraFaceCoordsRef[2] - mCameraFaceCoordsRef[0]);
                    if (partialReset%3==0) {
                        //Must make the correlation
                        if (!leftEyeOK || !rightEyeOK || !mouthOK) {
                            // The full-colour frame is converted only when an eye or the mouth
                            // failed, though only the eye resets below use it.
                            mRGBMemOpt2 = CameraUtils.convertCameraPreviewToBitmap(mRGBMemOpt2, data, width, height, CameraUtils.CameraOrientation.ROTATE0_NOFLIP, false);
                        }

                        if (!leftEyeOK) {
                            resetPartiallyDCC(mRGBMemOpt2, ResetFeature.LEFT_EYE, mKLTPoints, ratio);
                            listRectF.add(getBoundRectF(mKLTPoints, POINT_LEFT_EYE_START, POINT_LEFT_EYE_START + POINT_EYE_LENGTH));
                        }
                        if (!rightEyeOK) {
                            resetPartiallyDCC(mRGBMemOpt2, ResetFeature.RIGHT_EYE, mKLTPoints, ratio);
                            listRectF.add(getBoundRectF(mKLTPoints, POINT_RIGHT_EYE_START, POINT_RIGHT_EYE_START + POINT_EYE_LENGTH));
                        }
                        // In this mode the mouth is reset from its gray template on every fourth
                        // frame whatever mouthOK says, and its box is always added.
                        JNIWrapper.jniResetPointsPartially(grayNext, mGrayMouthTemplate, mKLTPoints, 2, ratio, 1.0f, 0.05);
                        listRectF.add(getBoundRectF(mKLTPoints, POINT_OUTER_MOUTH_START, POINT_INNER_MOUTH_START + POINT_INNER_MOUTH_LENGTH));
                    } else if (partialReset%3==1){
                        //Don't use correlation when we're in this mode.
                        if (!leftEyeOK) {
                            // Feature ids 0, 1 and 2 select left eye, right eye and mouth; each
                            // reset works on the gray frame with that feature's template.
                            JNIWrapper.jniResetPointsPartially(grayNext, mGrayLeftEyeTemplate, mKLTPoints, 0, ratio, 1.0f, 0.05);
                            listRectF.add(getBoundRectF(mKLTPoints, POINT_LEFT_EYE_START, POINT_LEFT_EYE_START + POINT_EYE_LENGTH));
                        }
                        if (!rightEyeOK) {
                            JNIWrapper.jniResetPointsPartially(grayNext, mGrayRightEyeTemplate, mKLTPoints, 1, ratio, 1.0f, 0.05);
                            listRectF.add(getBoundRectF(mKLTPoints, POINT_RIGHT_EYE_START, POINT_RIGHT_EYE_START + POINT_EYE_LENGTH));
                        }
                        if (!mouthOK) {
                            JNIWrapper.jniResetPointsPartially(grayNext, mGrayMouthTemplate, mKLTPoints, 2, ratio, 1.0f, 0.05);
                            listRectF.add(getBoundRectF(mKLTPoints, POINT_OUTER_MOUTH_START, POINT_INNER_MOUTH_START + POINT_INNER_MOUTH_LENGTH));
                        }
                    }
                }
            } else if (mNumFramesSinceReset % 2 == 0) {
                //Only reset every 2 frames in full reset mode
                JNIWrapper.jniResetPointsFully(grayNext, mGrayFaceTemplate, mGrayLeftEyeTemplate, mGrayRightEyeTemplate, mGrayMouthTemplate, mPointsReference, mKLTPoints, mCameraFaceCoordsRef, cameraPoints, TEMPLATE_FACE_SCALE, resetThreshold);

                // One box from the left eye's start to the inner mouth's end covers both eyes and
                // the mouth.
                listRectF.add(getBoundRectF(mKLTPoints, POINT_LEFT_EYE_START, POINT_INNER_MOUTH_START + POINT_INNER_MOUTH_LENGTH));

                // Only counted when the full reset was triggered by bad geometry, a bad face score
                // or a forced reset. Unchanged points count as a failure and raise the next
                // threshold; moved points clear the failure count and the frame counter. A reset
                // triggered only by the used-up budget leaves both alone.
                if (!doGeometryMakeSense || !doesFaceMakesSense || mForceFullReset) {
                    if (equalPoints(mKLTPoints, originalPoints)) {
                        mNumFailedReset++;
                    } else {
                        mNumFailedReset = 0;
                        mNumFramesSinceReset = 0;
                    }
                }
                // Cleared after one attempt whether or not the points moved.
                mForceFullReset = false;
            }

        } else {
            Log.d(TAG, "Verify points, no we cannot reset " + canResetFace() + " next " + (cameraPoints != null));
        }

        // The face counts as lost only when the points were judged bad and no reset changed them
        // this frame.
        boolean markAsLost = pointsBad && (equalPoints(mKLTPoints, originalPoints));

        if (markAsLost) {
            mNumFramesWithNoFace++;
        } else {
            mNumFramesWithNoFace = 0;
        }

        // At 15 fps that is more than 300 consecutive lost frames, or more than 100 failed full
        // resets.
        boolean needsFullReset = (mNumFramesWithNoFace > (int) (20 * mOpticalFlowFPS)) || (mNumFailedReset > 100);

        float[] displayPoints;
        // The accepted points are clamped to the preview rectangle and copied into mPointsNext
        // under the lock, so the next flow and the error thread both start from the same verified
        // set.
        synchronized (mPointsPreviousLock) {
        for (int i = 0; i < NUMBER_OF_FACEPOINTS; i += 2) {
            mPointsPrevious[i] = Math.min(Math.max(mKLTPoints[i], 0), mCameraPreviewWidth);
            mPointsPrevious[i + 1] = Math.min(Math.max(mKLTPoints[i + 1], 0), mCameraPreviewHeight);

        }
        System.arraycopy(mPointsPrevious, 0, mPointsNext, 0, mPointsPrevious.length);
        // Listeners get the points mapped around the camera-preview centre, not the raw unrotated
        // ones.
        displayPoints = mapFacePoints(mPointsPrevious, null, true);
        }

        if (mOnPointsUpdateListener != null) {
            mOnPointsUpdateListener.onPointsUpdated(MFLocalFaceTrack.this, displayPoints, markAsLost, needsFullReset);
        }

        // Debug colours: green for a passing feature score, red for a failing one, and gray
        // overriding both when lost; the mouth overlay shows only the outer mouth points.
        if (mDebugDelegate != null) {

            Points leftEye = new Points();
            leftEye.setData(Arrays.copyOfRange(displayPoints, POINT_LEFT_EYE_START, POINT_LEFT_EYE_START + POINT_EYE_LENGTH));
            if (leftEyeOK) {
                leftEye.setColor(Color.GREEN);
            } else {
                leftEye.setColor(Color.RED);
            }

            if (markAsLost) {
                leftEye.setColor(Color.GRAY);
            }

            Points rightEye = new Points();
            rightEye.setData(Arrays.copyOfRange(displayPoints, POINT_RIGHT_EYE_START, POINT_RIGHT_EYE_START + POINT_EYE_LENGTH));
            if (rightEyeOK) {
                rightEye.setColor(Color.GREEN);
            } else {
                rightEye.setColor(Color.RED);
            }

            if (markAsLost) {
                rightEye.setColor(Color.GRAY);
            }

            Points mouth = new Points();
            mouth.setData(Arrays.copyOfRange(displayPoints, POINT_OUTER_MOUTH_START, POINT_OUTER_MOUTH_START + POINT_OUTER_MOUTH_LENGTH));
            if (mouthOK) {
                mouth.setColor(Color.GREEN);
            } else {
                mouth.setColor(Color.RED);
            }

            if (markAsLost) {
                mouth.setColor(Color.GRAY);
            }

            List<Points> listPoints = new ArrayList<Points>();
            listPoints.add(leftEye);
            listPoints.add(rightEye);
            listPoints.add(mouth);
            mDebugDelegate.onPointsUpdated(MFLocalFaceTrack.this, listPoints);
            //Draw the refreshed portions of the face.
            float[] rectFCoords = new float[listRectF.size() * 4];
            for (int i = 0; i < listRectF.size(); i++) {
                RectF rect = listRectF.get(i);
                float[] bounds = new float[]{rect.left, rect.top, rect.right, rect.bottom};
                // Passing the same array as input and output maps the box in place through
                // mapFaceCoordinates' temporary clone.
                float[] displayContainer = mapFaceCoordinates(bounds, bounds, true);
                int index = i * 4;
                for (int j = 0; j < 4; j++) {
                    rectFCoords[index + j] = displayContainer[j];
                }
            }

            mDebugDelegate.onVerified(MFLocalFaceTrack.this, String.format("Points? %b, face? %b, frame? %b, bad? %b, lost? %b MODE %d", doGeometryMakeSense, doesFaceMakesSense, !opticalFlowFailed, pointsBad, markAsLost, partialReset%3),
                    String.format("Optical Flow error %.4f FPS %.2f" + " thresh %f" +
                            " \n nUntilReset %d, nSinceReset %d, nFailedReset %d", optFlowReturn, mOpticalFlowFPS, resetThreshold, mNumFramesUntilReset, mNumFramesSinceReset, mNumFailedReset), rectFCoords);
        }
    }

    /**
     * Runs on the flow thread, so the size check against mRGBReferenceSmall assumes the frame has
     * the dimensions of the calibration frame.
     */
    private void resetPartiallyDCC(Bitmap rgbNext, int resetPartiallyType, float[] mKLTPoints, float ratio) {
      /*
       * Takes the current frame (rgbNext), the feature to reset (resetPartiallyType),
       *  the marker positions (mKLTPoints), which are updated in place,
       *  and the ratio of the face tracking marker size (ratio).
       */

        RectF nextBound = null;
        Bitmap grayTemplate = null;
        double corrThreshold = 0;
        double corrThresholdMax = 0;

        double scale = getFaceTrackingScale();

        float[] scaledPoints = mKLTPoints.clone();
        float[] scaledPointsReference = mPointsReference.clone();

        // Points and reference points are both brought into small-image pixels, because the
        // template and frame passed to native code are at that scale.
        for (int i = 0; i < mKLTPoints.length; i++) {
            scaledPoints[i] *= scale;
            scaledPointsReference[i] *= scale;
        }

        // Scaled with the same truncating formula used for mRGBReferenceSmall, so equal source
        // sizes give equal small sizes.
        Bitmap mRGBMemOptSmall = BitmapLoader.scale(rgbNext, (int) (rgbNext.getWidth() * scale), (int) (rgbNext.getHeight() * scale), rgbNext.getConfig());
        Assert.check((mRGBMemOptSmall.getWidth() == mRGBReferenceSmall.getWidth()) && (mRGBMemOptSmall.getHeight() == mRGBReferenceSmall.getHeight()), "NOT SAME SIZE");

        if (resetPartiallyType == ResetFeature.LEFT_EYE) {
            nextBound = getLeftEyeBox(scaledPointsReference);
            expandRectF(nextBound, 1.5f, 1.5f);
            Log.d(TAG, "Reset left eye " + nextBound.width() + " " + nextBound.height());
            // Native matching is given a correlation window from half to 1.25 times the region's
            // reference correlation; the mouth window below reaches 1.5 times.
            corrThreshold = mLeftEyeCorrelationRef * 0.5;
            corrThresholdMax = mLeftEyeCorrelationRef * 1.25;
        } else if (resetPartiallyType == ResetFeature.RIGHT_EYE) {
            nextBound = getRightEyeBox(scaledPointsReference);
            corrThreshold = mRightEyeCorrelationRef * 0.5;
            corrThresholdMax = mRightEyeCorrelationRef * 1.25;
            expandRectF(nextBound, 1.5f, 1.5f);
            Log.d(TAG, "Reset right eye " + nextBound.width() + " " + nextBound.height());
        } else if (resetPartiallyType == ResetFeature.MOUTH) {
            nextBound = getMouthBox(scaledPointsReference);
            expandRectF(nextBound, 1.25f, 1.25f);
            corrThreshold = mMouthCorrelationRef * 0.5;
            corrThresholdMax = mMouthCorrelationRef * 1.5;
            Log.d(TAG, "Reset mouth " + nextBound.width() + " " + nextBound.height());
        } else {
            Log.e(TAG, "Unsupported!!!!!!!!!");
            return;
        }

        // An empty or inverted box returns early and leaves the points untouched.
        if ((nextBound.width() <= 0) || (nextBound.height() <= 0)) {
            Log.e(TAG, "Too small!!!!!!!!");
            return;
        }

        // Drawing the reference at minus the box's top-left corner crops the box into the
        // template; the size is truncated to whole pixels.
        grayTemplate = BitmapLoader.create((int) nextBound.width(), (int) nextBound.height(), mRGBReferenceSmall.getConfig());

        Canvas canvas = new Canvas(grayTemplate);
        canvas.drawBitmap(mRGBReferenceSmall, -nextBound.left, -nextBound.top, tmpPaint);

        JNIWrapper.jniResetPointsPartiallyDCC(mRGBMemOptSmall, grayTemplate, scaledPoints, resetPartiallyType, ratio, 1.0f, corrThreshold, corrThresholdMax);

        // Dividing by the same scale returns the adjusted points to preview pixels and writes them
        // back into the caller's array.
        for (int i = 0; i < mKLTPoints.length; i++)
        {
            mKLTPoints[i] = (float)(scaledPoints[i] / scale);
        }
        }

    /**
     * Must be set before calibration and tracking: the clamps, mappings and face-box checks all
     * use these values, which start at -1.
     */
    public   void setCameraPreviewSize(int width, int height)
    {
        mCameraPreviewWidth = width;
        mCameraPreviewHeight = height;
    }

    public void setDisplaySize(int width, int height)
    {
        mDisplayWidth = width;
        mDisplayHeight = height;
    }

    public int getCameraPreviewWidth()
    {
        return mCameraPreviewWidth;
    }

    public int getCameraPreviewHeight()
    {
        return mCameraPreviewHeight;
    }

    public int getDisplayWidth()
    {
        return mDisplayWidth;
    }

    public int getDisplayHeight()
    {
        return mDisplayHeight;
    }

    /**
     * Covers floats 4 to 39, so all eye and mouth points but not the first two points.
     */
    public static RectF getFaceBox(float[] mKLTPoints)
    {
        return getBoundRectF(mKLTPoints, POINT_LEFT_EYE_START, POINT_INNER_MOUTH_START + POINT_INNER_MOUTH_LENGTH);
    }

    public static RectF getLeftEyeBox(float[] mKLTPoints)
    {
        return getBoundRectF(mKLTPoints, POINT_LEFT_EYE_START, POINT_LEFT_EYE_START + POINT_EYE_LENGTH);
    }

    public static RectF getRightEyeBox(float[] mKLTPoints)
    {
        return getBoundRectF(mKLTPoints, POINT_RIGHT_EYE_START, POINT_RIGHT_EYE_START + POINT_EYE_LENGTH);
    }

    public static RectF getMouthBox(float[] mKLTPoints)
    {
        return getBoundRectF(mKLTPoints, POINT_OUTER_MOUTH_START, POINT_INNER_MOUTH_START + POINT_INNER_MOUTH_LENGTH);
    }

    /**
     * Walks x,y pairs from idxStart up to idxEnd and keeps the extremes. Example: points (10,5),
     * (30,2), (20,9) give left 10, top 2, right 30, bottom 9. An empty range yields left and top
     * at Float.MAX_VALUE and right and bottom at -Float.MAX_VALUE.
     */
    public static RectF getBoundRectF(float[] mKLTPoints, int idxStart, int idxEnd) {
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE;
        float yMax = -Float.MAX_VALUE;

        int length = idxEnd - idxStart;
        // An odd length would leave a half pair at the end of the range.
        Assert.check(length % 2 == 0, "Length must be multiple of two: " + length);

        while (idxStart < idxEnd) {
            float px = mKLTPoints[idxStart];
            float py = mKLTPoints[idxStart + 1];
            if (px < xMin) {
                xMin = px;
            }
            if (px > xMax) {
                xMax = px;
            }
            if (py < yMin) {
                yMin = py;
            }
            if (py > yMax) {
                yMax = py;
            }

            idxStart += 2;
        }

        RectF retVal = new RectF(xMin, yMin, xMax, yMax);
        return retVal;
    }

    public static float[] getFaceCoords(float[] mKLTPoints, int width, int height)
    {
        float[] face = getBoundCoords(mKLTPoints, POINT_LEFT_EYE_START, POINT_INNER_MOUTH_START + POINT_INNER_MOUTH_LENGTH,
                FACE_TRACK_FACE_SCALE, FACE_TRACK_FACE_SCALE, width, height);
        return face;
    }

    public static float[] getLeftEyeCoords(float[] mKLTPoints, int width, int height)
    {
        float[] leftEye = getBoundCoords(mKLTPoints, POINT_LEFT_EYE_START, POINT_LEFT_EYE_START + POINT_EYE_LENGTH,
                FACE_TRACK_EYE_SCALE, FACE_TRACK_EYE_SCALE, width, height);
        return leftEye;
    }

    public static float[] getRightEyeCoords(float[] mKLTPoints, int width, int height)
    {
        float[] rightEye = getBoundCoords(mKLTPoints, POINT_RIGHT_EYE_START, POINT_RIGHT_EYE_START + POINT_EYE_LENGTH,
                FACE_TRACK_EYE_SCALE, FACE_TRACK_EYE_SCALE, width, height);
        return rightEye;
    }

    public static float[] getMouthCoords(float[] mKLTPoints, int width, int height)
    {
        float[] mouth = getBoundCoords(mKLTPoints, POINT_OUTER_MOUTH_START, POINT_INNER_MOUTH_START + POINT_INNER_MOUTH_LENGTH,
                FACE_TRACK_MOUTH_SCALE, FACE_TRACK_MOUTH_SCALE, width, height);
        return mouth;
    }

    /**
     * Returns the region's bounding box grown by expandRectF and clamped to 0..width and
     * 0..height, as left, top, right, bottom. Example: x 100 to 140 with scale 2 becomes 80 to
     * 160, then clamped to the width.
     */
    public static float[] getBoundCoords(float[] mKLTPoints, int idxStart, int idxEnd, float scaleX, float scaleY, int width, int height)
    {
        Assert.check(mKLTPoints.length == NUMBER_OF_FACEPOINTS, "Number of points must be " + NUMBER_OF_FACEPOINTS + " not " + mKLTPoints.length);
        RectF rectF = getBoundRectF(mKLTPoints, idxStart, idxEnd);
        expandRectF(rectF, scaleX, scaleY);

        float[] bounds = new float[4];

        bounds[0] = Math.max(Math.min(rectF.left, width), 0);
        bounds[1] = Math.max(Math.min(rectF.top, height), 0);
        bounds[2] = Math.max(Math.min(rectF.right, width), 0);
        bounds[3] = Math.max(Math.min(rectF.bottom, height), 0);

        return bounds;
    }

    /**
     * Grows the box about its centre: width 40 with scaleX 1.5 gives an inset of 10, so left moves
     * out by 10 and right by 10, for a width of 60; a scale below 1 shrinks it.
     */
    public static void expandRectF(RectF rectF, float scaleX, float scaleY)
    {
        float insetX = (scaleX - 1.0f) * rectF.width() / 2.0f;
        float insetY = (scaleY - 1.0f) * rectF.height() / 2.0f;
        rectF.left -= insetX;
        rectF.top -= insetY;
        rectF.right += insetX;
        rectF.bottom += insetY;
    }

    /**
     * Exact float comparison; null arrays or different lengths give false, while two empty arrays
     * give true.
     */
    public static boolean equalPoints(float[] mPoints1, float[] mPoints2)
    {
        boolean isEqual = false;
        if ((mPoints1!=null) && (mPoints2!=null) && (mPoints1.length==mPoints2.length))
        {
            isEqual = true;
            for (int i=0;i < mPoints1.length; i++)
            {
                isEqual = isEqual && (mPoints1[i]==mPoints2[i]);
            }
        }
        return isEqual;
    }

    /**
     * Check if these points make sense.
     * The points are checked after mapping them with the camera orientation in camera preview size.
     */
    private boolean doPointsMakeSense(float[] points)
    {
        // All checks run on the points mapped around the camera-preview centre, the same mapping
        // updateReference used for the reference ratios.
        float[] displayPoints = points.clone();
        CameraUtils.mapFacePoints(points,displayPoints,mCameraOrientation,mCameraPreviewWidth/2.0f,mCameraPreviewHeight/2.0f,true);

        //Left eye look for right most left of left eye
        boolean lEyeRightOK = (displayPoints[8]>displayPoints[POINT_LEFT_EYE_START]);
        //Left eye look for bottom most point of left eye
        boolean lEyeBottomOK = (displayPoints[11]>displayPoints[7]);
        //Right eye look for right most right of right eye
        boolean rEyeRightOK = (displayPoints[16]>displayPoints[POINT_RIGHT_EYE_START]);
        //Right eye look for bottom most point of right eye
        boolean rEyeBottomOK = (displayPoints[19]>displayPoints[15]);
        //Mouth look for rightmost left
        boolean mouthRightLOK = (displayPoints[28]>displayPoints[POINT_OUTER_MOUTH_START]);
        //Mouth look for rightmost middle
        boolean mouthRightMOK = (displayPoints[31]>displayPoints[23]);
        //Mouth look for rightmost right
        boolean mouthRightROK = (displayPoints[31]>displayPoints[25]);
        //Mouth look for rightmost most right
        boolean mouthRightMMOK = (displayPoints[31]>displayPoints[27]);

        //Check that right eye is not bellow left eye
        boolean eyeBellowOK = (displayPoints[POINT_RIGHT_EYE_START+4]>displayPoints[POINT_LEFT_EYE_START]);

        // Both ratio checks divide by reference ratios that updateReference sets, so before a
        // calibration they compare against zero-initialised fields.
        boolean geometryRatio = doGeometryMakeSense(displayPoints);
        boolean perspectiveRatio = doPerspectiveMakeSense(displayPoints);

        boolean faceTooSmall = false;

        if (mCameraFaceCoordsRef!= null)
        {
            // Treats the first two points (floats 0 to 3) as a box and compares its area with the
            // calibration face box: a 200×200 reference gives 40000, and 80×90 = 7200 is below 20%
            // of that, so the face is too small.
            RectF faceRectNext = getBoundRectF(displayPoints, 0, 4);
            RectF faceRectRef = getBoundRectF(mCameraFaceCoordsRef, 0, 4);

            faceTooSmall = ((faceRectNext.width()*faceRectNext.height()) <  0.2f*(faceRectRef.width() *faceRectRef.height()));
        }

        boolean geometryMakesSense = lEyeRightOK && lEyeBottomOK && rEyeRightOK && rEyeBottomOK &&
                mouthRightLOK && mouthRightMOK && mouthRightROK && mouthRightMMOK && eyeBellowOK
                && geometryRatio && perspectiveRatio && !faceTooSmall;

        return geometryMakesSense;
    }
    /*
    Use the geometry measure

    These ratios are softer than perspective
	Width/Height for each eye and the mouth
    We would expect it to be the same within a certain range. Do the same for mouth to eye ratios.
    The mouth center should lie between the eye centers.
     */

    private boolean doGeometryMakeSense(float[] mPoints)
    {
        // Eye and mouth aspect ratios must stay within a factor of 2 of the reference,
        // mouth-to-eye areas within a factor of 3, and the mouth centre must lie between 10% and
        // 90% of the way from the left eye centre to the right one.
        float threshold = 2.0f;
        float threshold2 = 3.0f;
        float threshold3 = 0.1f;
        boolean geoOK = true;

        RectF lEye = getLeftEyeBox(mPoints);
        RectF rEye = getRightEyeBox(mPoints);
        RectF mouth = getMouthBox(mPoints);

        float geometryELRatio = lEye.width() / lEye.height();
        float geometryERRatio = rEye.width() / rEye.height();
        float geometryMRatio = mouth.width() / mouth.height();

        float geometryELRatioCmpToRef = geometryELRatio / mGeometryELRatio;
        float geometryERRatioCmpToRef = geometryERRatio / mGeometryERRatio;
        float geometryMRatioCmpToRef = geometryMRatio / mGeometryMRatio;

        // Example: reference eye ratio 2.0 and current 4.5 give 2.25, which exceeds 2, so the
        // geometry fails.
        geoOK = geoOK && !((geometryELRatioCmpToRef>threshold) || (geometryELRatioCmpToRef<(1.0f/threshold)));
        geoOK = geoOK && !((geometryERRatioCmpToRef>threshold) || (geometryERRatioCmpToRef<(1.0f/threshold)));
        geoOK = geoOK && !((geometryMRatioCmpToRef>threshold) || (geometryMRatioCmpToRef<(1.0f/threshold)));

        if (!geoOK)
        {
            Log.d(TAG, "Geometry ratio is wrong!");
        }

        // The later checks run only while earlier ones pass, so the log shows the first failing
        // stage.
        if (geoOK) {
            float geometryELMRatio = (mouth.width() * mouth.height()) / (lEye.width() * lEye.height());
            float geometryERMRatio = (mouth.width() * mouth.height()) / (rEye.width() * rEye.height());

            float geometryELMRatioCmpToRef = geometryELMRatio / mGeometryELMRatio;
            float geometryERMRatioCmpToRef = geometryERMRatio / mGeometryERMRatio;

            geoOK = geoOK && !((geometryELMRatioCmpToRef > threshold2) || (geometryELMRatioCmpToRef < (1.0f / threshold2)));
            geoOK = geoOK && !((geometryERMRatioCmpToRef > threshold2) || (geometryERMRatioCmpToRef < (1.0f / threshold2)));

            if (!geoOK)
            {
                Log.d(TAG, "Geometry ratio is wrong!");
            }
        }

        if (geoOK) {
            float distanceL = mouth.centerX() - lEye.centerX();
            float distanceR = rEye.centerX() - lEye.centerX();

            // Example: left eye centre at 100, right at 200, mouth at 150 gives 0.5 and passes; a
            // mouth at 195 gives 0.95 and fails.
            float ratio = distanceL / distanceR;

            if ((ratio < threshold3) || (ratio > (1 - threshold3))) {
                Log.d(TAG, "Mouth position is wrong!");
                geoOK = false;
            }
        }
        return geoOK;
    }

    /**
     * Compares eye spacing over the mouth's vertical distance below the eyes with the reference
     * ratio. Below half of it counts as a side-to-side turn, above double as a top-to-bottom tilt.
     * Example: reference 1.2 and current 0.5 fail as side-to-side, since 0.5 is below 0.6.
     */
    private boolean doPerspectiveMakeSense(float[] mPoints)
    {
        RectF lEye = getLeftEyeBox(mPoints);
        RectF rEye = getRightEyeBox(mPoints);
        RectF mouth = getMouthBox(mPoints);

        boolean perspectiveSane = true;

        float distanceEyes = rEye.centerX() - lEye.centerX();
        float distanceMouthToEyes = mouth.centerY() - ((lEye.centerY()+rEye.centerY())/2.0f);
        float ratio = distanceEyes/distanceMouthToEyes;
        boolean badPerspectiveSide = (ratio < 0.5*mGeometryEMRatio);
        boolean badPerspectiveTopBottom = (ratio > 2.0f*mGeometryEMRatio);
        perspectiveSane = perspectiveSane && !badPerspectiveSide && !badPerspectiveTopBottom;
        if (!perspectiveSane)
        {
            if (badPerspectiveSide)
                Log.d(TAG, "Bad perspective (side-to-side)");
            else
                Log.d(TAG, "Bad perspective (top-to-bottom)");
        }

        if (perspectiveSane)
        {
            float widthRatio = lEye.width() / rEye.width();
            float heightRatio = lEye.height() / rEye.height();
            boolean badEyeSizes = (widthRatio > 1.5) || (widthRatio < 0.67) || (heightRatio > 1.5) || (heightRatio < 0.67);
            // Unequal eye sizes beyond 1.5 or 0.67 fail only when the spacing ratio is at or above
            // the reference.
            perspectiveSane = perspectiveSane && !(badEyeSizes && (ratio >= mGeometryEMRatio));

            if (!perspectiveSane)
            {
                Log.d(TAG, "Bad eye sizes");
            }
        }

        return perspectiveSane;
    }

    /**
     * Depends only on the reference points, so it returns the same scale throughout a calibration
     * and changes only when updateReference replaces them.
     */
    private double getFaceTrackingScale()
    {
        float[] referenceFaceCoordinates = getFaceCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
        float w = referenceFaceCoordinates[2] - referenceFaceCoordinates[0];
        float h = referenceFaceCoordinates[3] - referenceFaceCoordinates[1];

        float ratio = FACE_TRACK_FACE_SIZE / Math.max(w, h);


        return ratio;
    }

    public void setCameraFaceCoordinates(Camera.Face face)
    {
        float[] faceCoords = null;
        // Needs a positive preview size; otherwise null is passed on, which clears the live face
        // box.
        if ((face!=null) && (face.rect!=null) && (getCameraPreviewWidth()>0) && (getCameraPreviewHeight()>0)) {
            int left = face.rect.left;
            int top = face.rect.top;
            int right = face.rect.right;
            int bottom = face.rect.bottom;

            //Camera.Face coordinates range from -1000 to 1000, map them to the preview size.
            faceCoords = new float[] {((float)left+1000.0f)/2000.0f*getCameraPreviewWidth(), ((float)top+1000.0f)/2000.0f*getCameraPreviewHeight(), ((float)right+1000.0f)/2000.0f*getCameraPreviewWidth(), ((float)bottom+1000.0f)/2000.0f*getCameraPreviewHeight()};

        }

        setCameraFaceCoordinates(faceCoords);
    }

    /**
     * Rejects null, any coordinate outside the preview, and zero width or height, each of which
     * clears the live box; an accepted box is stored as a clone.
     */
    public void setCameraFaceCoordinates(float[] faceCoords) {
        synchronized (mCameraFaceCoordsNextLock) {

            float cameraPreviewWidth = getCameraPreviewWidth();
            float cameraPreviewHeight = getCameraPreviewHeight();
            boolean isBad = (faceCoords==null) || (faceCoords[0]<0) || (faceCoords[0]>cameraPreviewWidth) ||
                    (faceCoords[1]<0) || (faceCoords[1]>cameraPreviewHeight) || (faceCoords[2]<0) ||
                    (faceCoords[2]>cameraPreviewWidth) || (faceCoords[3]<0) || (faceCoords[3]>cameraPreviewHeight) ||
                    ((faceCoords[2] - faceCoords[0])==0) || ((faceCoords[3] - faceCoords[1])==0);


            if (isBad) {
                mCameraFaceCoordsNext = null;
            } else {
                mCameraFaceCoordsNext = faceCoords.clone();
            }
        }
        // The debug delegate receives the coordinates as passed in, mapped for display, even when
        // validation rejected them.
        if (mDebugDelegate != null) {
            float[] facePointsInDisplay = faceCoords;

            if (facePointsInDisplay != null) {
                facePointsInDisplay = mapFaceCoordinates(faceCoords, null, true);
            }

            mDebugDelegate.onCameraFaceCoordsUpdated(MFLocalFaceTrack.this, facePointsInDisplay);
        }
    }

    /**
     * Returns a clone so callers can keep and edit it without touching the shared box.
     */
    public float[] getCameraFaceCoordinates()
    {
        float[] retVal = null;
        synchronized (mCameraFaceCoordsNextLock) {
            if (mCameraFaceCoordsNext != null) {
                retVal = mCameraFaceCoordsNext.clone();
            }
        }

        return retVal;
    }


    /**
     * Runs on the calibration thread; facePoints must have no more than 40 values, and the later
     * steps depend on the reference points being stored first.
     */
    private void updateReference(Bitmap rgbBitmap, Bitmap grayBitmap, int[] facePoints, Bitmap displayBitmap)
    {
        synchronized (mPointsPreviousLock) {
        int size = facePoints.length;
        for (int i = 0; i < size; i++)
        {
            mPointsReference[i] = facePoints[i];
        }

        // Reassigns the field to the array returned by mapFacePoints, a separate array with the
        // same mapped values, then seeds the previous and next points from it so flow starts at
        // the reference.
        mPointsReference = mapFacePoints(mPointsReference, mPointsReference, false);

        System.arraycopy(mPointsReference, 0, mPointsPrevious, 0, mPointsReference.length);
        System.arraycopy(mPointsReference, 0, mPointsNext, 0, mPointsReference.length);
        }

        //Transfer the data to scaled bitmap
        double scale = getFaceTrackingScale();

        mRGBReferenceSmall = BitmapLoader.scale(rgbBitmap, (int) (rgbBitmap.getWidth() * scale), (int) (scale * rgbBitmap.getHeight()), Bitmap.Config.ARGB_8888);

        //Update average RGB.
        JNIWrapper.jniGetRGBAverage(mRGBReferenceSmall, mAverageRGBReference);

        //Update ratios
        float[] displayedReferencePoints = mapFacePoints(mPointsReference, null, true);
        RectF lEye = getLeftEyeBox(displayedReferencePoints);
        RectF rEye = getRightEyeBox(displayedReferencePoints);
        RectF mouth = getMouthBox(displayedReferencePoints);

        mGeometryELRatio = lEye.width() / lEye.height();
        mGeometryERRatio = rEye.width() / rEye.height();
        mGeometryMRatio = mouth.width() / mouth.height();

        mGeometryELMRatio = (mouth.width() * mouth.height()) / (lEye.width() * lEye.height());
        mGeometryERMRatio = (mouth.width() * mouth.height()) / (rEye.width() * rEye.height());
        mGeometryEMRatio = rEye.centerX() - lEye.centerX();
        mGeometryEMRatio /= mouth.centerY() - ((lEye.centerY() + rEye.centerY()) / 2.0f);

        // Captures whatever face box findFace last accepted; if none exists yet, no templates are
        // built and resets stay disabled until a later calibration.
        mCameraFaceCoordsRef = getCameraFaceCoordinates();

        //Update templates
        if (mCameraFaceCoordsRef != null) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            RectF leftEye = getLeftEyeBox(mPointsReference);
            RectF rightEye = getRightEyeBox(mPointsReference);
            RectF mouth2 = getMouthBox(mPointsReference);

            // Eye and mouth templates are cropped from the unrotated gray frame at the unmapped
            // reference boxes and stored as ALPHA_8.
            mGrayLeftEyeTemplate = BitmapLoader.create((int) leftEye.width(), (int) leftEye.height(), Bitmap.Config.ALPHA_8);
            Canvas canvas1 = new Canvas(mGrayLeftEyeTemplate);
            canvas1.drawBitmap(grayBitmap, -leftEye.left, -leftEye.top, paint);

            mGrayRightEyeTemplate = BitmapLoader.create((int) rightEye.width(), (int) rightEye.height(), Bitmap.Config.ALPHA_8);
            Canvas canvas2 = new Canvas(mGrayRightEyeTemplate);
            canvas2.drawBitmap(grayBitmap, -rightEye.left, -rightEye.top, paint);

            mGrayMouthTemplate = BitmapLoader.create((int) mouth2.width(), (int) mouth2.height(), Bitmap.Config.ALPHA_8);
            Canvas canvas3 = new Canvas(mGrayMouthTemplate);
            canvas3.drawBitmap(grayBitmap, -mouth2.left, -mouth2.top, paint);

            // The face template is the calibration face box drawn at half size with filtering: a
            // 200×240 box becomes 100×120.
            Rect from = new Rect((int) mCameraFaceCoordsRef[0], (int) mCameraFaceCoordsRef[1], (int) mCameraFaceCoordsRef[2], (int) mCameraFaceCoordsRef[3]);
            RectF to = new RectF(0, 0, (int) ((mCameraFaceCoordsRef[2] - mCameraFaceCoordsRef[0]) * TEMPLATE_FACE_SCALE), (int) ((mCameraFaceCoordsRef[3] - mCameraFaceCoordsRef[1]) * TEMPLATE_FACE_SCALE));

            mGrayFaceTemplate = BitmapLoader.create((int) to.width(), (int) to.height(), Bitmap.Config.ALPHA_8);
            Canvas canvasFace = new Canvas(mGrayFaceTemplate);

            paint.setFilterBitmap(true);
            canvasFace.drawBitmap(grayBitmap, from, to, paint);
        }

        if (mDebugDelegate != null) {
            mDebugDelegate.onReferenceUpdated(MFLocalFaceTrack.this, displayBitmap, displayedReferencePoints);
        }
    }
}
