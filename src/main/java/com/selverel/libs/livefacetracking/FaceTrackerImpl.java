/*
 * Declares two tracking entry points, one for a live frame and one for a still bitmap, each taking
 * a computeAffine flag.
 */
package com.selverel.libs.livefacetracking;

import android.graphics.Bitmap;

import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;
import com.selverel.libs.livefacetracking.container.FaceTrackingResult;

public interface FaceTrackerImpl {
	FaceTrackingResult trackFrame(FaceTrackingFrame frame, boolean computeAffine);
	FaceTrackingResult trackImage(Bitmap image, boolean computeAffine);
}
