/*
 * Registers itself as the helper's frame callback. On each frame it converts the NV21 data into a
 * new bitmap, keeps it for onDraw, redraws and passes it on.
 */
package com.selverel.libs.facedetector.widgets.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;

import com.selverel.libs.facedetector.widgets.camera.strategy.SizeStrategy;

/**
 * Preview that turns each camera frame into an upright bitmap (mirrored for a front camera),
 * draws it itself and hands it to the frame listener.
 */
public class SoftwarePreview extends Preview implements FrameCapture {
	private FrameListener mFrameListener;
	private Bitmap mFrame;

	public SoftwarePreview(Context context, int camNum, int w, int h, SizeStrategy strategy) {
		super(context, camNum, w, h, strategy);
		// A later setFrameCaptureCallback goes to the same helper and replaces this, so frames
		// would stop arriving here.
		mHelper.setFrameCaptureCallback(this);
	}

	public void setFrameListener(FrameListener listener) {
		mFrameListener = listener;
	}

	@Override
	public void onFrameCapture(byte[] data, int width, int height) {
		int rotation = mHelper.cameraTotalRotation();
		// At 90 or 270 degrees the sides swap: a 640x480 frame gives a 480x640 bitmap.
		boolean swap = rotation % 180 != 0;
		Bitmap frame = Bitmap.createBitmap(swap ? height : width, swap ? width : height, Bitmap.Config.ARGB_8888);
		CameraHelper.jniConvertToBitmap(frame, data, width, height, rotation);
		if (mHelper.mCamParamsGetter.cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			CameraHelper.jniMirrorX(frame);
		}
		mFrame = frame;
		// postInvalidate can be called off the UI thread.
		postInvalidate();
		if (mFrameListener != null) mFrameListener.didGetFrame(frame);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The local copy keeps one frame for the whole draw, even if mFrame is replaced meanwhile.
		Bitmap frame = mFrame;
		// The frame is stretched to the view, so a different aspect ratio distorts it.
		if (frame != null) canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}
}
