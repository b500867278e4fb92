/*
 * Runs the local landmark detector on one bitmap as a background task and turns its flat
 * coordinate array into a FacePoints2 through MFServerFaceDetect.getFacePoints, passing the
 * bitmap's own width and height. With a face box the detector searches only inside it; without one
 * it finds the box itself.
 */
package com.selverel.libs.facedetector;

import android.graphics.Bitmap;

import com.selverel.math.Bounds;
import com.selverel.libs.async.BasicTask;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.facedetector.impl.MFServerFaceDetect;

public class FeatureDetectTask extends BasicTask<Integer, FacePoints2> {

	static final String TAG = FeatureDetectTask.class.getSimpleName();

	Bitmap bitmap;
	Bounds faceBox = null;

	public FeatureDetectTask(Bitmap bitmap) {
		super();
		this.bitmap = bitmap;
	}

	public FeatureDetectTask(Bitmap bitmap, Bounds faceBox) {
		super();
		this.faceBox = faceBox;
		this.bitmap = bitmap;
	}

	public FacePoints2 detect(Bitmap bitmap) {
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		int[] result;
		if (faceBox == null)
			result = MFLocalFaceDetect.detect(bitmap);
		else
			result = MFLocalFaceDetect.detect(bitmap,faceBox );
		// A null array, or one with fewer than 32 values, counts as failure and yields null
		// instead of a FacePoints2.
		if (result != null&& result.length >= 32) {
			return MFServerFaceDetect.getFacePoints(result, originalWidth,
					originalHeight);
		} else {
			return null;
		}
	}

	@Override
	protected FacePoints2 doInBackground() {
		return detect(bitmap);
	}

}
