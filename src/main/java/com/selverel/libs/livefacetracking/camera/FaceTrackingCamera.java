package com.selverel.libs.livefacetracking.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Opens the front or back camera for a live face tracking session. Without the camera permission
 * the start is remembered (shouldHaveStarted) until the permission is granted. stopCamera releases
 * the camera on a background thread; a later start waits for that release.
 */
public class FaceTrackingCamera {
	private static final String TAG = FaceTrackingCamera.class.getSimpleName();

	public interface CameraFailedToOpenListener {
		void onCameraFailedToOpen(boolean frontCamera);
	}

	public interface StartCameraCompletionHandler {
		/** Called with the opened camera, or null when it failed to open. */
		void onCameraStarted(Camera camera);
	}

	private Camera mCamera;
	private Thread mStopThread;
	private volatile boolean mShouldHaveStarted;

	public synchronized void start(Context context, boolean frontCamera, boolean throwOnFail, CameraFailedToOpenListener failedListener,
			Camera.ErrorCallback errorCallback, StartCameraCompletionHandler completionHandler) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			mShouldHaveStarted = true;
			return;
		}
		mShouldHaveStarted = false;
		stopCameraSynchronized();
		Camera camera = null;
		int id = findCamera(frontCamera);
		try {
			if (id >= 0) camera = Camera.open(id);
		} catch (RuntimeException e) {
			Log.e(TAG, "Could not open camera " + id, e);
		}
		if (camera == null) {
			if (failedListener != null) failedListener.onCameraFailedToOpen(frontCamera);
			if (throwOnFail) throw new RuntimeException("could not open the " + (frontCamera ? "front" : "back") + " camera");
		} else {
			camera.setErrorCallback(errorCallback);
			mCamera = camera;
		}
		if (completionHandler != null) completionHandler.onCameraStarted(camera);
	}

	/** True when a start waits for the camera permission. */
	public boolean shouldHaveStarted() {
		return mShouldHaveStarted;
	}

	public synchronized void stopCamera() {
		final Camera camera = mCamera;
		mCamera = null;
		if (camera != null) {
			mStopThread = new Thread(new Runnable() {
				@Override
				public void run() {
					release(camera);
				}
			}, "FaceTrackingCameraStop");
			mStopThread.start();
		}
	}

	public synchronized void stopCameraSynchronized() {
		if (mStopThread != null) {
			try {
				mStopThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mStopThread = null;
		}
		if (mCamera != null) {
			release(mCamera);
			mCamera = null;
		}
	}

	private static void release(Camera camera) {
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
	}

	private static int findCamera(boolean front) {
		int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) return i;
		}
		return -1;
	}

	/**
	 * How the camera's frames are turned (clockwise) to show upright on the current display, mirrored
	 * for the front camera. Example: a front camera mounted at 270 on an unturned display gives
	 * ROTATE270_FLIP; a back camera at 90 gives ROTATE90_NOFLIP.
	 */
	public static FaceTrackingCameraUtils.CameraOrientation GetCameraOrientation(Context context, boolean frontCamera) {
		int id = findCamera(frontCamera);
		Camera.CameraInfo info = new Camera.CameraInfo();
		if (id >= 0) Camera.getCameraInfo(id, info);
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
		int turn = frontCamera ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
		return FaceTrackingCameraUtils.CameraOrientation.values()[turn / 90 * 2 + (frontCamera ? 1 : 0)];
	}
}
