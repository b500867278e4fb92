package com.selverel.libs.facedetector.widgets.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.selverel.libs.facedetector.widgets.camera.strategy.SizeStrategy;

/**
 * Camera preview driven by a CameraHelper, which opens the camera and picks its size when this is
 * built. With a GPU callback set, startPreview hands the camera to it (the GPU draws the frames);
 * otherwise the helper runs the preview and passes each frame to the frame capture callback.
 */
public class Preview extends View implements PreviewInterface {

	public interface Capture extends CameraHelper.Capture {
		void onSizeChanged(int reqw, int w, int reqh, int h);
	}

	public interface GPUCameraCallback {
		void onCameraReady(Camera camera, CameraHelper.CameraParamsGetter camParams);
	}

	public GPUCameraCallback mGPUCallback;
	public Capture delegate;
	final CameraHelper mHelper;

	public Preview(Context context, int camNum, int w, int h, SizeStrategy strategy) {
		super(context);
		mHelper = new CameraHelper(context, camNum, w, h, strategy);
	}

	public Camera camera() {
		return mHelper.camera();
	}

	@Override
	public Camera.Parameters cameraParameters() {
		return mHelper.cameraParameters();
	}

	@Override
	public void setCameraParameters(Camera.Parameters parameters) {
		mHelper.setCameraParameters(parameters);
	}

	@Override
	public void setFrameCaptureCallback(FrameCapture frameCapture) {
		mHelper.setFrameCaptureCallback(frameCapture);
	}

	@Override
	public View outputView() {
		return this;
	}

	@Override
	public void startPreview() {
		if (mGPUCallback != null && mHelper.camera() != null) {
			mHelper.cameraParameters();
			mGPUCallback.onCameraReady(mHelper.camera(), mHelper.mCamParamsGetter);
		} else {
			mHelper.startPreview();
		}
		if (delegate != null) delegate.onStarted();
	}

	@Override
	public void stopPreview() {
		mHelper.stopPreview();
	}

	@Override
	public Camera.Size optimalSize() {
		return mHelper.optimalSize();
	}

	@Override
	public void setCameraPurpose(CameraPurpose purpose) {
		mHelper.setCameraPurpose(purpose);
	}
}
