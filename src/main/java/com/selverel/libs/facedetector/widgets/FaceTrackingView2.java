/*
 * Hosts a video CameraView with a points overlay on top and runs the face tracker on each Bitmap
 * frame that CameraView delivers to didGetFrame. The camera object is always read from
 * CameraView.camera(). This class never opens or releases it. startCamera and stopCamera only
 * attach or detach this view as the frame listener and start or stop hardware face detection. Per
 * frame, the same calibrate-or-track sequence runs, and capture requests are processed on a worker
 * thread. Visibility changes toggle listening, and onDestroy is the only lifecycle signal handled.
 */
package com.selverel.libs.facedetector.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selverel.libs.facedetector.CameraUtils;
import com.selverel.libs.facedetector.MFLocalFaceTrack2;
import com.selverel.libs.facedetector.WorkerThread;
import com.selverel.libs.facedetector.drawables.PointsDrawable;
import com.selverel.libs.facedetector.nativelink.JNIWrapper;
import com.selverel.libs.facedetector.widgets.camera.CameraPurpose;
import com.selverel.libs.facedetector.widgets.camera.CameraView;
import com.selverel.libs.facedetector.widgets.camera.FrameListener;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.lifecycle.SignalManager;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.utils.FrameTimer;

import jp.co.cyberagent.android.gpuimage.FramebufferHandlerRegistry;

public class FaceTrackingView2 extends FrameLayout implements Camera.FaceDetectionListener, FrameListener, SignalManager.Listener {
	static final String TAG = FaceTrackingView2.class.getSimpleName();

	CameraView mCameraView;
	private ImageView mPointsOverlayView;
	private PointsDrawable mPointsDrawable;

	private boolean mIsShown;
	/**
	 * Same roles as in the GL-based view: hardware tracking is disabled permanently once a
	 * calibration sees no face callback, and the calibrate and capture flags are one-shot requests
	 * consumed by the next frame.
	 */
	private boolean mCameraFaceTrackingEnabled, mCameraFaceTrackingReceived, mCalibrate, mCapture;

	MFLocalFaceTrack2 mFaceTracking;

	public interface OnCaptureListener {
		void onCaptured(FaceTrackingView2 view, Bitmap bitmap);
	}

	OnCaptureListener mCaptureListener;
	WorkerThread mCaptureThread;

	public FaceTrackingView2(Context context) {
		super(context);
		init(context, null);
	}

	public FaceTrackingView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mCameraView = new CameraView(context, CameraPurpose.VIDEO);
		addView(mCameraView);
		// The listener is attached right away, so frames can arrive before setup(). didGetFrame
		// drops those.
		mCameraView.setFrameListener(this);

