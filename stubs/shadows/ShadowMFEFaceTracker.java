// Stands in for the native face tracker (mfefacetracker) behind MFEFaceTracker: a 68-point face laid over the frame's face area (none on a uniform frame), or the points it is given.
package shadows;

import com.selverel.libs.livefacetracking.facetracker.mfe.utils.MFEFacePointsHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.libs.livefacetracking.facetracker.mfe.MFEFaceTracker", isInAndroidSdk = false)
public class ShadowMFEFaceTracker {
	private static float[] sGivenPoints;
	private boolean mInitialized;

	/** The x,y points that the tracker reports for the next frames (null: a face laid over the frame's face area). */
	public static synchronized void givePoints(float[] points) {
		sGivenPoints = points == null ? null : points.clone();
	}

	@Implementation protected static void __staticInitializer__() {}
	@Implementation protected static void registerNatives() {}

	@Implementation protected long jniInitializeTracker(String location) {
		mInitialized = true;
		return 1;
	}

	/** Fills the points, their bounding box (l, t, r, b) and a level head (rotations 0); false when the frame shows no face or a point lies outside it. */
	@Implementation protected boolean jniTrackFaceInFrame(int frameWidth, int frameHeight, byte[] frameBytes, boolean reset,
			float[] facePoints, int[] boundingBox, float[] rotations) {
		if (!mInitialized || frameBytes == null || facePoints.length < 2) return false;
		float[] given;
		synchronized (ShadowMFEFaceTracker.class) { given = sGivenPoints; }
		int n = facePoints.length / 2;
		if (given != null && given.length >= facePoints.length) {
			System.arraycopy(given, 0, facePoints, 0, facePoints.length);
		} else {
			if (n < MFEFacePointsHelper.MFE_POINT_COUNT) return false;
			float[] box = faceArea(frameWidth, frameHeight, frameBytes);
			if (box == null) return false;
			float[] rel = faceLayout();
			for (int i = 0; i < MFEFacePointsHelper.MFE_POINT_COUNT; i++) {
				facePoints[2 * i] = box[0] + rel[2 * i] * (box[2] - box[0]);
				facePoints[2 * i + 1] = box[1] + rel[2 * i + 1] * (box[3] - box[1]);
			}
			n = MFEFacePointsHelper.MFE_POINT_COUNT;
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

	/**
	 * The box (l, t, r, b) of the pixels (BGR) that differ from the top-left one, the background; null
	 * when they are too few for a face, as on a uniform frame.
	 */
	static float[] faceArea(int width, int height, byte[] bgr) {
		int l = width, t = height, r = -1, b = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (y * width + x) * 3;
				int d = 0;
				for (int c = 0; c < 3; c++) d = Math.max(d, Math.abs((bgr[i + c] & 0xff) - (bgr[c] & 0xff)));
				if (d > 40) { l = Math.min(l, x); r = Math.max(r, x); t = Math.min(t, y); b = Math.max(b, y); }
			}
		}
		if (r - l < 16 || b - t < 16) return null;
		return new float[] { l, t, r, b };
	}

	/** A frontal face in the MFE order (see MFEFacePointsHelper), in fractions of its box. */
	static float[] faceLayout() {
		float[] p = new float[MFEFacePointsHelper.getFacePointsFloatArraySize()];
		for (int i = 0; i <= 16; i++) set(p, i, 0.5 - 0.48 * Math.cos(Math.PI * i / 16), 0.35 + 0.63 * Math.sin(Math.PI * i / 16));
		for (int i = 0; i < 5; i++) {
			set(p, 17 + i, 0.14 + 0.075 * i, 0.24 - 0.04 * Math.sin(Math.PI * i / 4));
			set(p, 22 + i, 0.56 + 0.075 * i, 0.24 - 0.04 * Math.sin(Math.PI * i / 4));
		}
		for (int i = 0; i < 4; i++) set(p, 27 + i, 0.5, 0.36 + 0.08 * i);
		for (int i = 0; i < 5; i++) set(p, 31 + i, 0.42 + 0.04 * i, 0.66 + 0.01 * (2 - Math.abs(2 - i)));
		ellipse(p, 36, 6, 0.3, 0.38, 0.08, 0.035);
		ellipse(p, 42, 6, 0.7, 0.38, 0.08, 0.035);
		ellipse(p, 48, 12, 0.5, 0.8, 0.15, 0.06);
		ellipse(p, 60, 8, 0.5, 0.8, 0.1, 0.02);
		return p;
	}

	/** count points round an ellipse from its left end, over the top, to the right end and back. */
	private static void ellipse(float[] p, int first, int count, double cx, double cy, double rx, double ry) {
		for (int k = 0; k < count; k++) {
			double a = Math.PI - 2 * Math.PI * k / count;
			set(p, first + k, cx + rx * Math.cos(a), cy - ry * Math.sin(a));
		}
	}

	private static void set(float[] p, int point, double x, double y) {
		p[2 * point] = (float) x;
		p[2 * point + 1] = (float) y;
	}
}
