// Pixel loops shared by the shadows that stand in for the project's native image code.
package shadows;

import android.graphics.Bitmap;

public final class Pixels {
	private Pixels() {}

	/** NV21 (Y plane, then interleaved V,U at half resolution) to width*height*channels bytes in the order B,G,R[,A=255] (bgr) or R,G,B[,A]. */
	public static void nv21To(byte[] nv21, int width, int height, byte[] out, int channels, boolean bgr) {
		for (int y = 0; y < height; y++) {
			int uvRow = width * height + (y >> 1) * width;
			for (int x = 0; x < width; x++) {
				int rgb = nv21Pixel(nv21, width, x, y, uvRow);
				int o = (y * width + x) * channels;
				int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				out[o] = (byte) (bgr ? b : r);
				out[o + 1] = (byte) g;
				out[o + 2] = (byte) (bgr ? r : b);
				if (channels == 4) out[o + 3] = (byte) 255;
			}
		}
	}

	/** One NV21 pixel as opaque ARGB (BT.601). */
	public static int nv21Pixel(byte[] nv21, int width, int x, int y, int uvRow) {
		int lum = Math.max((nv21[y * width + x] & 0xff) - 16, 0);
		int v = (nv21[uvRow + (x & ~1)] & 0xff) - 128;
		int u = (nv21[uvRow + (x & ~1) + 1] & 0xff) - 128;
		float l = 1.164f * lum;
		return 0xff000000 | (clamp(l + 1.596f * v) << 16) | (clamp(l - 0.813f * v - 0.391f * u) << 8) | clamp(l + 2.018f * u);
	}

	public static int clamp(float value) {
		return value < 0 ? 0 : value > 255 ? 255 : Math.round(value);
	}

	/** ITU-R 601 luma of an ARGB colour. */
	public static int grey(int argb) {
		return clamp(0.299f * ((argb >> 16) & 0xff) + 0.587f * ((argb >> 8) & 0xff) + 0.114f * (argb & 0xff));
	}

	/**
	 * Camera orientation id (0..7 = rotate 0/90/180/270 clockwise, odd ids mirrored in x after the
	 * rotation): where the input pixel (x, y) of a width x height image lands, as {x', y'}.
	 */
	public static int[] orient(int x, int y, int width, int height, int orientationId) {
		int rotation = (orientationId / 2) % 4;
		int nx, ny, outWidth;
		switch (rotation) {
		case 1: nx = height - 1 - y; ny = x; outWidth = height; break;
		case 2: nx = width - 1 - x; ny = height - 1 - y; outWidth = width; break;
		case 3: nx = y; ny = width - 1 - x; outWidth = height; break;
		default: nx = x; ny = y; outWidth = width; break;
		}
		if (orientationId % 2 == 1) nx = outWidth - 1 - nx;
		return new int[] { nx, ny };
	}

	/** Re-arranges a channels-per-pixel image by the camera orientation id into output. */
	public static void orientBytes(byte[] image, int width, int height, int channels, int orientationId, byte[] output) {
		boolean swap = ((orientationId / 2) % 2) == 1;
		int outWidth = swap ? height : width;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int[] p = orient(x, y, width, height, orientationId);
				System.arraycopy(image, (y * width + x) * channels, output, (p[1] * outWidth + p[0]) * channels, channels);
			}
		}
	}

	/** Transposes a channels-per-pixel image: pixel (x, y) goes to (y, x) of the height x width output. */
	public static void transpose(byte[] image, int width, int height, int channels, byte[] out) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				System.arraycopy(image, (y * width + x) * channels, out, (x * height + y) * channels, channels);
			}
		}
	}

	/** Flips in place: code 0 around the x axis (rows), 1 around the y axis (columns), -1 both. */
	public static void flip(byte[] image, int width, int height, int channels, int flipCode) {
		byte[] copy = image.clone();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int sx = flipCode != 0 ? width - 1 - x : x;
				int sy = flipCode <= 0 ? height - 1 - y : y;
				System.arraycopy(copy, (sy * width + sx) * channels, image, (y * width + x) * channels, channels);
			}
		}
	}

	/** Nearest-neighbour scale of a channels-per-pixel image. */
	public static void scale(byte[] image, int srcWidth, int srcHeight, int channels, int dstWidth, int dstHeight, byte[] out) {
		for (int y = 0; y < dstHeight; y++) {
			int sy = Math.min(srcHeight - 1, (int) ((y + 0.5f) * srcHeight / dstHeight));
			for (int x = 0; x < dstWidth; x++) {
				int sx = Math.min(srcWidth - 1, (int) ((x + 0.5f) * srcWidth / dstWidth));
				System.arraycopy(image, (sy * srcWidth + sx) * channels, out, (y * dstWidth + x) * channels, channels);
			}
		}
	}

	/** Writes 3- or 4-byte pixels (offsets of R, G, B; alpha at 3 when given) into the bitmap. */
	public static void bytesToBitmap(byte[] data, int channels, int r, int g, int b, Bitmap out) {
		int w = out.getWidth(), h = out.getHeight();
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length && (i + 1) * channels <= data.length; i++) {
			int o = i * channels;
			int a = channels == 4 ? data[o + 3] & 0xff : 255;
			argb[i] = (a << 24) | ((data[o + r] & 0xff) << 16) | ((data[o + g] & 0xff) << 8) | (data[o + b] & 0xff);
		}
		out.setPixels(argb, 0, w, 0, 0, w, h);
	}

	/** Reads the bitmap into 3-byte pixels at the given offsets of R, G, B. */
	public static void bitmapToBytes(Bitmap in, byte[] out, int r, int g, int b) {
		int w = in.getWidth(), h = in.getHeight();
		int[] argb = new int[w * h];
		in.getPixels(argb, 0, w, 0, 0, w, h);
		for (int i = 0; i < argb.length && (i + 1) * 3 <= out.length; i++) {
			out[i * 3 + r] = (byte) (argb[i] >> 16);
			out[i * 3 + g] = (byte) (argb[i] >> 8);
			out[i * 3 + b] = (byte) argb[i];
		}
	}

	/** Mean R, G, B of the bitmap's pixels; returns how many pixels counted. */
	public static int average(Bitmap bitmap, Bitmap mask, int[] rgb) {
		return average(bitmap, mask, true, rgb);
	}

	/** Mean R, G, B of the pixels where the mask (if any) is set (inside) or not set; returns how many pixels counted. */
	public static int average(Bitmap bitmap, Bitmap mask, boolean inside, int[] rgb) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		long r = 0, g = 0, b = 0;
		int n = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (mask != null && (x >= mask.getWidth() || y >= mask.getHeight() || ((mask.getPixel(x, y) >>> 24) != 0) != inside)) continue;
				int c = px[y * w + x];
				r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
			}
		}
		if (n > 0) { rgb[0] = (int) (r / n); rgb[1] = (int) (g / n); rgb[2] = (int) (b / n); }
		return n;
	}

	/** Copies the overlapping pixels of src into dst. */
	public static void copy(Bitmap src, Bitmap dst) {
		int w = Math.min(src.getWidth(), dst.getWidth()), h = Math.min(src.getHeight(), dst.getHeight());
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		dst.setPixels(px, 0, w, 0, 0, w, h);
	}
}
