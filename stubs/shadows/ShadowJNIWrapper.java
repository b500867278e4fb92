// Stands in for the native face detector library (mffacedetector) behind JNIWrapper: Java pixel loops and a proportional face layout.
package shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.libs.facedetector.nativelink.JNIWrapper", isInAndroidSdk = false)
public class ShadowJNIWrapper {
	@Implementation protected static void __staticInitializer__() {}
	@Implementation public static void registerNatives() {}
	@Implementation public static void jniTestFunction() {}

	@Implementation public static void jniGetRGBAverage(Bitmap input, int[] rgbComponents) {
		Pixels.average(input, null, rgbComponents);
	}

	/**
	 * 40 ints in the bitmap's coordinates: face box l,t,r,b; left and right eye (left corner, top,
	 * right corner, bottom); outer mouth (left, top-left, top-mid, top-right, right, bottom); inner
	 * mouth (left, top, right, bottom), placed in proportion within the given box (clipped to the
	 * bitmap; an empty box means the bitmap's face area). Null on a uniform bitmap, which has no
	 * face, and when no box remains.
	 */
	@Implementation public static int[] jniFaceDetect(Bitmap bitmap, float left, float top, float width, float height) {
		float[] area = faceArea(bitmap);
		if (area == null) return null;
		if (width <= 0 || height <= 0) {
			left = area[0]; top = area[1]; width = area[2] - area[0]; height = area[3] - area[1];
		}
		return faceLayout(bitmap, left, top, width, height);
	}

	static int[] faceLayout(Bitmap bitmap, float left, float top, float width, float height) {
		float l = Math.max(0, left), t = Math.max(0, top);
		float r = Math.min(bitmap.getWidth(), left + width), b = Math.min(bitmap.getHeight(), top + height);
		if (r - l < 8 || b - t < 8) return null;
		float w = r - l, h = b - t;
		float[] rel = {
				0, 0, 1, 1,
				0.21f, 0.40f, 0.30f, 0.37f, 0.39f, 0.40f, 0.30f, 0.43f,
				0.61f, 0.40f, 0.70f, 0.37f, 0.79f, 0.40f, 0.70f, 0.43f,
				0.36f, 0.75f, 0.43f, 0.71f, 0.50f, 0.72f, 0.57f, 0.71f, 0.64f, 0.75f, 0.50f, 0.81f,
				0.41f, 0.75f, 0.50f, 0.74f, 0.59f, 0.75f, 0.50f, 0.77f };
		// eyes and mouth sit on the darkest rows of their bands of the box, when the bitmap shows any
		float eyeShift = darkestRow(bitmap, l, r, t + 0.30f * h, t + 0.50f * h, t + 0.40f * h);
		float mouthShift = darkestRow(bitmap, l, r, t + 0.65f * h, t + 0.85f * h, t + 0.75f * h);
		int[] out = new int[40];
		for (int i = 0; i < 40; i += 2) {
			out[i] = Math.round(l + rel[i] * w);
			out[i + 1] = Math.round(t + rel[i + 1] * h + (i < 4 ? 0 : i < 20 ? eyeShift : mouthShift));
		}
		return out;
	}

	/** How far the darkest row (mean grey) between top and bottom lies from the usual row; 0 when the band is even. */
	private static float darkestRow(Bitmap bitmap, float left, float right, float top, float bottom, float usual) {
		int x0 = (int) left, w = Math.max(1, (int) right - x0);
		int[] row = new int[w];
		int best = -1, min = Integer.MAX_VALUE, max = 0;
		for (int y = (int) top; y < (int) bottom; y++) {
			bitmap.getPixels(row, 0, w, x0, y, w, 1);
			int sum = 0;
			for (int c : row) sum += Pixels.grey(c);
			int mean = sum / w;
			if (mean < min) { min = mean; best = y; }
			max = Math.max(max, mean);
		}
		return best < 0 || max - min < 8 ? 0 : best - usual;
	}

