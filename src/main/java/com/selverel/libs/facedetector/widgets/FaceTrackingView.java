/*
 * Shows a front-camera preview through a GPUImage-driven GL surface, stacks an image overlay for
 * tracked points on top, and feeds each rendered preview frame to the face tracker. setup() must
 * run first. startCamera then opens the camera, picks the preview size, passes the preview and
 * display sizes to the tracker, and wires the camera into GPUImage with the current orientation's
 * rotation and flip. Each frame reaches onPreviewFrame, which either runs a one-shot calibration
 * or runs face finding, error checking and optical flow, and hands capture requests to a worker
 * thread. Visibility changes and the owner's resume, pause and destroy signals start and stop the
 * camera.
 */
package com.selverel.libs.facedetector.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selverel.libs.facedetector.CameraUtils;
import com.selverel.libs.facedetector.MFLocalFaceTrack;
import com.selverel.libs.facedetector.WorkerThread;
import com.selverel.libs.facedetector.drawables.PointsDrawable;
import com.selverel.libs.facedetector.widgets.camera.CameraHelper;
import com.selverel.libs.facedetector.gpuimage.MFGPUImageRenderer;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.lifecycle.SignalManager;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.utils.FrameTimer;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.BaseImageFilter;
import jp.co.cyberagent.android.gpuimage.FramebufferHandlerRegistry;

public class FaceTrackingView extends FrameLayout implements Camera.FaceDetectionListener, MFGPUImageRenderer.OnPreviewFrameListener, SignalManager.Listener {
	static final String TAG = FaceTrackingView.class.getSimpleName();

	private GLSurfaceView mGLSurfaceView;
	private GPUImage mGPUImage;
    private MFGPUImageRenderer mRenderer;
	private ImageView mPointsOverlayView;
    private PointsDrawable mPointsDrawable;
	private CameraHelper mCameraHelper;
	private Camera mCamera;
	private CameraUtils.CameraOrientation mCameraOrientation;

	/**
	 * Last value seen from isShown(). It lets onVisibilityChanged react only to real changes and
	 * tells setCameraOrientation and onResume whether to restart the camera.
	 */
	private boolean mIsShown;
	/**
	 * Hardware face tracking stays enabled until a calibration finds that no camera face callback
	 * has arrived. That change is never undone. The calibrate and capture flags are one-shot
	 * requests that the next preview frame consumes.
	 */
	private boolean mCameraFaceTrackingEnabled, mCameraFaceTrackingReceived, mCalibrate, mCapture;

	MFLocalFaceTrack mFaceTracking;

	public interface OnCaptureListener {
		void onCaptured(FaceTrackingView view, Bitmap bitmap);
	}

	OnCaptureListener mCaptureListener;
	/**
	 * Started lazily by the first capture request, not here.
	 */
	WorkerThread mCaptureThread;

	public FaceTrackingView(Context context) {
		super(context);
		init(context, null);
	}

	public FaceTrackingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mGLSurfaceView = new GLSurfaceView(context, attrs);
		addView(mGLSurfaceView);

		BaseImageFilter baseImageFilter = new BaseImageFilter();
		mRenderer = new MFGPUImageRenderer(baseImageFilter);
        mRenderer.setOnPreviewFrameListener(this);
		// The renderer and GPUImage share one filter instance, and frames come back through this
		// view's onPreviewFrame.
		mGPUImage = new GPUImage(getContext(), mRenderer, baseImageFilter);
		mGPUImage.setGLSurfaceView(mGLSurfaceView);

		mPointsOverlayView = new ImageView(getContext());
		mPointsOverlayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mPointsOverlayView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Added after the GL surface so the overlay draws above it. Its drawable is attached
		// later, in onPreviewFrame, once the display size is known.
		addView(mPointsOverlayView);

        mPointsDrawable = new PointsDrawable();

		mCameraHelper = new CameraHelper(getContext());
		mCameraOrientation = CameraUtils.CameraOrientation.ROTATE270_FLIP; // Default camera orientation
		mCameraFaceTrackingEnabled = true;
		mCameraFaceTrackingReceived = false;
		mCalibrate = false;
		mCapture = false;

