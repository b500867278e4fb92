/*
 * Produces face points for one bitmap as a background task and hands them to a Delegate. It looks
 * for a face box, runs FeatureDetectTask inside it as a subtask, and falls back to
 * MFServerFaceDetect.detectFacePointsOffline on that box when detection yields nothing. Without a
 * box it returns null unless alwaysGiveResult is set. On cancellation the delegate receives null
 * instead of a result.
 */
package com.selverel.libs.facedetector;

import android.graphics.Bitmap;

import com.selverel.math.Bounds;
import com.selverel.libs.async.BasicTask;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.facedetector.impl.MFServerFaceDetect;
import com.selverel.libs.facedetector.FaceDetectorUtils;

public class MainFaceDetector extends BasicTask<Void, FacePoints2> {
	private static final String TAG = "MainFaceDetector";

	public interface Delegate {
		public void onFacePointsDetected(MainFaceDetector task,FacePoints2 feature);
	}

	Delegate delegate;
	boolean alwaysGiveResult = false;

	Bitmap mBitmap;


	public void setAlwaysGiveResult(boolean alwaysGiveResult) {
		this.alwaysGiveResult = alwaysGiveResult;
	}

	public MainFaceDetector(Bitmap bitmap, Delegate delegate) {
		this(bitmap, delegate, false);
	}

	public MainFaceDetector(Bitmap bitmap, Delegate delegate, boolean alwaysGiveResult) {
		this.delegate = delegate;
		this.alwaysGiveResult = alwaysGiveResult;
		mBitmap = bitmap;
	}


	@Override
	protected FacePoints2 doInBackground() {
		FacePoints2 detectedValue = null;
		Bitmap bitmap = mBitmap;
		// The field is cleared so the task stops referencing the bitmap once work begins.
		mBitmap = null;
		Bounds bound = FaceDetectorUtils.findFaceBox(bitmap);

		if (isCancelled()) {
			detectedValue = null;

		} else {
			if (bound == null) {
				if (alwaysGiveResult) {
					// Builds a centred fallback box with a 3:4 width-to-height ratio from 70% of
					// the width, rebuilt from 70% of the height if too tall. For 1000 by 800:
					// width 700 gives height 933, which reaches past 797, so height becomes 560
					// and width 420, placed at left 290 and top 120.
					Bounds maxFaceBound = new Bounds(0.0f, 0.0f, bitmap.getWidth() * 7.0f / 10.0f, 1.0f);

					maxFaceBound.height = maxFaceBound.width * 4 / 3;
					if (maxFaceBound.height >= bitmap.getHeight() - 3) {
						maxFaceBound.height = bitmap.getHeight() * 7.0f / 10.0f;
						maxFaceBound.width = maxFaceBound.height * 3 / 4;
					}
					maxFaceBound.left = (bitmap.getWidth() - maxFaceBound.width) / 2;
					maxFaceBound.top = (bitmap.getHeight() -maxFaceBound.height) / 2;
					detectedValue = new FacePoints2();
					detectedValue = MFServerFaceDetect.detectFacePointsOffline(maxFaceBound);
				}
			} else {
				FeatureDetectTask task = new FeatureDetectTask(bitmap, bound);
				// The subtask's result is read through getSubed; null there means local detection
				// failed, which triggers the offline fallback on the same box.
				task.executeAsSubTask(this);

				detectedValue = task.getSubed();
				if (detectedValue == null) {
					detectedValue = MFServerFaceDetect.detectFacePointsOffline(bound);
				}
			}
		}
		return detectedValue;

	}

	@Override
	protected void onPostExecute(FacePoints2 detectedValue) {
		if (!isCancelled() && delegate != null) {
			delegate.onFacePointsDetected(this,detectedValue);
		}
	}

	@Override
	protected void onCancelled() {
		if (delegate != null) {
			delegate.onFacePointsDetected(this,null);
		}
	}

}
