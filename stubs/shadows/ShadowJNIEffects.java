// Stands in for the native effects library (mffaceffects) behind JNIEffects: byte-array conversions, blur, averages and copies in Java.
package shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.mfaam.nativelink.JNIEffects", isInAndroidSdk = false)
public class ShadowJNIEffects {
	@Implementation protected static void __staticInitializer__() {}
	@Implementation public static void registerNatives() {}
	@Implementation public static void jniTestFunction() {}

	@Implementation public static void jniConvertRGBByteArrayToBitmap(Bitmap output, byte[] data) { Pixels.bytesToBitmap(data, 3, 0, 1, 2, output); }
	@Implementation public static void jniConvertBGRByteArrayToBitmap(Bitmap output, byte[] data) { Pixels.bytesToBitmap(data, 3, 2, 1, 0, output); }
	@Implementation public static void jniGetRGBAverage(Bitmap input, int[] colour) { Pixels.average(input, null, colour); }
	@Implementation public static void jniWarpImage(Bitmap input, Bitmap output, float warpScaleX, float warpScaleY, float eyeLevel) { Pixels.copy(input, output); }

	/** Box blur of the given radius, in place (all four channels). */
	@Implementation public static void jniBlurImage(Bitmap face, int radius) {
		if (radius <= 0) return;
		int w = face.getWidth(), h = face.getHeight();
		int[] px = new int[w * h], tmp = new int[w * h];
		face.getPixels(px, 0, w, 0, 0, w, h);
		blurPass(px, tmp, w, h, radius, 1, w);
		blurPass(tmp, px, w, h, radius, w, 1);
		face.setPixels(px, 0, w, 0, 0, w, h);
	}

	/** One direction of the box blur: step is the index distance of neighbours, lines of the other direction. */
	private static void blurPass(int[] in, int[] out, int w, int h, int radius, int step, int lineStep) {
		boolean horizontal = step == 1;
		int length = horizontal ? w : h, lines = horizontal ? h : w;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
					int c = in[base + k * step];
					a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
				}
				out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}

	/** Smooths the mask in place: box blurs of the dilate radius, then of the erode radius. */
	@Implementation public static void jniDoFaceSmoothing(Bitmap mask, int dilateRadius, int erodeRadius, float[] facePoints) {
		jniBlurImage(mask, dilateRadius);
		jniBlurImage(mask, erodeRadius);
	}
}