	@Implementation public static void jniConvertToGreyscale(Bitmap in, Bitmap out) {
		int w = Math.min(in.getWidth(), out.getWidth()), h = Math.min(in.getHeight(), out.getHeight());
		int[] px = new int[w * h];
		in.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) px[i] = greyColour(Pixels.grey(px[i]), out);
		out.setPixels(px, 0, w, 0, 0, w, h);
	}

	private static int greyColour(int grey, Bitmap out) {
		return out.getConfig() == Bitmap.Config.ALPHA_8 ? grey << 24 : 0xff000000 | grey * 0x010101;
	}

	@Implementation public static void jniFastCopy(Bitmap src, Bitmap dest) {
		Pixels.copy(src, dest);
	}

	/** NV21 frame to the bitmap, turned by the camera orientation id. */
	@Implementation public static void jniYUV2ARGBWithOpenCV(Bitmap out, byte[] in, int frameWidth, int frameHeight, int orientationId) {
		yuvTo(out, in, frameWidth, frameHeight, orientationId, false);
	}

	@Implementation public static void jniYUV2GrayWithOpenCV(Bitmap out, byte[] in, int frameWidth, int frameHeight, int orientationId) {
		yuvTo(out, in, frameWidth, frameHeight, orientationId, true);
	}

	private static void yuvTo(Bitmap out, byte[] nv21, int width, int height, int orientationId, boolean gray) {
		int outWidth = out.getWidth(), outHeight = out.getHeight();
		int[] px = new int[outWidth * outHeight];
		for (int y = 0; y < height; y++) {
			int uvRow = width * height + (y >> 1) * width;
			for (int x = 0; x < width; x++) {
				int[] p = Pixels.orient(x, y, width, height, orientationId);
				if (p[0] >= outWidth || p[1] >= outHeight) continue;
				int c = gray ? greyColour(Math.max((nv21[y * width + x] & 0xff), 0), out) : Pixels.nv21Pixel(nv21, width, x, y, uvRow);
				px[p[1] * outWidth + p[0]] = c;
			}
		}
		out.setPixels(px, 0, outWidth, 0, 0, outWidth, outHeight);
	}

	/** The face box (left, top, right, bottom) of the frame as the orientation shows it; null when it shows no face. */
	@Implementation public static float[] jniFaceDetectionWithOpenCV(byte[] nv21, int width, int height, int orientationId) {
		byte[] bgr = new byte[width * height * 3], oriented = new byte[bgr.length];
		Pixels.nv21To(nv21, width, height, bgr, 3, true);
		Pixels.orientBytes(bgr, width, height, 3, orientationId, oriented);
		boolean swap = ((orientationId / 2) % 2) == 1;
		return ShadowMFEFaceTracker.faceArea(swap ? height : width, swap ? width : height, oriented);
	}

	@Implementation public static float[] jniFaceDetectionWithOpenCV2(Bitmap bmp) {
		return faceArea(bmp);
	}

	/** The bitmap's face area as the tracker finds it in a frame (l, t, r, b), or null. */
	private static float[] faceArea(Bitmap bitmap) {
		byte[] bgr = new byte[bitmap.getWidth() * bitmap.getHeight() * 3];
		Pixels.bitmapToBytes(bitmap, bgr, 2, 1, 0);
		return ShadowMFEFaceTracker.faceArea(bitmap.getWidth(), bitmap.getHeight(), bgr);
	}

	/** The points are reported where they were: estimate gets the previous positions. */
	@Implementation public static float jniOpticalFlow(Bitmap prevgray, Bitmap nextgray, float[] reference, float[] previous, float[] estimate) {
		System.arraycopy(previous, 0, estimate, 0, Math.min(previous.length, estimate.length));
		return 1f;
	}

	/** Similarity of the two bitmaps' grey levels (1 = equal), never zero. */
	@Implementation public static double jniGetDeformableCorrelation(Bitmap input, Bitmap template, int[] x, int[] y) {
		int w = Math.min(input.getWidth(), template.getWidth()), h = Math.min(input.getHeight(), template.getHeight());
		int[] a = new int[w * h], b = new int[w * h];
		input.getPixels(a, 0, w, 0, 0, w, h);
		template.getPixels(b, 0, w, 0, 0, w, h);
		double diff = 0;
		for (int i = 0; i < a.length; i++) diff += Math.abs(Pixels.grey(a[i]) - Pixels.grey(b[i]));
		return Math.max(1e-3, 1 - diff / Math.max(1, a.length) / 255.0);
	}

	@Implementation public static double jniFaceTrack(Bitmap a, Bitmap b, int[] x, int[] y, int[] fy) { return 0; }

	@Implementation public static void jniResetPointsFully(Bitmap rgb, Bitmap prevgray, Bitmap gray, Bitmap irisMask, Bitmap dccKernel,
			float[] trackedX, float[] trackedY, float[] zoomDirX, float[] zoomDirY, float degrees, double dccThreshold) {}
	@Implementation public static void jniResetPointsPartially(Bitmap rgb, Bitmap irisMask, float[] trackedIris, int iA, float iB, float iIrisRadius, double yIrisThreshold) {}
	@Implementation public static void jniResetPointsPartiallyDCC(Bitmap rgb, Bitmap irisMask, float[] trackedIris, int iA, float iB, float iIrisRadius,
			double yIrisThreshold, double dccIrisThreshold) {}
}