		mPointsOverlayView = new ImageView(getContext());
		mPointsOverlayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mPointsOverlayView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mPointsOverlayView);

        mPointsDrawable = new PointsDrawable();

		mCameraFaceTrackingEnabled = true;
		mCameraFaceTrackingReceived = false;
		mCalibrate = false;
		mCapture = false;

		mCaptureThread = new WorkerThread();
	}

	public CameraView cameraView() {
		return mCameraView;
	}

	public void setup(SignalActivity owner) {
		mFaceTracking = new MFLocalFaceTrack2(owner);

		owner.getSignals().connectAll(this);
		// Connects this view for the owner's signals and connects the capture thread as well.
		owner.getSignals().connectAll(mCaptureThread);
	}

	public void setOnCalibrateListener(MFLocalFaceTrack2.OnCalibrateListener listener) {
		if (mFaceTracking != null) {
			mFaceTracking.setOnCalibrateListener(listener);
		} else {
			Log.e(TAG, "Must call setup() function first");
		}
	}

	public void setOnCaptureListener(OnCaptureListener listener) {
		mCaptureListener = listener;
	}

	public void setOnPointsUpdateListener(MFLocalFaceTrack2.OnPointsUpdateListener listener) {
		if (mFaceTracking != null) {
			mFaceTracking.setOnPointsUpdateListener(listener);
		} else {
			Log.e(TAG, "Must call setup() function first");
		}
	}

	public void setOnFrameResetListener(MFLocalFaceTrack2.OnFrameResetListener listener) {
		if (mFaceTracking != null) {
			mFaceTracking.setOnFrameResetListener(listener);
		} else {
			Log.e(TAG, "Must call setup() function first");
		}
	}

	public void setDebugDelegate(MFLocalFaceTrack2.DebugDelegate delegate) {
		// Needs setup() to have run, because mFaceTracking is used directly. The size getters
		// below share this requirement.
		mFaceTracking.setDebugDelegate(delegate);
	}

	public void setCameraOrientation(CameraUtils.CameraOrientation cameraOrientation) {
		stopCamera();
		if (mIsShown) {
			startCamera();
		}
	}

	public void startCamera() {
    	LibraryLoader.ensureLoaded();
		// Only starting requires setup(). stopCamera has no such check and can run at any time.
		if (mFaceTracking == null) {
			Log.e(TAG, "setup() function hasn't been called yet");
			return;
		}
    	
    	Log.d(TAG, "Starting camera");

		// Re-attaches this view as listener after stopCamera detached it.
		mCameraView.setFrameListener(this);
		startCameraFaceDetection();
	}

	public void stopCamera() {
		mCameraView.setFrameListener(null);
		stopCameraFaceDetection();
	}
	
	private void startCameraFaceDetection() {
		// With no camera yet, hardware detection is skipped and the received flag stays false. The
		// next calibration then switches tracking to findFace.
		if (mCameraView.camera() != null) {
			Camera.Parameters parameters = mCameraView.camera().getParameters();
	    	// Only cameras that report a maximum face count from 1 to 128 are used. A failure is
	    	// printed and ignored.
	    	if (parameters.getMaxNumDetectedFaces() > 0 && parameters.getMaxNumDetectedFaces() <= 128) {
	    		try {
		        	mCameraView.camera().startFaceDetection();
		        	mCameraView.camera().setFaceDetectionListener(this);

		        	mCameraFaceTrackingReceived = false;

		        	Log.d(TAG, "Android camera face tracking is enabled");
	    		} catch (IllegalArgumentException e) {
	    			e.printStackTrace();
	    		} catch (RuntimeException e) {
	    			e.printStackTrace();
	    		}
	    	}
		}
	}
	
	private void stopCameraFaceDetection() {
		// camera() is read once so the null check and the stop call use the same object.
		Camera cam = mCameraView.camera();
		if (cam != null) {
			try {
	        	cam.stopFaceDetection();
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		} catch (RuntimeException e) {
    			e.printStackTrace();
    		}
		}
	}

	public void calibrate() {
		mCalibrate = true;
	}

	public void capture() {
		mCapture = true;
	}

	public void reset() {
		if (mFaceTracking != null) {
			mFaceTracking.forceFullReset();
			mFaceTracking.partialReset++;
		}
	}

	public int getCameraPreviewWidth() {
		return mFaceTracking.getCameraPreviewWidth();
	}
	
	public int getCameraPreviewHeight() {
		return mFaceTracking.getCameraPreviewHeight();
	}
	
	public int getDisplayWidth() {
		return mFaceTracking.getDisplayWidth();
	}
	
	public int getDisplayHeight() {
		return mFaceTracking.getDisplayHeight();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (isShown() != mIsShown) {
			mIsShown = isShown();
			if (mIsShown) {
				startCamera();
			} else {
				stopCamera();
			}
		}
	}

    @Override
	public void didGetFrame(final Bitmap frame) {
		// Frames that arrive before setup() are dropped with a log.
		if (mFaceTracking == null) {
			Log.e(TAG, "setup() function hasn't been called yet");
			return;
		}
		FrameTimer timer = new FrameTimer();

        // The overlay drawable is attached once, on the first frame where the tracker's display
        // size is positive.
        if (mPointsOverlayView.getDrawable() == null && getDisplayWidth() > 0 && getDisplayHeight() > 0) {
            mPointsDrawable.setContentSize(getDisplayWidth(), getDisplayHeight());
            mPointsOverlayView.setImageDrawable(mPointsDrawable);
        }

		timer.logSeconds("onPreviewFrame init");
		timer.reset();

		if (mCalibrate) {
			// If no hardware face callback has come by calibration time, hardware detection is
			// stopped permanently and findFace runs on every later frame.
			if (mCameraFaceTrackingEnabled && !mCameraFaceTrackingReceived) {
				stopCameraFaceDetection();
				mCameraFaceTrackingEnabled = false;

				Log.d(TAG, "Android camera face detection seems to be not working. Switching to OpenCV");
			}

			mFaceTracking.calibrate(frame);
			mCalibrate = false;
			timer.logSeconds("onPreviewFrame calibrate");
			timer.reset();
		} else {
			if (!mCameraFaceTrackingEnabled) {
				mFaceTracking.findFace(frame);
			}
			timer.logSeconds("onPreviewFrame find face");
			timer.reset();

			mFaceTracking.findError(frame);
			timer.logSeconds("onPreviewFrame find error");
			timer.reset();

			mFaceTracking.findNextPointsWithOpticalFlow(frame);
			timer.logSeconds("onPreviewFrame optical flow");
			timer.reset();
		}

		// The worker thread is started on first use. Until its handler is ready, mCapture stays
		// set and the request is retried on later frames. The runnable passes this frame to
		// JNIWrapper.copy with a null second argument and hands the result to the listener.
		if (mCapture) {
			if (mCaptureThread.getState() == Thread.State.NEW) {
				mCaptureThread.start();
			}

			if (mCaptureThread.isHandlerReady()) {
				// Here in background thread, clone the preview frame to bitmap
				mCaptureThread.post(new Runnable() {
					@Override
					public void run() {
						if (mCaptureListener != null) {
							Bitmap bitmap = JNIWrapper.copy(frame, null);
							mCaptureListener.onCaptured(FaceTrackingView2.this, bitmap);
						}
					}
				});
				mCapture = false;
			}
		}
    }

	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera) {
		// Only the first face is forwarded. Any callback, even an empty one, marks hardware
		// detection as working.
		if (faces != null && faces.length > 0) {
			mFaceTracking.setCameraFaceCoordinates(faces[0]);
		}

		mCameraFaceTrackingReceived = true;
	}

	@Override
	public void onSignal(Object sender, Comparable<?> signal, Object[] args) {
		// Pause and resume are not handled here, so camera listening follows visibility only.
		if (signal.equals("onDestroy")) {
			FramebufferHandlerRegistry.getInstance().forgetAll();
		}
	}
}
