/*
 * Picks the supported camera size with the largest pixel area and ignores the desired width and
 * height. It logs every candidate and the size it chose.
 */
package com.selverel.libs.facedetector.widgets.camera.strategy;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class HighestResStrategy implements SizeStrategy {
	
	public static double area(Camera.Size size) {
		return size.width * size.height;
	}

	private static final String TAG = "HighestResStrategy";

	@Override
	public Camera.Size pickSize(List<Camera.Size> supportedSizes, int desiredWidth, int desiredHeight) {
		// Seeding from the first entry means an empty list throws from get(0). Because the test
		// below is strict, the earliest of several equally large sizes wins.
		Camera.Size size = supportedSizes.get(0);
		double maxArea = area(supportedSizes.get(0));
		
		for (Camera.Size thisSize : supportedSizes) {
			Log.d(TAG, "supported size = " + thisSize.width + "x" + thisSize.height);
			double thisArea = area(thisSize);
			if (thisArea > maxArea) {
				maxArea = thisArea;
				size = thisSize;
			}
		}
		Log.d(TAG, "chosen size = " + size.width + "x" + size.height);
		return size;
	}

}
