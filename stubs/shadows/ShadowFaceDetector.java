// Stands in for android.media.FaceDetector's native detector: one face where the picture differs from its background.
package shadows;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The face is the bounding box of the pixels whose grey level differs from the top-left corner's by
 * more than a quarter of the range; a picture without such pixels has no face. It is reported as the
 * framework does: the eyes' midpoint and their distance, for a box 1.6 eye distances wide.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
	@Implementation protected void __constructor__(int width, int height, int maxFaces) {}

	@Implementation protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		int background = grey(px[0]);
		int left = w, top = h, right = -1, bottom = -1;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (Math.abs(grey(px[y * w + x]) - background) > 64) {
					left = Math.min(left, x); right = Math.max(right, x);
					top = Math.min(top, y); bottom = Math.max(bottom, y);
				}
		if (right < 0 || faces.length == 0) return 0;
		float eyesDist = (right - left + 1) / 1.6f;
		try {
			Constructor<FaceDetector.Face> c = FaceDetector.Face.class.getDeclaredConstructor(FaceDetector.class);
			c.setAccessible(true);
			FaceDetector.Face face = c.newInstance((FaceDetector) null);
			set(face, "mConfidence", 0.6f);
			set(face, "mMidPointX", (left + right + 1) / 2f);
			set(face, "mMidPointY", top + 0.7f * eyesDist);
			set(face, "mEyesDist", eyesDist);
			faces[0] = face;
			return 1;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int grey(int c) {
		return (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
	}

	private static void set(FaceDetector.Face face, String name, float value) throws ReflectiveOperationException {
		Field f = FaceDetector.Face.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setFloat(face, value);
	}
}
