// Stands in for android.media.FaceDetector's native detector: a face for each separate region where the picture differs from its background.
package shadows;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A face is the bounding box of a region of touching pixels that differ from the top-left corner's in
 * some colour channel by more than a quarter of the range; a picture without such pixels has no face. Faces go
 * largest region first, at most the number the detector was made for; a region under a tenth of the
 * largest is a speck, not a face. Each is reported as the framework does: the eyes' midpoint and their
 * distance, for a box 1.6 eye distances wide.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
	private int maxFaces;

	@Implementation protected void __constructor__(int width, int height, int maxFaces) {
		this.maxFaces = maxFaces;
	}

	@Implementation protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		boolean[] differs = new boolean[w * h];
		for (int i = 0; i < px.length; i++)
			for (int shift = 0; shift < 24; shift += 8) differs[i] |= Math.abs((px[i] >> shift & 0xFF) - (px[0] >> shift & 0xFF)) > 64;
		// each region's pixel count and box (left, top, right, bottom), found by a flood fill
		List<int[]> regions = new ArrayList<>();
		int[] stack = new int[w * h];
		for (int start = 0; start < px.length; start++) {
			if (!differs[start]) continue;
			int[] r = {0, w, h, -1, -1};
			int n = 0;
			stack[n++] = start;
			differs[start] = false;
			while (n > 0) {
				int i = stack[--n], x = i % w, y = i / w;
				r[0]++;
				r[1] = Math.min(r[1], x); r[2] = Math.min(r[2], y); r[3] = Math.max(r[3], x); r[4] = Math.max(r[4], y);
				int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
				for (int j : next) if (j >= 0 && differs[j]) { differs[j] = false; stack[n++] = j; }
			}
			regions.add(r);
		}
		regions.sort((a, b) -> b[0] - a[0]);
		int found = 0;
		for (int[] r : regions) {
			if (found == Math.min(maxFaces, faces.length) || r[0] * 10 < regions.get(0)[0]) break;
			faces[found++] = face(r[1], r[2], r[3], r[4]);
		}
		return found;
	}

	private static FaceDetector.Face face(int left, int top, int right, int bottom) {
		float eyesDist = (right - left + 1) / 1.6f;
		try {
			Constructor<FaceDetector.Face> c = FaceDetector.Face.class.getDeclaredConstructor(FaceDetector.class);
			c.setAccessible(true);
			FaceDetector.Face face = c.newInstance((FaceDetector) null);
			set(face, "mConfidence", 0.6f);
			set(face, "mMidPointX", (left + right + 1) / 2f);
			set(face, "mMidPointY", top + 0.7f * eyesDist);
			set(face, "mEyesDist", eyesDist);
			return face;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(FaceDetector.Face face, String name, float value) throws ReflectiveOperationException {
		Field f = FaceDetector.Face.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setFloat(face, value);
	}
}