		mCaptureThread = new WorkerThread();
	}

	public void setup(SignalActivity owner) {
		mFaceTracking = new MFLocalFaceTrack(owner);

		// Connects this view so onSignal receives the owner's lifecycle signals. The capture
		// thread is connected as well.
		owner.getSignals().connectAll(this);
		owner.getSignals().connectAll(mCaptureThread);
	}

	public void setOnCalibrateListener(MFLocalFaceTrack.OnCalibrateListener listener) {
		if (mFaceTracking != null) {
			mFaceTracking.setOnCalibrateListener(listener);
		} else {
			Log.e(TAG, "Must call setup() function first");
		}
	}

	public void setOnCaptureListener(OnCaptureListener listener) {
		mCaptureListener = listener;
	}

	public void setOnPointsUpdateListener(MFLocalFaceTrack.OnPointsUpdateListener listener) {
		if (mFaceTracking != null) {
			mFaceTracking.setOnPointsUpdateListener(listener);
		} else {
			Log.e(TAG, "Must call setup() function first");
		}
	}

	public void setOnFrameResetListener(MFLocalFaceTrack.OnFrameResetListener listener) {
		if (mFaceTracking != null) {
			mFaceTracking.setOnFrameResetListener(listener);
		} else {
			Log.e(TAG, "Must call setup() function first");
		}
	}

	public void setDebugDelegate(MFLocalFaceTrack.DebugDelegate delegate) {
		// Needs setup() to have run, because mFaceTracking is used directly. The size getters
		// below share this requirement.
		mFaceTracking.setDebugDelegate(delegate);
	}

	public void setCameraOrientation(CameraUtils.CameraOrientation cameraOrientation) {
		// The camera must be stopped before the orientation changes, because startCamera returns
		// early while mCamera is set. It restarts only when the view is shown.
		stopCamera();
		mCameraOrientation = cameraOrientation;
		if (mIsShown) {
			startCamera();
		}
	}

	public void startCamera() {
    	// The library is loaded before the camera opens. stopCamera later checks isLoaded() to
    	// choose how it releases the camera.
    	LibraryLoader.ensureLoaded();
		if (mFaceTracking == null) {
			Log.e(TAG, "setup() function hasn't been called yet");
			return;
		}
		// Prevents opening a second camera while one is held. Call stopCamera first.
		if (mCamera != null) {
			Log.e(TAG, "Camera has been set already.");
			return;
		}
    	
    	Log.d(TAG, "Starting camera");
		mFaceTracking.setCameraOrientation(mCameraOrientation);

		try {
			mCamera = mCameraHelper.openFrontCamera();
		} catch (Exception e) {
			Log.e(TAG, "Could not open front facing camera", e);
			mCamera = null;
		}
		// A failed or null open leaves mCamera null and returns quietly, so nothing renders.
		if (mCamera == null) {
			return;
		}
		
		Camera.Parameters parameters = mCamera.getParameters();

		Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(parameters, mCameraOrientation);
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		mFaceTracking.setCameraPreviewSize(previewSize.width, previewSize.height);

		// When the orientation swaps axes, display width and height are the preview's height and
		// width. For example, a 640x480 preview gives a 480x640 display.
		if (mCameraOrientation.swapSize()) {
			mFaceTracking.setDisplaySize(previewSize.height, previewSize.width);
		} else {
			mFaceTracking.setDisplaySize(previewSize.width, previewSize.height);
		}

		// Continuous-picture focus is set only when the device lists it, and the device default is
		// kept otherwise.
		List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

		mCamera.setParameters(parameters);

		// Each orientation maps to a rotation in degrees and a horizontal-flip flag for GPUImage.
		// Vertical flip is always false here, and unlisted values fall back to GPUImage's own
		// default setup.
		switch (mCameraOrientation) {
			case ROTATE0_FLIP:
				mGPUImage.setUpCamera(mCamera, 0, true, false);
				break;
			case ROTATE0_NOFLIP:
				mGPUImage.setUpCamera(mCamera, 0, false, false);
				break;
			case ROTATE90_FLIP:
				mGPUImage.setUpCamera(mCamera, 90, true, false);
				break;
			case ROTATE90_NOFLIP:
				mGPUImage.setUpCamera(mCamera, 90, false, false);
				break;
			case ROTATE180_FLIP:
				mGPUImage.setUpCamera(mCamera, 180, true, false);
				break;
			case ROTATE180_NOFLIP:
				mGPUImage.setUpCamera(mCamera, 180, false, false);
				break;
			case ROTATE270_FLIP:
				mGPUImage.setUpCamera(mCamera, 270, true, false);
				break;
			case ROTATE270_NOFLIP:
				mGPUImage.setUpCamera(mCamera, 270, false, false);
				break;
			default:
				mGPUImage.setUpCamera(mCamera);
				break;
		}

		// Hardware face detection starts only after the parameters are applied and the camera is
		// handed to GPUImage.
		startCameraFaceDetection();
	}

	public void stopCamera() {
		if (mCamera != null) {
			stopCameraFaceDetection();

			// Switching to on-demand rendering stops continuous redraws once no camera feeds the
			// surface.
			mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			// With the native library loaded, the camera is released at once. Otherwise the
			// release is posted to the UI thread, using a local copy because mCamera is nulled
			// immediately below.
			if (LibraryLoader.isLoaded()) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
			} else {
				final Camera camera = mCamera;
				FaceTrackingView.this.post(new Runnable() {
					@Override
					public void run() {
						camera.stopPreview();
						camera.setPreviewCallback(null);
						camera.release();
					}
				});
			}
			// Clearing the field lets a later startCamera open the camera again.
			mCamera = null;
			Log.d(TAG, "Stopped camera");
		}
	}

	private void startCameraFaceDetection() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
	    	// Detection starts only when the camera reports a maximum face count from 1 to 128. A
	    	// start failure is printed and ignored, and mCameraFaceTrackingReceived then stays
	    	// false.
	    	if (parameters.getMaxNumDetectedFaces() > 0 && parameters.getMaxNumDetectedFaces() <= 128) {
	    		try {
		        	mCamera.startFaceDetection();
		        	mCamera.setFaceDetectionListener(this);

		        	// Cleared so the next calibration can tell whether any face callback arrived
		        	// after detection started.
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
		if (mCamera != null) {
			try {
	        	mCamera.stopFaceDetection();
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		} catch (RuntimeException e) {
    			e.printStackTrace();
    		}
		}
	}

	/**
	 * Takes effect on the next preview frame, on the renderer's thread.
	 */
	public void calibrate() {
		mCalibrate = true;
	}

	public void capture() {
		mCapture = true;
	}

	/**
	 * Does nothing before setup(). Otherwise it forces a full reset and also bumps the tracker's
	 * partial-reset counter.
	 */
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

	public int getGPUSurfaceWidth() {
		return mRenderer.getFrameWidth();
	}

	public int getGPUSurfaceHeight() {
		return mRenderer.getFrameHeight();
	}

	// Returns the GPUImage that renders the camera preview onto the GL surface.
	public GPUImage getGPUImage() {
		return mGPUImage;
	}

	// Runs the given runnable at the end of the renderer's draw pass.
	public void postOnDrawEnd(java.lang.Runnable runnable) {
		mRenderer.specialRunOnDrawEnd(runnable);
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
    public void onPreviewFrame(MFGPUImageRenderer callerRenderer, final byte [] data, final int width, final int height) {
		if (mFaceTracking == null) {
			Log.e(TAG, "setup() function hasn't been called yet");
			return;
		}
		FrameTimer timer = new FrameTimer();

        // The overlay drawable is attached once, on the first frame where display size is
        // positive. After that getDrawable() is non-null.
        if (mPointsOverlayView.getDrawable() == null && getDisplayWidth() > 0 && getDisplayHeight() > 0) {
            mPointsDrawable.setContentSize(getDisplayWidth(), getDisplayHeight());
            mPointsOverlayView.setImageDrawable(mPointsDrawable);
        }

		timer.logSeconds("onPreviewFrame init");
		timer.reset();

		if (mCalibrate) {
			// If no hardware face callback has come by calibration time, hardware detection is
			// stopped for good and findFace runs on every later frame instead.
			if (mCameraFaceTrackingEnabled && !mCameraFaceTrackingReceived) {
				stopCameraFaceDetection();
				mCameraFaceTrackingEnabled = false;

				Log.d(TAG, "Android camera face detection seems to be not working. Switching to OpenCV");
			}

			mFaceTracking.calibrate(data, width, height);
			mCalibrate = false;
			timer.logSeconds("onPreviewFrame calibrate");
			timer.reset();
		} else {
			if (!mCameraFaceTrackingEnabled) {
				mFaceTracking.findFace(data, width, height);	
			}
			timer.logSeconds("onPreviewFrame find face");
			timer.reset();

			// Error checking and optical flow run on every non-calibrating frame, whichever face
			// source is active.
			mFaceTracking.findError(data, width, height);
			timer.logSeconds("onPreviewFrame find error");
			timer.reset();

			mFaceTracking.findNextPointsWithOpticalFlow(data, width, height);
			timer.logSeconds("onPreviewFrame optical flow");
			timer.reset();
		}

		// If the worker's handler is not ready yet, mCapture stays true and the capture is retried
		// on the next frame. The runnable uses this frame's data array, width, height and the
		// current orientation.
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
							Bitmap bitmap = CameraUtils.convertCameraPreviewToBitmap(null, data, width, height, mCameraOrientation, false);
							mCaptureListener.onCaptured(FaceTrackingView.this, bitmap);
						}
					}
				});
				mCapture = false;
			}
		}
    }

	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera) {
		// Only the first detected face is passed on. The received flag is set even for an empty
		// array, so an empty callback still counts as working detection.
		if (faces != null && faces.length > 0) {
			mFaceTracking.setCameraFaceCoordinates(faces[0]);
		}

		mCameraFaceTrackingReceived = true;
	}

	@Override
	public void onSignal(Object sender, Comparable<?> signal, Object[] args) {
		// Resume restarts the camera only when an orientation is set and the view is shown. The
		// pre-pause signal stops it, and destroy clears GPUImage's framebuffer handler registry.
		if (signal.equals("onResume")) {
			if (mCameraOrientation != null && mIsShown) {
				startCamera();
			}
        } else if (signal.equals("onPause-pre")) {
            stopCamera();
        } else if (signal.equals("onDestroy")) {
			FramebufferHandlerRegistry.getInstance().forgetAll();
		}
	}
}
