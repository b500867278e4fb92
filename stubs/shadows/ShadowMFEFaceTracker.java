// Stands in for the native face tracker (mfefacetracker) behind MFEFaceTracker: reports the points it is given for a frame.
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.libs.livefacetracking.facetracker.mfe.MFEFaceTracker", isInAndroidSdk = false)
public class ShadowMFEFaceTracker {
	private static float[] sGivenPoints;
	private boolean mInitialized;

	/** The x,y points that the tracker reports for the next frames (null: points spread over the middle of the frame). */
	public static synchronized void givePoints(float[] points) {
		sGivenPoints = points == null ? null : points.clone();
	}

	@Implementation protected static void __staticInitializer__() {}
	@Implementation protected static void registerNatives() {}

	@Implementation protected long jniInitializeTracker(String location) {
		mInitialized = true;
		return 1;
	}

	/** Fills the points, their bounding box (l, t, r, b) and a level head (rotations 0); false when a point lies outside the frame. */
	@Implementation protected boolean jniTrackFaceInFrame(int frameWidth, int frameHeight, byte[] frameBytes, boolean reset,
			float[] facePoints, int[] boundingBox, float[] rotations) {
		if (!mInitialized || frameBytes == null || facePoints.length < 2) return false;
		float[] given;
		synchronized (ShadowMFEFaceTracker.class) { given = sGivenPoints; }
		int n = facePoints.length / 2;
		for (int i = 0; i < n; i++) {
			if (given != null && given.length >= facePoints.length) {
				facePoints[2 * i] = given[2 * i];
				facePoints[2 * i + 1] = given[2 * i + 1];
			} else {
				double angle = 2 * Math.PI * i / n;
				facePoints[2 * i] = (float) (frameWidth / 2.0 + frameWidth / 4.0 * Math.cos(angle));
				facePoints[2 * i + 1] = (float) (frameHeight / 2.0 + frameHeight / 4.0 * Math.sin(angle));
			}
		}
		float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			float x = facePoints[2 * i], y = facePoints[2 * i + 1];
			if (x < 0 || y < 0 || x >= frameWidth || y >= frameHeight) return false;
			l = Math.min(l, x); r = Math.max(r, x); t = Math.min(t, y); b = Math.max(b, y);
		}
		boundingBox[0] = (int) l; boundingBox[1] = (int) t; boundingBox[2] = (int) Math.ceil(r); boundingBox[3] = (int) Math.ceil(b);
		for (int i = 0; i < rotations.length; i++) rotations[i] = 0;
		return boundingBox[2] > boundingBox[0] && boundingBox[3] > boundingBox[1];
	}

	@Implementation protected void jniDestroy() {
		mInitialized = false;
	}
}
