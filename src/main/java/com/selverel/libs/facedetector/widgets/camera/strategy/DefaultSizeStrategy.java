package com.selverel.libs.facedetector.widgets.camera.strategy;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class DefaultSizeStrategy implements SizeStrategy {

	/**
	 * Returns null when supportedSizes is empty.
	 */
	@Override
	public Camera.Size pickSize(List<Camera.Size> supportedSizes, int desiredWidth, int desiredHeight) {
		Log.i("Camera Preview", "starting getOptimalPreviewSize");
		for (Camera.Size size : supportedSizes) {
			Log.i("Camera Preview", "sizes dump:" + size.width + ", " + size.height);
		}
		Camera.Size optimalSize = null;
		double targetRatio = -1;
		// Unless both desired dimensions are positive, targetRatio stays -1.
		if ((desiredWidth > 0) && (desiredHeight > 0)) {
			targetRatio = (double) desiredWidth / desiredHeight;
		}
	
		double minDiff = Double.MAX_VALUE;
	
		int targetHeight = desiredHeight;
	
		// Pick the size whose height is closest to the desired height
		for (Camera.Size size : supportedSizes) {
			double ratio = (double) size.width / size.height;
			// Closest height wins, with ties going to the earlier size: for desired height 720,
			// heights 480 and 1080 differ by 240 and 360, so 480 wins.
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
	
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			// No size found yet, pick the one closest to the target ratio
			for (Camera.Size size : supportedSizes) {
				if (Math.abs(size.height / (double) size.width - targetRatio) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height / (double) size.width - targetRatio);
				}
			}
		}
		if (optimalSize == null) {
			minDiff = Double.MIN_VALUE;
			// Still nothing found, pick the size with the largest height to width ratio
			for (Camera.Size size : supportedSizes) {
				double ratio = size.height / (double) size.width;
				if (ratio > minDiff) {
					optimalSize = size;
					minDiff = ratio;
				}
			}
		}
		return optimalSize;
	}

}
