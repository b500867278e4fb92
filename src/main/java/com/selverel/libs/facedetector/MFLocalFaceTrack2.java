/*
 * Tracks facial feature points across camera frames. calibrate detects points on one bitmap and
 * builds reference data from it: a small color image, gray feature templates and geometry ratios.
 * findNextPointsWithOpticalFlow moves the points from frame to frame, and verifyPoints checks them
 * and re-anchors them against that reference. Two worker threads run beside this path: one does
 * calibration and periodic correlation scoring (findError), the other finds the face rectangle
 * (findFace). Their results reach the optical-flow path through the lock-guarded score and
 * face-coordinate arrays. findError does nothing until a calibration has produced the small
 * reference image, and full or partial resets need the templates that calibration builds.
 */
package com.selverel.libs.facedetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import com.selverel.libs.facedetector.drawables.PointsDrawable;
import com.selverel.libs.facedetector.nativelink.JNIWrapper;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.util.Assert;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.FrameTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MFLocalFaceTrack2
{
	/**
	 * Indices point into a flat array of x,y pairs (even index x, odd index y). Indices 0–3 are
	 * read as two corner points, the left eye is 4–11, the right eye 12–19, the outer mouth 20–31
	 * and the inner mouth 32–39.
	 */
	public static final int POINT_LEFT_EYE_START = 4;
	public static final int POINT_EYE_LENGTH = 8;

	public static final int POINT_RIGHT_EYE_START = POINT_LEFT_EYE_START + POINT_EYE_LENGTH;
	public static final int POINT_OUTER_MOUTH_START = POINT_RIGHT_EYE_START + POINT_EYE_LENGTH;

	public static final int POINT_OUTER_MOUTH_LENGTH = 12;

	public static final int POINT_INNER_MOUTH_START = POINT_OUTER_MOUTH_START + POINT_OUTER_MOUTH_LENGTH;
	public static final int POINT_INNER_MOUTH_LENGTH = 8;
	
	static final String TAG = MFLocalFaceTrack2.class.getSimpleName();

	/**
	 * 32 + 8 = 40 floats, or 20 points. verifyPoints and getBoundCoords assert this length.
	 */
	public static final int NUMBER_OF_FACEPOINTS = POINT_INNER_MOUTH_START + POINT_INNER_MOUTH_LENGTH;
	/**
	 * Halves the face template built in updateReference, and is passed to jniResetPointsFully so
	 * the native code can relate the template to full-size frames.
	 */
	public static final float    TEMPLATE_FACE_SCALE = 0.5f;
	/**
	 * Expansion factors that getBoundCoords applies around the bounding box of each region before
	 * clamping it to the bitmap.
	 */
	public static final float FACE_TRACK_FACE_SCALE = 1.5f;
	public static final float FACE_TRACK_EYE_SCALE = 2.0f;
	public static final float FACE_TRACK_MOUTH_SCALE = 1.5f;
	/**
	 * findError stores this many first correlation samples per region, and the next call averages
	 * them into the reference correlations.
	 */
	public static final int    NUMBER_OF_CORRELATION = 5;
	/**
	 * Frames before a timed reset in verifyPoints. After the first countdown expires, the count is
	 * replaced by about three seconds' worth of frames at the smoothed FPS.
	 */
	public static final int DEFAULT_NUM_FRAMES_UNTIL_RESET = 50;

	/**
	 * getFaceTrackingScale scales the longest side of the reference face box to this many pixels.
	 * For example, a 200 px box gives a scale of 0.25.
	 */
	public static final int FACE_TRACK_FACE_SIZE = 50; 
	/**
	 * The raw native optical-flow error is divided by this before verifyPoints receives it.
	 */
	public static final double OPTICAL_FLOW_SCORE_CONSTANT = 50.0;

	/**
	 * Thresholds passed to jniResetPointsFully. verifyPoints raises the threshold to at least 0.10
	 * for invalid geometry or a forced reset, to at least 0.08 for bad points, and lowers it to
	 * 0.04 for a timed reset.
	 */
	public static final double MAX_FACE_RESET_THRESHOLD = 0.10;
	public static final double DEFAULT_FACE_RESET_THRESHOLD = 0.045;
	public static final double MIN_FACE_RESET_THRESHOLD = 0.04;
	public static final double BAD_POINTS_RESET_THRESHOLD = 0.08;

	/**
	 * When true, the next optical-flow frame reseeds the previous gray image and the frame
	 * counters. The constructor and calibrate set it.
	 */
	boolean mResetOpticalFlow;
	/**
	 * When true, the next findError job restarts correlation sampling from zero.
	 */
	boolean mResetFaceTrack;
	/**
	 * Count of findError samples: 0–4 fill the sample arrays, 5 averages them, and larger values
	 * produce scores.
	 */
	private int mNumErrorTrack;
	private int mNumErrorTrackSkips;
	private int mNumFaceTrackSkips;
	/**
	 * Frames since the last effective reset. Its parity, and its value modulo 4, decide when
	 * verifyPoints may reset.
	 */
	private long mNumFramesSinceReset;
	/**
	 * Countdown to a timed full reset. At zero or below, the next verifyPoints treats the frame as
	 * overdue.
	 */
	private long mNumFramesUntilReset;
	/**
	 * Consecutive frames judged lost. Past 20 seconds' worth of frames, the listener is told that
	 * a new face is needed.
	 */
	private long mNumFramesWithNoFace;
	/**
	 * Consecutive quality-triggered full resets that left the points unchanged. It pushes the
	 * threshold toward the maximum, and above 100 it requests a new face.
	 */
	private long mNumFailedReset;
	private final FrameTimer mOpticalFlowTimer;
	/**
	 * Exponential moving average of the optical-flow frame rate. It scales the timed-reset
	 * countdown and the lost-face limit.
	 */
	private double mOpticalFlowFPS;
	/**
	 * Set by forceFullReset and calibrate. It stays set until verifyPoints actually runs a full
	 * reset.
	 */
	boolean mForceFullReset;

	/**
	 * Gray-scale (ALPHA_8) template of the reference face, created in updateReference.
	 */
	Bitmap mGrayFaceTemplate;
	/**
	 * Gray-scale (ALPHA_8) template of the reference left eye, created in updateReference.
	 */
	Bitmap mGrayLeftEyeTemplate;
	/**
	 * Gray-scale (ALPHA_8) template of the reference right eye, created in updateReference.
	 */
	Bitmap mGrayRightEyeTemplate;
	/**
	 * Gray-scale (ALPHA_8) template of the reference mouth, created in updateReference.
	 */
	Bitmap mGrayMouthTemplate;

	/**
	 * Camera face rectangle (left, top, right, bottom in preview pixels) captured at calibration.
	 * It is null if no rectangle was known then, and in that case no templates are built.
	 */
	float[]     mCameraFaceCoordsRef;

	/** Face points of the reference frame, set in updateReference. */
	float[] 	mPointsReference;
	/** Face points of the previous frame. */
	float[] 	mPointsPrevious;
	/** Face points computed for the next frame. */
	float[]     mPointsNext;

	/**
	 * Paint reused for the feature crops in resetPartiallyDCC.
	 */
	Paint tmpPaint = new Paint();

	/**
	 * This value modulo 3 picks the partial-reset mode in verifyPoints. 0 uses color correlation
	 * for the eyes and always resets the mouth from its template, 1 uses gray templates for each
	 * failing feature, and any other remainder does no partial reset.
	 */
	public int partialReset = 0;

	/** Average RGB of the small reference image. */
	int[] mAverageRGBReference; 
	/** First correlation samples from getDeformableCorrelation, averaged into the references below. */
	double[] mFaceCorrelations;
	double[] mLeftEyeCorrelations;
	double[] mRightEyeCorrelations;
	double[] mMouthCorrelations;
	/** Averages of the first getDeformableCorrelation samples. */
	double mFaceCorrelationRef;
	double mLeftEyeCorrelationRef;
	double mRightEyeCorrelationRef;
	double mMouthCorrelationRef;

	/**
	 * Optional receiver of diagnostics. Each callback runs on whichever thread produced the data.
	 */
	DebugDelegate mDebugDelegate;

	/**
	 * onDifferenceObtained and onReferenceUpdated run on the calibration/error worker.
	 * onCameraFaceCoordsUpdated runs on the caller of setCameraFaceCoordinates, which includes the
	 * face-tracking worker. onPointsUpdated and onVerified run on the thread calling
	 * findNextPointsWithOpticalFlow.
	 */
	public static interface DebugDelegate
	{
		public void onCameraFaceCoordsUpdated(MFLocalFaceTrack2 sender, float[] parCoord);
		public void onReferenceUpdated(MFLocalFaceTrack2 sender, Bitmap parBitmap, float[] parFacePoints);
		public void onPointsUpdated(MFLocalFaceTrack2 sender, List<PointsDrawable.Points> parPoints);
		public void onVerified(MFLocalFaceTrack2 sender, String parReason, String parPointResourceSummary, float[] parOthers);
		public void onDifferenceObtained(MFLocalFaceTrack2 sender, String parText0, String parText1, String parText2, String parText3);
	}
	
	/**
	 * Both callbacks run on the calibration worker thread. The finished flag reports whether face
	 * points were detected.
	 */
	public static interface OnCalibrateListener {
		public void onCalibrateStarted(MFLocalFaceTrack2 sender, Bitmap parBitmap);
		public void onCalibrateFinished(MFLocalFaceTrack2 sender, boolean parSuccess);
	}
	
	/**
	 * Called once per optical-flow frame with a private copy of the clamped points. parIsBadFrame
	 * carries lostFace and parNeedsReset carries needsNewFace from verifyPoints.
	 */
	public static interface OnPointsUpdateListener {
		public void onPointsUpdated(MFLocalFaceTrack2 sender, float[] parPoints, boolean parIsBadFrame, boolean parNeedsReset); 
	}
	
	/**
	 * Fired only after a successful calibration, with the calibration bitmap and a copy of the new
	 * reference points.
	 */
	public static interface OnFrameResetListener {
		public void onFrameReset(MFLocalFaceTrack2 sender, Bitmap parColorBitmap, float[] parNewPoints);
	}
	
	OnCalibrateListener mOnCalibrateListener;
	OnPointsUpdateListener mOnPointsUpdateListener;
	OnFrameResetListener mOnFrameResetListener;

	public void setOnCalibrateListener(OnCalibrateListener parListener) {
		mOnCalibrateListener = parListener;
	}
	
	public void setOnPointsUpdateListener(OnPointsUpdateListener parListener) {
		mOnPointsUpdateListener = parListener;
	}
	
	public void setOnFrameResetListener(OnFrameResetListener parListener) {
		mOnFrameResetListener = parListener;
	}
	
	public void setDebugDelegate(DebugDelegate parDebugDelegate)
	{
		mDebugDelegate = parDebugDelegate;
	}

	/**
	 * The next verifyPoints that is allowed to reset does a full reset at the maximum threshold.
	 * The flag clears only once jniResetPointsFully has run on an even frame count.
	 */
	public void forceFullReset()
	{
		mForceFullReset = true;
	}

	/**
	 * True only when both a calibration-time face rectangle and a current, validated one exist.
	 */
	public boolean isFaceTrackingCoordsAvailable()
	{
		return mCameraFaceCoordsRef != null && getCameraFaceCoordinates() != null;
	}

	/**
	 * Full preconditions for any template-based reset: all four gray templates from
	 * updateReference and both face rectangles.
	 */
	public boolean canResetFace()
	{
		return mGrayFaceTemplate != null 
				&& mGrayLeftEyeTemplate != null && mGrayRightEyeTemplate != null 
				&& mGrayMouthTemplate != null && isFaceTrackingCoordsAvailable();
	}

	/**
	 * Guarded by mFaceTrackScoreLock.
	 */
	double[]    mFaceTrackScores;

	/**
	 * Feature codes passed as pointType to the native partial-reset calls and to
	 * resetPartiallyDCC.
	 */
	static public class ResetFeature
	{
		final public static int LEFT_EYE = 0;
		final public static int RIGHT_EYE = 1;
		final public static int MOUTH = 2;
		final public static int ALL = 3;
	}

	/**
	 * Indices into mFaceTrackScores and selectors for getDeformableCorrelation. SIZE is the array
	 * length.
	 */
	static public class FaceTrackScore
	{
		final public static int FACE  = 0;
		final public static int LEFT_EYE  = 1;
		final public static int RIGHT_EYE = 2;
		final public static int MOUTH = 3;
		final public static int SIZE = 4;
	}

	/**
	 * Set from each bitmap by setCameraPreviewSize, and -1 before the first one. Used for clamping
	 * points and for mapping Camera.Face rectangles.
	 */
	int mCameraPreviewWidth;
	int mCameraPreviewHeight;

	/**
	 * Always mirrors the preview size.
	 */
	int mDisplayWidth;
	int mDisplayHeight;

	/**
	 * Guarded by mCameraFaceCoordsNextLock.
	 */
	float[]     mCameraFaceCoordsNext;
	/**
	 * Guards mPointsPrevious between the writes in verifyPoints and the reads in
	 * getDeformableCorrelation on the error thread.
	 */
	final Object mPointsPreviousLock    = new Object();
	final Object mCameraFaceCoordsNextLock = new Object();
	final Object mFaceTrackScoreLock = new Object();

	/**
	 * Zeroes the point, color and correlation arrays, then creates both worker threads, connects
	 * them to the activity's signals and starts them before any work is posted.
	 */
	public MFLocalFaceTrack2(SignalActivity ph)
	{
		mPointsReference = new float[NUMBER_OF_FACEPOINTS];
		for (int i = 0; i < mPointsReference.length; i++)
		{
			mPointsReference[i] = 0.0f;
		}	
		mPointsPrevious = mPointsReference.clone();
		mPointsNext = mPointsReference.clone();

		mAverageRGBReference  = new int[3];
		for (int i = 0; i < mAverageRGBReference.length; i++) {
			mAverageRGBReference[i] = 0;
		}

		mFaceCorrelations     = new double[NUMBER_OF_CORRELATION];
		for (int i = 0; i < mFaceCorrelations.length; i++) {
			mFaceCorrelations[i] = 0.0;
		}

		mLeftEyeCorrelations = mFaceCorrelations.clone();
		mRightEyeCorrelations= mFaceCorrelations.clone();
		mMouthCorrelations = mFaceCorrelations.clone();

		mFaceCorrelationRef = 0.0f;
		mLeftEyeCorrelationRef = 0.0f;
		mRightEyeCorrelationRef= 0.0f;
		mMouthCorrelationRef = 0.0f;

		mCameraPreviewWidth = -1;
		mCameraPreviewHeight = -1;

		mDisplayWidth = -1;
		mDisplayHeight= -1;

		mCameraFaceCoordsNext   = null;

		mFaceTrackScores = new double[FaceTrackScore.SIZE];
		for (int i = 0; i < mFaceTrackScores.length; i++) {
			mFaceTrackScores[i] = 0.0;
		}

		mCalibrateAndErrorThread = new WorkerThread(); 
		mFaceTrackingThread = new WorkerThread();

		ph.getSignals().connectAll(mCalibrateAndErrorThread);
		ph.getSignals().connectAll(mFaceTrackingThread);
		
		mCalibrateAndErrorThread.start();
		mFaceTrackingThread.start();

		mIsCalibrating = false;
		mResetOpticalFlow = true;
		mResetFaceTrack = true;
		mNumErrorTrack = 0;
		mNumErrorTrackSkips = 0;
		mNumFaceTrackSkips = 0;
		mNumFramesSinceReset = 0;
		mNumFramesUntilReset = DEFAULT_NUM_FRAMES_UNTIL_RESET;
		mNumFramesWithNoFace = 0;
		mNumFailedReset = 0;
				
		mOpticalFlowTimer = new FrameTimer();
		
		mOpticalFlowFPS = 0.0;
		
		mErrorTimer = new FrameTimer();
	}

	WorkerThread mCalibrateAndErrorThread;
	WorkerThread mFaceTrackingThread;
	boolean mIsCalibrating;

	/**
	 * Returns false without doing anything if a calibration is still pending. Otherwise it queues
	 * the work and returns true at once, and the outcome arrives through the listeners.
	 * mIsCalibrating is set here on the caller's thread and cleared on the worker, and
	 * rgbBmpCorrected must stay valid until the worker has used it.
	 */
	public boolean calibrate(final Bitmap rgbBmpCorrected) 
	{		
		// The preview size comes from this bitmap, so later clamping and Camera.Face mapping use
		// its dimensions.
		setCameraPreviewSize(rgbBmpCorrected.getWidth(), rgbBmpCorrected.getHeight());
		boolean result;
		if (mIsCalibrating) {
			result = false;
			Log.d(TAG, "Already calibrating");
		} else {
			result = true;
			
			mIsCalibrating = true;
			mCalibrateAndErrorThread.clear();
			mCalibrateAndErrorThread.post(new Runnable() {
				public void run() {	
					
					if (mOnCalibrateListener != null) {
						mOnCalibrateListener.onCalibrateStarted(MFLocalFaceTrack2.this, rgbBmpCorrected);
					}

					// The copy becomes the color source for the small reference image, and the
					// gray version is the source for the templates.
					Bitmap rgbDebug = JNIWrapper.copy(rgbBmpCorrected, null);
					Bitmap grayBmp = JNIWrapper.convertToGreyscale(rgbBmpCorrected, null);
					// Returns pixel coordinates as ints, or null if no face is found.
					// updateReference copies them into the float reference array.
					int[] facePoints = MFLocalFaceDetect.detect(rgbBmpCorrected);

					boolean facePointsFound;
					if (facePoints != null) { 
						Log.d(TAG, "Face detection success");
						facePointsFound = true;
						updateReference(rgbDebug, grayBmp, facePoints, rgbBmpCorrected);
						
					} else {
						facePointsFound = false; 
						Log.e(TAG, "Face detection failed");
					}
					
					// Set only after updateReference, so optical flow and findError keep skipping
					// while the reference changes. After that, the next optical-flow frame
					// reseeds, the next error job restarts sampling, and the next verify does a
					// full reset.
					mResetOpticalFlow = true;
					mResetFaceTrack = true;
					mIsCalibrating = false;
					mForceFullReset = true;
					
					if (mOnCalibrateListener != null) {
						mOnCalibrateListener.onCalibrateFinished(MFLocalFaceTrack2.this, facePointsFound);
					}
					
					if (facePointsFound && mOnFrameResetListener != null) {
						mOnFrameResetListener.onFrameReset(MFLocalFaceTrack2.this, rgbBmpCorrected, mPointsReference.clone());
					}
				}				
			});
		}

		return result;
	}
	
	/**
	 * mRGBReferenceSmall stays null until a calibration finds a face, and findError refuses to
	 * work until then. mRGBNextSmall is the latest frame scaled to the same size, and the MemOpt
	 * bitmaps are copy buffers reused across calls.
	 */
	Bitmap mRGBNextSmall;
	Bitmap mRGBReferenceSmall;
	Bitmap mRGBMemOpt;
	Bitmap mRGBMemOpt2;
	/**
	 * Drops the frame and counts a skip if the face-tracking worker is busy, so a null bitmap is
	 * only rejected once the worker is idle. Recycling is checked again on the worker, because the
	 * bitmap may be recycled between posting and running.
	 */
	public void findFace(final Bitmap data)
	{
		if (!mFaceTrackingThread.isIdle()) {
			mNumFaceTrackSkips++;
			Log.d(TAG, "Skipping find face");
			return;
		}
		
		if (data == null) {
			throw new NullPointerException("data is null");
		}
		
		if (mNumFaceTrackSkips > 0) {
			Log.d(TAG, "We skipped " + mNumFaceTrackSkips + " face tracking calls");
			mNumFaceTrackSkips = 0;
		}
		
		if (data.isRecycled()) {
			throw new RuntimeException("you must not give a recycled bitmap");
		}
		
		JNIWrapper.checkValidBitmap(data);
		mFaceTrackingThread.post(new Runnable() {
			public void run() {
				Log.d(TAG, "Find face called");
				if (data.isRecycled())
				{
					throw new RuntimeException("bitmap got recycled before we could use it");	
				}

				JNIWrapper.checkValidBitmap(data);
				// The result goes through setCameraFaceCoordinates, which also rejects rectangles
				// outside the preview or with zero size.
				float[] cameraFaceCoords = JNIWrapper.faceDetectionWithOpenCV2(data);

				// an all-zero rectangle means no face was found
				if (cameraFaceCoords != null && cameraFaceCoords[0] == 0.0f && cameraFaceCoords[1] == 0.0f && cameraFaceCoords[2] == 0.0f &&  cameraFaceCoords[3] == 0.0f) {
					cameraFaceCoords = null;
				}

				setCameraFaceCoordinates(cameraFaceCoords);
			}
		});
	}

	/**
	 * Limits findError to one queued job per 500 ms.
	 */
	private final FrameTimer mErrorTimer;

	/**
	 * Skips while calibrating, before a reference exists, or while the worker is busy. The queued
	 * job scores how far each region's correlation between the reference and the current frame has
	 * drifted from its baseline. For example, a reference of 0.80 and a current value of 0.60 give
	 * |0.60 − 0.80| / 0.80 = 0.25.
	 */
	public void findError(final Bitmap data)
	{
		if (mIsCalibrating) {
			mNumErrorTrackSkips++;
			Log.d(TAG, "Calibrating... skipping error tracking");
		} else if (mRGBReferenceSmall == null)
		{
			mNumErrorTrackSkips++;
			Log.d(TAG, "Reference image not ready.  Must calibrate first.");
		} else {
			if (!mCalibrateAndErrorThread.isIdle())
			{
				mNumErrorTrackSkips++;
			} else {
				if (mNumErrorTrackSkips > 0) {
					Log.d(TAG,"We skipped " + mNumErrorTrackSkips + " error tracking calls");
					mNumErrorTrackSkips = 0;
				}
				
				if (mErrorTimer.elapsedMillis() >= 500) {
					mErrorTimer.reset();
					
					mCalibrateAndErrorThread.post(new Runnable() {
						public void run() {	
							if (mResetFaceTrack) {
								mNumErrorTrack = 0;
								mResetFaceTrack = false;
							}

							// Copies into the reused buffer on the worker, so data must still be
							// valid when the job runs.
							mRGBMemOpt = JNIWrapper.copy(data, mRGBMemOpt);				
							// Scaled to the exact size of the small reference so the native
							// correlation compares images of equal size.
							mRGBNextSmall = BitmapLoader.scale(mRGBMemOpt, mRGBReferenceSmall.getWidth(), mRGBReferenceSmall.getHeight(), Bitmap.Config.ARGB_8888);

							// The clone only supplies a three-element output array for the native
							// average.
							int[] rgbAverage = mAverageRGBReference.clone();
							JNIWrapper.jniGetRGBAverage(mRGBNextSmall, rgbAverage);
							int[] diffRGB = new int[3];
							for (int i = 0; i < diffRGB.length; i++) {
								diffRGB[i] = mAverageRGBReference[i] - rgbAverage[i];
							}

							final double d = getDeformableCorrelation(FaceTrackScore.FACE);
							final double f = getDeformableCorrelation(FaceTrackScore.LEFT_EYE);
							final double g = getDeformableCorrelation(FaceTrackScore.RIGHT_EYE);
							final double e = getDeformableCorrelation(FaceTrackScore.MOUTH);

							if (mNumErrorTrack < NUMBER_OF_CORRELATION) {
								mFaceCorrelations[mNumErrorTrack] = d;
								mLeftEyeCorrelations[mNumErrorTrack] = f;
								mRightEyeCorrelations[mNumErrorTrack] = g;
								mMouthCorrelations[mNumErrorTrack] = e;
							}
							else if (mNumErrorTrack == NUMBER_OF_CORRELATION)
							{
								// enough samples: average them into the references
								double sumF = 0.0, sumG = 0.0, sumE = 0.0, sumD = 0.0;
								for (int i = 0; i < NUMBER_OF_CORRELATION; i++) {
									sumD += mFaceCorrelations[i];
									sumF += mLeftEyeCorrelations[i];
									sumG += mRightEyeCorrelations[i];
									sumE += mMouthCorrelations[i];
								}
								mFaceCorrelationRef = sumD/NUMBER_OF_CORRELATION;
								mLeftEyeCorrelationRef = sumF/NUMBER_OF_CORRELATION;
								mRightEyeCorrelationRef = sumG/NUMBER_OF_CORRELATION;
								mMouthCorrelationRef = sumE/NUMBER_OF_CORRELATION;					
							}  
							else {
								// relative difference to the references
								synchronized(mFaceTrackScoreLock) {
									mFaceTrackScores[FaceTrackScore.FACE] = Math.abs(d - mFaceCorrelationRef)/mFaceCorrelationRef;
									mFaceTrackScores[FaceTrackScore.LEFT_EYE] = Math.abs(f - mLeftEyeCorrelationRef)/mLeftEyeCorrelationRef;
									mFaceTrackScores[FaceTrackScore.RIGHT_EYE] = Math.abs(g - mRightEyeCorrelationRef)/mRightEyeCorrelationRef;
									mFaceTrackScores[FaceTrackScore.MOUTH] = Math.abs(e - mMouthCorrelationRef)/mMouthCorrelationRef;
								}
							}

							mNumErrorTrack++;
							// Wraps to 6 rather than 0, which keeps the counter in the scoring
							// stage so the baselines are not recomputed.
							if (mNumErrorTrack == Integer.MAX_VALUE)
							{
								mNumErrorTrack = 6;
								Log.d(TAG, "Reset error tracking counter");
							}

							if (mDebugDelegate != null){
								double[] scores = null;
								
								// Scores are copied under the lock, because
								// findNextPointsWithOpticalFlow reads them from another thread.
								synchronized(mFaceTrackScoreLock) {
									scores = mFaceTrackScores.clone();
								}									

								mDebugDelegate.onDifferenceObtained(MFLocalFaceTrack2.this,
										String.format("FACE: ref %.4f cur %.4f pDiff %.4f", mFaceCorrelationRef, d, scores[0]),
										String.format("LEFT EYE: ref %.4f cur %.4f pDiff %.4f", mLeftEyeCorrelationRef, f, scores[1]),
										String.format("RIGHT EYE: ref %.4f cur %.4f pDiff %.4f", mRightEyeCorrelationRef, g, scores[2]),
										String.format("MOUTH: ref %.4f cur %.4f pDiff %.4f", mMouthCorrelationRef, e, scores[3]));
							}						
						}});
				}
			}
		}
	}

	/**
	 * Two gray buffers are swapped after each frame, so the current frame becomes the previous one
	 * without reallocation.
	 */
	Bitmap mGrayNext;
	Bitmap mGrayPrevious;

	/**
	 * Skips frames while calibrating. After a reset, the same frame is converted into both gray
	 * buffers, so the first flow step compares a frame with itself. The native flow writes tracked
	 * points into mPointsNext, and verifyPoints then checks and corrects them in place.
	 */
	public void findNextPointsWithOpticalFlow(Bitmap pDataToOpticalFlow)
	{
		setCameraPreviewSize(pDataToOpticalFlow.getWidth(), pDataToOpticalFlow.getHeight());
		if (mIsCalibrating) {
			Log.d(TAG, "Calibrating... skipping optical flow");
			return;
		}

		FrameTimer dbgTimer = new FrameTimer();
		// Reseeds the previous image and restores every reset counter to its start value.
		if (mResetOpticalFlow) {
			mGrayPrevious = JNIWrapper.convertToGreyscale(pDataToOpticalFlow, mGrayPrevious);
			mNumFramesSinceReset = 0;
			mNumFramesUntilReset = DEFAULT_NUM_FRAMES_UNTIL_RESET;
			mNumFramesWithNoFace = 0;
			mNumFailedReset = 0;
			mResetOpticalFlow = false;
		}

		dbgTimer.logSeconds("findNextPointsWithOpticalFlow calling convertToGreyscale");
		mGrayNext = JNIWrapper.convertToGreyscale(pDataToOpticalFlow, mGrayNext);
		dbgTimer.logSeconds("findNextPointsWithOpticalFlow convert gray");
		dbgTimer.reset();

		// Tracks points from the previous to the next gray image. The reference points are passed
		// along with the previous points.
		float opticalFlowError = JNIWrapper.jniOpticalFlow(mGrayPrevious, mGrayNext, mPointsReference, mPointsPrevious, mPointsNext);	
		Log.d(TAG, "Optical flow success? " + opticalFlowError);
		dbgTimer.logSeconds("findNextPointsWithOpticalFlow jniOpticalFlow");
		dbgTimer.reset();

		double[] faceTrackScores = null;
		synchronized (mFaceTrackScoreLock) {
			faceTrackScores = mFaceTrackScores.clone();
		}
		
		// Advances both counters before verifyPoints, which reads them to decide on timed and
		// periodic resets.
		mNumFramesSinceReset++;
		mNumFramesUntilReset--;
		
		// Blends 5% of the current rate into the average. For example, starting from 0 with a 30
		// fps reading gives 1.5, and the average approaches 30 over later frames.
		mOpticalFlowFPS = mOpticalFlowFPS*0.95 + mOpticalFlowTimer.fps()*0.05;
		mOpticalFlowTimer.reset();
		
		verifyPoints(mPointsNext, opticalFlowError/OPTICAL_FLOW_SCORE_CONSTANT, faceTrackScores, mGrayNext, pDataToOpticalFlow, pDataToOpticalFlow.getWidth(), pDataToOpticalFlow.getHeight());

		Log.d(TAG, "Face Tracking FPS " + mOpticalFlowFPS);
		dbgTimer.logSeconds("findNextPointsWithOpticalFlow verify");
		dbgTimer.reset();

		// swap the gray buffers so the next frame reuses the old one
		Bitmap tmp = mGrayPrevious;
		mGrayPrevious = mGrayNext;
		mGrayNext= tmp;
	}

	/**
	 * Runs on the error thread. It takes the expanded, clamped region box from the reference
	 * points and from the previous points under the lock, scales both into small-image
	 * coordinates, and correlates the small reference image with the latest small frame. An
	 * unknown selector only logs, and its null arrays then throw in the loop.
	 */
	private double getDeformableCorrelation(int pActionResource)
	{
		float[] pointsReference = null;
		float[] pointsPrevious = null;

		synchronized (mPointsPreviousLock) {
		switch (pActionResource) {
		case FaceTrackScore.FACE:
			pointsReference = getFaceCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
			pointsPrevious = getFaceCoords(mPointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
			break;
		case FaceTrackScore.LEFT_EYE:
			pointsReference = getLeftEyeCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
			pointsPrevious = getLeftEyeCoords(mPointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
			break;
		case FaceTrackScore.RIGHT_EYE:
			pointsReference = getRightEyeCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
			pointsPrevious = getRightEyeCoords(mPointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
			break;
		case FaceTrackScore.MOUTH:
			pointsReference = getMouthCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
			pointsPrevious = getMouthCoords(mPointsPrevious, mCameraPreviewWidth, mCameraPreviewHeight);
			break;
		default:
			Log.w(TAG, "Unsupported operation...");
		}
		}

		// For example, with a scale of 0.25 a box of (100, 80, 300, 280) becomes (25, 20, 75, 70)
		// after int truncation.
		double scaledFactor = getFaceTrackingScale();

		int[] refPoints = new int[4];
		int[] comPoints = new int[4];

		for (int i = 0; i < 4; i++)
		{
			refPoints[i] = (int)(scaledFactor * pointsReference[i]);
			comPoints[i] = (int)(scaledFactor * pointsPrevious[i]);
		}
		return JNIWrapper.jniGetDeformableCorrelation(mRGBReferenceSmall, mRGBNextSmall, refPoints, comPoints);
	}

	/**
	 * Combines ordering checks between points, the two geometry tests, and a size test on the box
	 * from indices 0–3. All must pass.
	 */
	private boolean doPointsMakeSense(float[] parPoints)
	{
		float[] points = parPoints.clone();

		// Each check requires one point to lie to the right of, or below, another point of the
		// same eye, using even indices for x and odd indices for y.
		boolean result0 = points[8] > points[4];
		boolean result1 = points[11] > points[7];
		boolean result2 = points[16] > points[12];
		boolean result3 = points[19] > points[15];

		// In the mouth, index 28's x must exceed index 20's, and index 31's y must exceed the y at
		// 23, 25 and 27.
		boolean result4 = points[28] > points[20];
		boolean result5 = points[31] > points[23];
		boolean result6 = points[31] > points[25];
		boolean result7 = points[31] > points[27];

		// The first right-eye point must be to the right of the first left-eye point.
		boolean result8 = points[16] > points[4];

		boolean geo = doGeometryMakeSense(points);
		boolean headPerspective = doPerspectiveMakeSense(points);

		// Passes when no calibration rectangle exists.
		boolean isLeftEyeBig = true;
		if (mCameraFaceCoordsRef != null)
		{
			RectF faceRect = getBoundRectF(points, 0, 4);
			RectF faceRectRef = getBoundRectF(mCameraFaceCoordsRef, 0, 4);

			// The box must cover at least 20% of the calibration rectangle's area. For example, a
			// 200×200 reference needs at least 8000 px².
			if (faceRect.width()*faceRect.height() < 0.2f*faceRectRef.width()*faceRectRef.height()) {
				isLeftEyeBig = false;
			}
		}

		return result0 && result1 && result2 && result3 && result4 && result5 && result6 && result7 && result8 &&  geo && headPerspective && isLeftEyeBig;
	}

	/**
	 * Calibration-time ratios set in updateReference: eye and mouth width/height, mouth area over
	 * each eye's area, and eye spacing over eye-to-mouth height.
	 */
	float mGeometryELRatio;
	float mGeometryERRatio;
	float mGeometryMRatio;
	float mGeometryELMRatio;
	float mGeometryERMRatio;
	float mGeometryEMRatio;

	/**
	 * Three stages, each run only if the previous one passed. Aspect ratios must be within a
	 * factor of 2 of calibration, mouth-to-eye area ratios within a factor of 3, and the mouth
	 * must sit horizontally between the eyes. For example, a reference eye aspect of 2.0 and a
	 * current one of 4.5 give 2.25, which fails.
	 */
	private boolean doGeometryMakeSense(float[] parPoints)
	{
		RectF leftEyeRect = getLeftEyeBox(parPoints);
		RectF rightEyeRect= getRightEyeBox(parPoints);
		RectF outerMouthRect = getMouthBox(parPoints);
		boolean result0 = true;

		float aelR = leftEyeRect.width()/leftEyeRect.height();
		float aerR = rightEyeRect.width()/rightEyeRect.height();

		float amR = outerMouthRect.width()/outerMouthRect.height();

		float elRatio = aelR/mGeometryELRatio;
		float erRatio = aerR/mGeometryERRatio;
		float mRatio = amR/mGeometryMRatio;

		float maxRatioDistance = 2.0f;
		if (elRatio > maxRatioDistance || elRatio < 1.0f/maxRatioDistance) {
			result0 = false;
		}

		if (erRatio > maxRatioDistance || erRatio < 1.0f/maxRatioDistance) {
			result0 = false;
		}

		if (mRatio > maxRatioDistance || mRatio < 1.0f/maxRatioDistance) {
			result0 = false;
		}

		if (!result0) {
			Log.d(TAG, "Geometry ratio is wrong!"); 
		}

		boolean result1 = true;
		if (result0) {
			float aelmR = outerMouthRect.width()*outerMouthRect.height()/(leftEyeRect.width()*leftEyeRect.height());
			float aermR = outerMouthRect.width()*outerMouthRect.height()/(rightEyeRect.width()*rightEyeRect.height());

			float elmRatio = aelmR/mGeometryELMRatio;
			float ermRatio = aermR/mGeometryERMRatio;

			float maxRatioDistanceArea = 3.0f;

			if (elmRatio > maxRatioDistanceArea || elmRatio < 1.0f/maxRatioDistanceArea) {
				result1 = false;
			}

			if (ermRatio > maxRatioDistanceArea || ermRatio < 1.0f/maxRatioDistanceArea) {
				result1 = false;
			}

			if (!result1) {
				Log.d(TAG, "Geometry ratio is wrong!"); 
			}
		}

		boolean result2 = true;
		if (result0 && result1) {
			// horizontal position of the mouth between the eyes
			float pertP = (outerMouthRect.centerX() - leftEyeRect.centerX())/(rightEyeRect.centerX() - leftEyeRect.centerX());

			// For example, eye centres at x = 100 and x = 200 with the mouth at 150 give 0.5,
			// which passes. A mouth at 95 gives −0.05, which fails.
			float bottomP = 0.1f;
			float topP = 0.9f;
			if (pertP < bottomP || pertP > topP) {
				Log.d(TAG, "Mouth position is wrong!");
				result2 = false;
			}
		}

		return result0 && result1 && result2;
	}

	/**
	 * The eye-spacing to eye-mouth-height ratio must lie between 0.5 and 2 times its calibration
	 * value. An imbalance in eye width or height beyond 0.67–1.5 fails only when the ratio is at
	 * or above calibration. For example, a reference of 1.2 rejects anything below 0.6 or above
	 * 2.4.
	 */
	private boolean doPerspectiveMakeSense(float[] parPoints)
	{
		RectF leftEyeRect = getLeftEyeBox(parPoints);
		RectF rightEyeRect= getRightEyeBox(parPoints);
		RectF outerMouthRect = getMouthBox(parPoints);

		boolean result0 = true;

		double headDownP = 2.0f;
		double headUpP = 0.5;

		// eye distance relative to the eye-to-mouth height
		float pertP = (rightEyeRect.centerX() - leftEyeRect.centerX())/(outerMouthRect.centerY() - (leftEyeRect.centerY()+rightEyeRect.centerY())/2.0f );

		if (pertP < mGeometryEMRatio*headUpP) {
			result0 = false;
			Log.d(TAG, "Bad perspective (side-to-side)");
		} else if (pertP > mGeometryEMRatio*(float)headDownP) { 
			result0 = false;
			Log.d(TAG, "Bad perspective (top-to-bottom)");
		} 

		boolean result1 = true; 
		if (result0) {
			double maxRatio = 1.5;
			double minRatio = 0.67;

			float aeRatio = leftEyeRect.width()/rightEyeRect.width();
			float beRatio = leftEyeRect.height()/rightEyeRect.height();

			if (aeRatio > maxRatio || aeRatio < minRatio || beRatio > maxRatio || beRatio < minRatio ) {
				if (pertP >= mGeometryEMRatio) {
					result1 = false;
					Log.d(TAG, "Bad eye sizes");
				}
			}
		}

		return result0 && result1;
	}

	/**
	 * Uses the reference face box, expanded by 1.5 and clamped to the preview. The result maps
	 * full-frame pixels into the small reference image.
	 */
	private double getFaceTrackingScale()
	{
		float[] faceBox = getFaceCoords(mPointsReference, mCameraPreviewWidth, mCameraPreviewHeight);
		return FACE_TRACK_FACE_SIZE / Math.max(faceBox[2] - faceBox[0], faceBox[3] - faceBox[1]);
	}

	/**
	 * A null face, or an unknown preview size, clears the stored coordinates. For example,
	 * rect.left = −500 in a 640-wide preview maps to (500 / 2000) × 640 = 160.
	 */
	public void setCameraFaceCoordinates(Camera.Face face)
	{
		float[] coord = null;

		// Camera.Face rects span -1000..1000; map them to preview pixels
		if (face != null &&
				face.rect != null &&
				getCameraPreviewWidth() > 0 &&
				getCameraPreviewHeight() > 0) {
			coord = new float[]{
					((face.rect.left   + 1000f)/2000f)*getCameraPreviewWidth(),
					((face.rect.top    + 1000f)/2000f)*getCameraPreviewHeight(),
					((face.rect.right  + 1000f)/2000f)*getCameraPreviewWidth(),
					((face.rect.bottom + 1000f)/2000f)*getCameraPreviewHeight(),

			};
		}

		setCameraFaceCoordinates(coord);
	}

	/**
	 * Stores a copy only if all four values lie inside the preview and both width and height are
	 * non-zero. The debug delegate receives the argument as given, even when it was rejected.
	 */
	public void setCameraFaceCoordinates(float[] parCoord)
	{
		synchronized (mCameraFaceCoordsNextLock) {

			float cameraPreviewW = getCameraPreviewWidth();
			float cameraPreviewH = getCameraPreviewHeight();

			if (parCoord == null || parCoord[0] < 0f || parCoord[0] > cameraPreviewW || parCoord[1] < 0f || parCoord[1] > cameraPreviewH ||
					parCoord[2] < 0f || parCoord[2] > cameraPreviewW || parCoord[3] < 0f || parCoord[3] > cameraPreviewH ||
					(parCoord[2]  - parCoord[0]) == 0f || (parCoord[3]  - parCoord[1]) == 0f	
					)	{
				mCameraFaceCoordsNext = null;
			} else {
				mCameraFaceCoordsNext = parCoord.clone();
			}
		}

		if (mDebugDelegate != null) {
			mDebugDelegate.onCameraFaceCoordsUpdated(this, parCoord);
		}
	}

	/**
	 * Returns a copy so callers cannot alter the shared coordinates outside the lock.
	 */
	public float[] getCameraFaceCoordinates()
	{
		float[] result = null;
		synchronized (mCameraFaceCoordsNextLock) {
			if (mCameraFaceCoordsNext != null) {
				result = mCameraFaceCoordsNext.clone();
			}
			else {
				result = null;
			}
		}

		return result;
	}

	/**
	 * Runs on the calibration worker. It installs the new points as reference, previous and next,
	 * then derives the small image, average color, geometry ratios and templates from them.
	 * Detected values beyond NUMBER_OF_FACEPOINTS would throw, and fewer would leave older values
	 * at the end.
	 */
	private void updateReference(final Bitmap parColorBitmap, final Bitmap parGrayBitmap, int[] parNewReferencePoints, 
			final Bitmap parSourceBitmap)
	{		
		int numberOfFacePoints = parNewReferencePoints.length;
		for (int i = 0; i < numberOfFacePoints; i++) {
			mPointsReference[i] = parNewReferencePoints[i];
		}
		System.arraycopy(mPointsReference, 0, mPointsPrevious, 0, mPointsReference.length);
		System.arraycopy(mPointsReference, 0, mPointsNext, 0, mPointsReference.length);

		// Must follow the copy, because the scale is computed from the new reference points. For
		// example, a 640×480 frame with a 200 px face box gives 0.25 and a 160×120 small image.
		double scaleFactor = getFaceTrackingScale();
		mRGBReferenceSmall = BitmapLoader.scale(parColorBitmap, (int)(parColorBitmap.getWidth()*scaleFactor), (int)(scaleFactor*parColorBitmap.getHeight()), Bitmap.Config.ARGB_8888);
		JNIWrapper.jniGetRGBAverage(mRGBReferenceSmall, mAverageRGBReference);

		float[] refPointsCopy = mPointsReference.clone();
		RectF leftEyeRect = getLeftEyeBox(refPointsCopy);
		RectF rightEyeRect= getRightEyeBox(refPointsCopy);
		RectF outerMouthRect = getMouthBox(refPointsCopy);

		mGeometryELRatio = leftEyeRect.width()/leftEyeRect.height();
		mGeometryERRatio = rightEyeRect.width()/rightEyeRect.height();
		mGeometryMRatio  = outerMouthRect.width()/outerMouthRect.height();

		mGeometryELMRatio = outerMouthRect.width()*outerMouthRect.height()/(leftEyeRect.width()*leftEyeRect.height());
		mGeometryERMRatio = outerMouthRect.width()*outerMouthRect.height()/(rightEyeRect.width()*rightEyeRect.height());

		mGeometryEMRatio = (rightEyeRect.centerX() - leftEyeRect.centerX())/(outerMouthRect.centerY() - (leftEyeRect.centerY()+rightEyeRect.centerY())/2.0f );

		// Takes whatever face rectangle is current at calibration time. Templates are built only
		// if findFace or a Camera.Face has supplied one.
		mCameraFaceCoordsRef = getCameraFaceCoordinates();

		Bitmap grayBmp = parGrayBitmap;

		if (mCameraFaceCoordsRef!= null)
		{		
			Paint pnt = new Paint();
			pnt.setColor(Color.WHITE);

			RectF rectLEye = getLeftEyeBox(mPointsReference);
			RectF rectREye = getRightEyeBox(mPointsReference);
			RectF rectMUye = getMouthBox(mPointsReference);

			// Each feature template is the unexpanded feature box cut from the full-size gray
			// image by drawing it shifted by the box's negative origin.
			mGrayLeftEyeTemplate = BitmapLoader.create((int)rectLEye.width(), (int)rectLEye.height(), Bitmap.Config.ALPHA_8);
			new Canvas(mGrayLeftEyeTemplate).drawBitmap(grayBmp, -rectLEye.left, -rectLEye.top, pnt);	

			mGrayRightEyeTemplate = BitmapLoader.create((int)rectREye.width(), (int)rectREye.height(), Bitmap.Config.ALPHA_8); 
			new Canvas(mGrayRightEyeTemplate).drawBitmap(grayBmp, -rectREye.left, -rectREye.top, pnt);

			mGrayMouthTemplate= BitmapLoader.create((int)rectMUye.width(), (int)rectMUye.height(), Bitmap.Config.ALPHA_8); 
			new Canvas(mGrayMouthTemplate).drawBitmap(grayBmp, -rectMUye.left, -rectMUye.top, pnt);

			//Create the reference face
			Rect faceRectSrc = new Rect((int)mCameraFaceCoordsRef[0], (int)mCameraFaceCoordsRef[1], (int)mCameraFaceCoordsRef[2], (int)mCameraFaceCoordsRef[3]);
			// For example, a 200×240 face rectangle gives a 100×120 template, drawn with
			// filtering.
			RectF faceRectDst = new RectF(0, 0, 
					(int)((mCameraFaceCoordsRef[2] - mCameraFaceCoordsRef[0])*TEMPLATE_FACE_SCALE), 
					(int)((mCameraFaceCoordsRef[3] - mCameraFaceCoordsRef[1])*TEMPLATE_FACE_SCALE));			

			mGrayFaceTemplate = BitmapLoader.create((int)faceRectDst.width(), (int)faceRectDst.height(), Bitmap.Config.ALPHA_8);
			Canvas faceCanvas = new Canvas(mGrayFaceTemplate);
			pnt.setFilterBitmap(true);
			faceCanvas.drawBitmap(grayBmp, faceRectSrc, faceRectDst, pnt);
		}

		if (mDebugDelegate != null)
		{
			mDebugDelegate.onReferenceUpdated(this, parSourceBitmap, refPointsCopy); 
		}
	}

	/**
	 * Picks a reset threshold, then runs a full or partial reset that edits parNewPoints in place.
	 * It also judges lost frames, clamps the points into mPointsPrevious and mPointsNext, and
	 * notifies listeners. Success of a reset is judged by comparing the points with the copy taken
	 * on entry.
	 */
	private void verifyPoints(float[] parNewPoints, double parOpticalFlowError, 
								double[] parFaceTrackScores, Bitmap pGrayBitmap, 
								Bitmap parColorBitmap, int colorBitmapWidth, int colorBitmapHeight)
	{
		Assert.ASSERT(parNewPoints.length == NUMBER_OF_FACEPOINTS, "Number of points must be " + NUMBER_OF_FACEPOINTS + " instead of " + parNewPoints.length);

		float[] newPointsOrginal = parNewPoints.clone();

		double threshold = DEFAULT_FACE_RESET_THRESHOLD;
		boolean badPoints = false;

		// An expired countdown starts a timed reset at threshold 0.04 and restarts the countdown
		// at 3 × FPS frames, for example 60 at 20 fps. At 0 FPS the countdown stays expired.
		boolean isNextCallWithinTimeThreshold = mNumFramesUntilReset > 0;
		if (!isNextCallWithinTimeThreshold)
		{
			threshold = Math.min(DEFAULT_FACE_RESET_THRESHOLD, MIN_FACE_RESET_THRESHOLD);
			mNumFramesUntilReset = (int)(3.0*mOpticalFlowFPS);
		}

		boolean result0 = doPointsMakeSense(parNewPoints);
		if (!result0)
		{
			threshold = Math.max(threshold, MAX_FACE_RESET_THRESHOLD);
			badPoints = true;
		}

		boolean leftOk = true;
		boolean rightOk= true;
		boolean mouthOk= true;

		// false when the feature scores are too far from the reference
		boolean result1 = true;

		if (parFaceTrackScores != null)
		{				
			// A score below 1.0 means the region's correlation lies within 100% of its baseline.
			leftOk = parFaceTrackScores[FaceTrackScore.LEFT_EYE] < 1.0;
			rightOk = parFaceTrackScores[FaceTrackScore.RIGHT_EYE] < 1.0;
			mouthOk = parFaceTrackScores[FaceTrackScore.MOUTH] < 1.0;

			// For example, eye scores of 1.5 and 1.2 with a mouth score of 1.0 give 3.2, which
			// fails the face check without marking bad points. Marking bad points needs more than
			// 10, or more than 6 together with a face score above 2.
			double thirdPointsScoreSum  = parFaceTrackScores[FaceTrackScore.LEFT_EYE] + parFaceTrackScores[FaceTrackScore.RIGHT_EYE] +
					0.5*parFaceTrackScores[FaceTrackScore.MOUTH]; 

			if (thirdPointsScoreSum >= 3.0)
			{
				result1 = false;

				if (thirdPointsScoreSum > 10.0) {
					result1 = false;
					badPoints = true;
				} else if (thirdPointsScoreSum > 6.0 &&  parFaceTrackScores[FaceTrackScore.FACE] > 2.0) {
					result1 = false;
					badPoints = true;
				}
			}
		}			

		if (badPoints)
		{	                      
			threshold = Math.max(threshold, BAD_POINTS_RESET_THRESHOLD);                 
		}

		if (mForceFullReset)
		{
			threshold = Math.max(threshold, MAX_FACE_RESET_THRESHOLD);
		}

		// raise the threshold towards the maximum after repeated failed resets
		threshold = Math.min(threshold + (MAX_FACE_RESET_THRESHOLD-threshold)*((double)mNumFailedReset)/10, MAX_FACE_RESET_THRESHOLD);

		List<RectF> updateRects = new ArrayList<RectF>();

		float[] cameraFaceCoordsNext = getCameraFaceCoordinates();
		// Without templates or both face rectangles, the points are kept as tracked.
		if (!canResetFace() || cameraFaceCoordsNext == null)
		{
			Log.d(TAG, "Verify points, no we cannot reset " + canResetFace() + " next " +  (cameraFaceCoordsNext != null));		
		} else {	
			Log.d(TAG, "Verify points, yes we can reset");

			if (!result0 || 
					!result1 || 
					!isNextCallWithinTimeThreshold || 
					mForceFullReset)
			{
				// Full resets run only on even frame counts since the last effective reset.
				if (mNumFramesSinceReset % 2 == 0) {
					JNIWrapper.jniResetPointsFully(pGrayBitmap,
							mGrayFaceTemplate, mGrayLeftEyeTemplate, mGrayRightEyeTemplate, mGrayMouthTemplate, mPointsReference, 
							parNewPoints,
							mCameraFaceCoordsRef, cameraFaceCoordsNext, 
							TEMPLATE_FACE_SCALE, threshold);

					updateRects.add(getBoundRectF(parNewPoints, POINT_LEFT_EYE_START, POINT_INNER_MOUTH_START));

					// Counters change only for quality-triggered or forced resets. Unchanged
					// points count as a failure, while moved points restart both counters. Timed
					// resets leave them alone.
					if (!result0 || !result1 || mForceFullReset)
					{
						if (equalPoints(parNewPoints, newPointsOrginal))
						{
							mNumFailedReset++;
						} else {
							mNumFailedReset = 0;
							mNumFramesSinceReset = 0;
						}
					}

					// Cleared whether or not the reset moved any point.
					mForceFullReset = false;
				}
			}
			else if (mNumFramesSinceReset % 4 == 0)
			{
				// Current face width over calibration face width. For example, 300 / 200 gives
				// 1.5.
				float scaleFactor = (cameraFaceCoordsNext[2] - cameraFaceCoordsNext[0])/(mCameraFaceCoordsRef[2] - mCameraFaceCoordsRef[0]);
				
				if (partialReset %3 == 0) 
				{
					if (!leftOk || !rightOk || !mouthOk)
					{
						// The color copy is made only when a correlation reset will use it, and
						// the buffer is reused.
						mRGBMemOpt2 = JNIWrapper.copy(parColorBitmap, mRGBMemOpt2); 
					}
					
					if (!leftOk)
					{
						resetPartiallyDCC(mRGBMemOpt2, ResetFeature.LEFT_EYE, parNewPoints, scaleFactor);
						updateRects.add(getBoundRectF(parNewPoints, POINT_LEFT_EYE_START, POINT_RIGHT_EYE_START));
					}
					
					if (!rightOk)
					{
						resetPartiallyDCC(mRGBMemOpt2, ResetFeature.RIGHT_EYE, parNewPoints, scaleFactor);
						updateRects.add(getBoundRectF(parNewPoints, POINT_RIGHT_EYE_START, POINT_OUTER_MOUTH_START));
					}

					// in this mode the mouth is reset on every pass
					JNIWrapper.jniResetPointsPartially(pGrayBitmap, mGrayMouthTemplate,
						parNewPoints, ResetFeature.MOUTH,
						scaleFactor,
						1.0f, 0.05);
					updateRects.add(getBoundRectF(parNewPoints, POINT_OUTER_MOUTH_START, POINT_INNER_MOUTH_START));
					
				} else if (partialReset % 3 == 1) {
					if (!leftOk)
					{						
						JNIWrapper.jniResetPointsPartially(pGrayBitmap, mGrayLeftEyeTemplate,
							parNewPoints, ResetFeature.LEFT_EYE,
							scaleFactor,
							1.0f, 0.05);
						updateRects.add(getBoundRectF(parNewPoints, POINT_LEFT_EYE_START, POINT_RIGHT_EYE_START));
					}
					
					if (!rightOk)
					{
						JNIWrapper.jniResetPointsPartially(pGrayBitmap, mGrayRightEyeTemplate,
							parNewPoints, ResetFeature.RIGHT_EYE,
							scaleFactor,
							1.0f, 0.05);
						updateRects.add(getBoundRectF(parNewPoints, POINT_RIGHT_EYE_START, POINT_OUTER_MOUTH_START));
					}
				
					if (!mouthOk)
					{
						JNIWrapper.jniResetPointsPartially(pGrayBitmap, mGrayMouthTemplate,
							parNewPoints, ResetFeature.MOUTH,
							scaleFactor,
							1.0f, 0.05);
						updateRects.add(getBoundRectF(parNewPoints, POINT_OUTER_MOUTH_START, POINT_INNER_MOUTH_START));
					}
				}
			} 			
		}

		boolean lostFace = false;
		// A frame is lost only when the points were judged bad and no reset changed them.
		if (badPoints && equalPoints(parNewPoints, newPointsOrginal))
		{
			lostFace = true;
		}

		if (lostFace) {
			mNumFramesWithNoFace++;
		} else {
			mNumFramesWithNoFace = 0; 
		}

		// For example, at 15 fps more than 300 lost frames in a row request a new face, as does
		// any count above 100 failed resets.
		boolean needsNewFace = mNumFramesWithNoFace > (int)(mOpticalFlowFPS*20.0)
				|| mNumFailedReset > 100;

		// clamp the points into the preview
		synchronized (mPointsPreviousLock) {
		// For example, x = −3 becomes 0, and x = 700 in a 640-wide preview becomes 640.
		for (int i = 0; i < parNewPoints.length; i+=2)
		{
			mPointsPrevious[i] = Math.min(Math.max(parNewPoints[i], 0), mCameraPreviewWidth);
			mPointsPrevious[i+1] = Math.min(Math.max(parNewPoints[i+1], 0), mCameraPreviewHeight);
		}
		}

		// The next flow step starts from the verified, clamped points.
		System.arraycopy(mPointsPrevious, 0, mPointsNext, 0, mPointsPrevious.length); 

		float[] pointsCopy = mPointsPrevious.clone();
		// The listener gets its own copy, so changes it makes do not reach the tracked points.
		if (mOnPointsUpdateListener != null) {
			mOnPointsUpdateListener.onPointsUpdated(this, pointsCopy, lostFace, needsNewFace);
		}

		if (mDebugDelegate != null)
		{				
			// Green marks a feature whose score is below 1.0 and red one that is not. Gray
			// overrides both when the frame is lost.
			PointsDrawable.Points leftEyePoints = new PointsDrawable.Points();
			leftEyePoints.setData(Arrays.copyOfRange(pointsCopy, POINT_LEFT_EYE_START, POINT_RIGHT_EYE_START));
			if (leftOk) {
				leftEyePoints.setColor(Color.GREEN);
			}	else {          	
				leftEyePoints.setColor(Color.RED);
			}	
			if (lostFace)
			{
				leftEyePoints.setColor(Color.GRAY);
			}

			PointsDrawable.Points rightEyePoints = new PointsDrawable.Points();
			rightEyePoints.setData(Arrays.copyOfRange(pointsCopy, POINT_RIGHT_EYE_START, POINT_OUTER_MOUTH_START));
			if (rightOk) {
				rightEyePoints.setColor(Color.GREEN);
			}	else {
				rightEyePoints.setColor(Color.RED);
			}	
			if (lostFace)
			{
				rightEyePoints.setColor(Color.GRAY);
			}

			PointsDrawable.Points mouthPoints = new PointsDrawable.Points();
			mouthPoints.setData(Arrays.copyOfRange(pointsCopy, POINT_OUTER_MOUTH_START, POINT_INNER_MOUTH_START));
			if (mouthOk)  {
				mouthPoints.setColor(Color.GREEN);
			}	else  {
				mouthPoints.setColor(Color.RED);
			}	
			if (lostFace)
			{
				mouthPoints.setColor(Color.GRAY);
			}

			List<PointsDrawable.Points> pointsList = new ArrayList<PointsDrawable.Points>();
			pointsList.add(leftEyePoints);
			pointsList.add(rightEyePoints);
			pointsList.add(mouthPoints);

			mDebugDelegate.onPointsUpdated(this, pointsList);

			// Each rectangle touched by a reset is flattened into four floats: left, top, right,
			// bottom.
			float[] rects = new float[updateRects.size() * 4];
			for (int i = 0; i < updateRects.size(); i++)
			{
				RectF updateRect = updateRects.get(i);
				float[] rectCoords = {updateRect.left, updateRect.top, updateRect.right, updateRect.bottom};
				rects[i * 4 + 0] = rectCoords[0];
				rects[i * 4 + 1] = rectCoords[1];
				rects[i * 4 + 2] = rectCoords[2];
				rects[i * 4 + 3] = rectCoords[3];
			}				

			mDebugDelegate.onVerified(this,					
					String.format("Points? %b, face? %b, frame? %b, bad? %b, lost? %b MODE %d", 
							result0, result1, isNextCallWithinTimeThreshold, badPoints, lostFace, partialReset % 3),

					String.format("Optical Flow error %.4f FPS %.2f thresh %f \n nUntilReset %d, nSinceReset %d, nFailedReset %d", 
							parOpticalFlowError, 
							mOpticalFlowFPS, 
							threshold,
							mNumFramesUntilReset,
							mNumFramesSinceReset,
							mNumFailedReset),					
					rects);
		}
	}

	/**
	 * Scales the points and reference points into small-image coordinates, and scales the color
	 * frame by the same factor, which must yield the small reference's size. It then crops the
	 * expanded feature box from the small reference and runs the native correlation reset within a
	 * window around the feature's baseline. For example, an eye baseline of 0.8 gives a window of
	 * 0.4–1.0.
	 */
	private void resetPartiallyDCC(Bitmap parColorBitmap, int pointType, float[] parPoints, float scaleFactorG) {
		double scaledFactor = getFaceTrackingScale();

		float[] points = parPoints.clone();
		float[] pointsRefs = mPointsReference.clone();
		for (int i = 0; i < parPoints.length; i++) {
			points[i] *= scaledFactor;
			pointsRefs[i] *= scaledFactor;
		}

		Bitmap colorBitmapSmall = BitmapLoader.scale(parColorBitmap, (int)(scaledFactor*parColorBitmap.getWidth()), (int)(scaledFactor*parColorBitmap.getHeight()), parColorBitmap.getConfig());		
		Assert.ASSERT(colorBitmapSmall.getWidth() == mRGBReferenceSmall.getWidth() &&
				colorBitmapSmall.getHeight() == mRGBReferenceSmall.getHeight(), "NOT SAME SIZE");

		double minCorrelation;
		double maxCorrelation;
		RectF tmpRect;
		if (pointType == ResetFeature.LEFT_EYE) {
			tmpRect = getLeftEyeBox(pointsRefs);
			// Eye crops grow by 1.5 and mouth crops by 1.25 around their centres.
			expandRectF(tmpRect, 1.5f, 1.5f);
			Log.d(TAG, "Reset left eye " + tmpRect.width() + " " + tmpRect.height());
			minCorrelation = 0.5*mLeftEyeCorrelationRef;
			maxCorrelation = 1.25*mLeftEyeCorrelationRef;
		}
		else if (pointType == ResetFeature.RIGHT_EYE) {
			tmpRect = getRightEyeBox(pointsRefs);
			expandRectF(tmpRect, 1.5f, 1.5f);
			Log.d(TAG, "Reset right eye " + tmpRect.width() + " " + tmpRect.height());
			minCorrelation = 0.5*mRightEyeCorrelationRef;
			maxCorrelation = 1.25*mRightEyeCorrelationRef;
		}
		else if (pointType == ResetFeature.MOUTH) {
			tmpRect = getMouthBox(pointsRefs);
			expandRectF(tmpRect, 1.25f, 1.25f);
			Log.d(TAG, "Reset mouth " + tmpRect.width() + " " + tmpRect.height());
			minCorrelation = 0.5*mMouthCorrelationRef;
			maxCorrelation = 1.5*mMouthCorrelationRef;
		} else {
			Log.e(TAG, "Unsupported!!!!!!!!!");
			return;
		}
				
		// An empty or inverted crop would make an invalid bitmap, so the reset is abandoned and
		// the points are left unchanged.
		if (tmpRect.width() <= 0 || tmpRect.height() <= 0) {
			Log.e(TAG, "Too small!!!!!!!!");
			return;
		}
				
		// crop the feature from the small reference image
		Bitmap tmpBitmap = BitmapLoader.create((int)tmpRect.width(), (int)tmpRect.height(), mRGBReferenceSmall.getConfig());
		new Canvas(tmpBitmap).drawBitmap(mRGBReferenceSmall, -tmpRect.left, -tmpRect.top, tmpPaint);

		JNIWrapper.jniResetPointsPartiallyDCC(colorBitmapSmall, tmpBitmap, points, pointType, scaleFactorG, 
				1.0f,
				minCorrelation, maxCorrelation);

		// Converts back to frame pixels. For example, 40 at a scale of 0.25 becomes 160.
		for (int i = 0; i < parPoints.length; i++) {
			parPoints[i] = (float)(points[i]/scaledFactor);
		}
	}

	/**
	 * The display size is always set equal to the preview size.
	 */
	private void setCameraPreviewSize(int pWidth, int pHeight)
	{
		mCameraPreviewWidth = pWidth;
		mCameraPreviewHeight = pHeight;

		mDisplayWidth = pWidth; 
		mDisplayHeight= pHeight;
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
	 * Spans the eye and mouth points only, leaving out indices 0–3.
	 */
	public static RectF getFaceBox(float[] parPoints)
	{
		return getBoundRectF(parPoints, POINT_LEFT_EYE_START, POINT_INNER_MOUTH_START);
	}

	public static RectF getLeftEyeBox(float[] parPoints)
	{
		return getBoundRectF(parPoints, POINT_LEFT_EYE_START, POINT_RIGHT_EYE_START);
	}

	public static RectF getRightEyeBox(float[] parPoints)
	{
		return getBoundRectF(parPoints, POINT_RIGHT_EYE_START, POINT_OUTER_MOUTH_START);
	}

	public static RectF getMouthBox(float[] parPoints)
	{
		return getBoundRectF(parPoints, POINT_OUTER_MOUTH_START, POINT_INNER_MOUTH_START);
	}

	/**
	 * Takes the min and max over x,y pairs in [pIndexStart, pIndexEnd), so the range must have an
	 * even length. An empty range returns a box with inverted infinite-like bounds.
	 */
	public static RectF getBoundRectF(float[] parPoints, int pIndexStart, int pIndexEnd)
	{
		float minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float minX = Float.MAX_VALUE;

		int count = pIndexEnd - pIndexStart;
		Assert.ASSERT(count % 2 == 0, "Length must be multiple of two: " + count);

		for (int i = pIndexStart; i < pIndexEnd; i+=2)
		{  
			float x = parPoints[i]; 
			float y = parPoints[i+1];
			if (x < minX) {
				minX = x;
			} 
			if (x > maxX) {
				maxX = x;
			}

			if (y < minY) {
				minY = y;
			}
			if (y > maxY) {
				maxY = y;
			}

		}

		return new RectF(minX, minY, maxX, maxY);
	}

	public static float[] getFaceCoords(float[] parPoints, int parBitmapWidth, int parBitmapHeight)
	{
		return getBoundCoords(parPoints, POINT_LEFT_EYE_START, POINT_INNER_MOUTH_START, 
				FACE_TRACK_FACE_SCALE, FACE_TRACK_FACE_SCALE, 
				parBitmapWidth, parBitmapHeight);
	}

	public static float[] getLeftEyeCoords(float[] parPoints, int parBitmapWidth, int parBitmapHeight)
	{
		return getBoundCoords(parPoints, POINT_LEFT_EYE_START, POINT_RIGHT_EYE_START, 
				FACE_TRACK_EYE_SCALE, FACE_TRACK_EYE_SCALE,
				parBitmapWidth, parBitmapHeight);
	}

	public static float[] getRightEyeCoords(float[] parPoints, int parBitmapWidth, int parBitmapHeight)
	{
		return getBoundCoords(parPoints, POINT_RIGHT_EYE_START, POINT_OUTER_MOUTH_START, 
				FACE_TRACK_EYE_SCALE, FACE_TRACK_EYE_SCALE,
				parBitmapWidth, parBitmapHeight);
	}

	public static float[] getMouthCoords(float[] parPoints, int parBitmapWidth, int parBitmapHeight)
	{
		return getBoundCoords(parPoints, POINT_OUTER_MOUTH_START, POINT_INNER_MOUTH_START,
				FACE_TRACK_MOUTH_SCALE, FACE_TRACK_MOUTH_SCALE,
				parBitmapWidth, parBitmapHeight);
	}

	/**
	 * Expands the box about its centre, then clamps each edge into [0, width] or [0, height]. For
	 * example, x from 100 to 140 at a scale of 2 becomes 80 to 160 before clamping.
	 */
	public static float[] getBoundCoords(float[] parPoints, int pIndexStart, int pIndexEnd, 
			float parExpansionScaleX, float parExpansionScaleY,
			int parBitmapWidth, int parBitmapHeight)
	{
		Assert.ASSERT(parPoints.length == NUMBER_OF_FACEPOINTS, "Number of points must be " + NUMBER_OF_FACEPOINTS + " not " + parPoints.length);

		RectF r = getBoundRectF(parPoints, pIndexStart, pIndexEnd);
		expandRectF(r, parExpansionScaleX, parExpansionScaleY);

		// clamp to the bitmap
		float[] result = new float[]
				{  Math.max(Math.min(r.left,  parBitmapWidth),0), 
				Math.max(Math.min(r.top,  parBitmapHeight),0),
				Math.max(Math.min(r.right, parBitmapWidth),0),
				Math.max(Math.min(r.bottom, parBitmapHeight),0)};
		return result;
	}

	/**
	 * Edits the rectangle in place and keeps its centre. A ratio of 1 leaves it unchanged and a
	 * ratio below 1 shrinks it. For example, width 40 at 1.5 moves each side out by 10.
	 */
	public static void expandRectF(RectF parRect, float parExpandRatioX, float parExpandRatioY)
	{
		float dX = (parExpandRatioX-1f)*parRect.width()/2f;
		float dY = (parExpandRatioY-1f)*parRect.height()/2f;
		parRect.left -= dX;
		parRect.top -= dY;
		parRect.right += dX;
		parRect.bottom += dY;
	}

	/**
	 * Exact float comparison of every element. Null arrays or arrays of different lengths count as
	 * unequal, and any NaN makes the arrays unequal.
	 */
	public static boolean equalPoints(float[] array0, float[] array1)
	{
		boolean result = array0 != null && array1 != null && (array0.length == array1.length);
		if (result) {
			int count = array0.length;
			for (int i = 0; i < count; i++) {
				if (array0[i] != array1[i]) {
					result = false;
				}
			}
		}

		return result;	
	}
}
