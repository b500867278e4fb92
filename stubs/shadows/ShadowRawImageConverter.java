// Stands in for the native image converters of selverel_livefacetracking behind RawImageConverter (Java pixel loops).
package shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.libs.livefacetracking.utils.RawImageConverter", isInAndroidSdk = false)
public class ShadowRawImageConverter {
	@Implementation protected static void __staticInitializer__() {}
	@Implementation protected static void registerNatives() {}

	@Implementation public static void jniConvertARGB8888BitmapToRGB(Bitmap bitmap, byte[] rgb) { Pixels.bitmapToBytes(bitmap, rgb, 0, 1, 2); }
	@Implementation public static void jniConvertRGBToARGB888Bitmap(byte[] rgb, Bitmap bitmap) { Pixels.bytesToBitmap(rgb, 3, 0, 1, 2, bitmap); }
	@Implementation public static void jniConvertRGBAToARGB888Bitmap(byte[] rgba, Bitmap bitmap) { Pixels.bytesToBitmap(rgba, 4, 0, 1, 2, bitmap); }

	@Implementation protected static void jniConvertBGRA2RGB(int width, int height, byte[] bgra, byte[] rgb) { reorder(width * height, bgra, 4, new int[] { 2, 1, 0 }, rgb, 3); }
	@Implementation protected static void jniConvertBGR2RGB(int width, int height, byte[] bgr, byte[] rgb) { reorder(width * height, bgr, 3, new int[] { 2, 1, 0 }, rgb, 3); }
	@Implementation protected static void jniConvertRGB2BGRA(int width, int height, byte[] rgb, byte[] bgra) { reorder(width * height, rgb, 3, new int[] { 2, 1, 0, -1 }, bgra, 4); }
	@Implementation protected static void jniConvertRGB2ARGB(int width, int height, byte[] rgb, byte[] argb) { reorder(width * height, rgb, 3, new int[] { -1, 0, 1, 2 }, argb, 4); }

	/** Each output channel c takes input channel from[c] of the same pixel; -1 writes an opaque alpha. */
	private static void reorder(int pixels, byte[] in, int inChannels, int[] from, byte[] out, int outChannels) {
		for (int i = 0; i < pixels; i++) {
			for (int c = 0; c < outChannels; c++) {
				out[i * outChannels + c] = from[c] < 0 ? (byte) 255 : in[i * inChannels + from[c]];
			}
		}
	}

	@Implementation protected static void jniConvertNV21YUV4202BGRA(int width, int height, byte[] nv21, byte[] bgra) { Pixels.nv21To(nv21, width, height, bgra, 4, true); }
	@Implementation protected static void jniConvertNV21YUV4202BGR(int width, int height, byte[] nv21, byte[] bgr) { Pixels.nv21To(nv21, width, height, bgr, 3, true); }
	@Implementation protected static void jniTranspose8Bit4ChannelImage(int width, int height, byte[] image, byte[] transposed) { Pixels.transpose(image, width, height, 4, transposed); }
	@Implementation protected static void jniTranspose8Bit3ChannelImage(int width, int height, byte[] image, byte[] transposed) { Pixels.transpose(image, width, height, 3, transposed); }
	@Implementation protected static void jniFlip8Bit4ChannelImageInPlace(int width, int height, byte[] image, int flipCode) { Pixels.flip(image, width, height, 4, flipCode); }
	@Implementation protected static void jniFlip8Bit3ChannelImageInPlace(int width, int height, byte[] image, int flipCode) { Pixels.flip(image, width, height, 3, flipCode); }
	@Implementation protected static void jniScale8Bit3ChannelImage(int srcWidth, int srcHeight, byte[] image, int dstWidth, int dstHeight, byte[] output) { Pixels.scale(image, srcWidth, srcHeight, 3, dstWidth, dstHeight, output); }
	@Implementation protected static void jniScale8Bit4ChannelImage(int srcWidth, int srcHeight, byte[] image, int dstWidth, int dstHeight, byte[] output) { Pixels.scale(image, srcWidth, srcHeight, 4, dstWidth, dstHeight, output); }

	/** Turns and mirrors the image by the camera orientation id (the output is height x width when swapSize). */
	@Implementation protected static void jniAdjust8Bit3ChannelCameraOrientation(int width, int height, byte[] image, byte[] output, int orientationId, boolean swapSize) {
		Pixels.orientBytes(image, width, height, 3, orientationId, output);
	}
}
