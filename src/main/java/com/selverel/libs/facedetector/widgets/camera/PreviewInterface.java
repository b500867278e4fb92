/*
 * Lets camera preview variants be swapped: each exposes its parameters, frame callback, output
 * view, start, stop, size and purpose.
 */
package com.selverel.libs.facedetector.widgets.camera;

import android.hardware.Camera;
import android.view.View;

/** A camera preview that CameraView shows and controls. */
public interface PreviewInterface {
	Camera.Parameters cameraParameters();
	void setCameraParameters(Camera.Parameters parameters);
	void setFrameCaptureCallback(FrameCapture frameCapture);
	View outputView();
	void startPreview();
	void stopPreview();
	Camera.Size optimalSize();
	void setCameraPurpose(CameraPurpose purpose);
}
