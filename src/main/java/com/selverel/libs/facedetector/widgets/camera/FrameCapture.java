package com.selverel.libs.facedetector.widgets.camera;

/** Receives each camera preview frame (NV21) with its size. */
public interface FrameCapture {
	void onFrameCapture(byte[] data, int width, int height);
}
