package com.selverel.libs.facedetector.widgets.camera.strategy;

import android.hardware.Camera;

import java.util.List;

/** Picks the camera preview size for a view of the desired size. */
public interface SizeStrategy {
	Camera.Size pickSize(List<Camera.Size> supportedSizes, int desiredWidth, int desiredHeight);
}
