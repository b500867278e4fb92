package com.selverel.libs.livefacetracking.utils;

import android.graphics.Bitmap;

import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;
import com.selverel.libs.bitmap.BitmapLoader;

import java.nio.ByteBuffer;

/**
 * Static helpers that move pixels between Android bitmaps and packed 8-bit byte arrays. Any null
 * input, or any size that does not match, gives null or leaves the target unchanged.
 */
public class BitmapConverter
{
	/**
	 * Convert the bitmap to a byte array of BGR pixels
	 * 
	 * @param bmp
	 *            - bitmap from which to retrieve the BGR pixels
	 * @return a byte array of BGR pixels from the input bitmap
	 */
	public static byte[] ConvertBitmapToBGRByteArray(Bitmap bmp)
	{
		if (bmp == null)
			return null;

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		final int[] pixels = new int[w * h];
		// getPixels fills row-major ints packed as 0xAARRGGBB, with a stride of w, so blue is in
		// the lowest byte.
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] image = new byte[w * h * 3];
		int index = 0;

		for (int i = 0; i < w * h; i++) {
			int r = pixels[i];

			// Bytes are written from the low end up, and alpha is dropped. For example, 0xFF102030
			// becomes 0x30, 0x20, 0x10.
			image[index + 0] = (byte) (r & 0xFF);
			image[index + 1] = (byte) ((r >> 8) & 0xFF);
			image[index + 2] = (byte) ((r >> 16) & 0xFF);

			index += 3;
		}

		return image;
	}

	/**
	 * Convert the bitmap to a byte array of BGRA pixels
	 * 
	 * @param bmp
	 *            - bitmap from which to retrieve the BGRA pixels
	 * @return a byte array of BGRA pixels from the input bitmap
	 */
	public static byte[] ConvertBitmapToBGRAByteArray(Bitmap bmp)
	{
		if (bmp == null)
			return null;

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		final int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] image = new byte[w * h * 4];
		int index = 0;

		for (int i = 0; i < w * h; i++) {
			int r = pixels[i];

			image[index + 0] = (byte) (r & 0xFF);
			image[index + 1] = (byte) ((r >> 8) & 0xFF);
			image[index + 2] = (byte) ((r >> 16) & 0xFF);
			// Alpha comes from the top byte and is stored last, so 0x80102030 becomes 0x30, 0x20,
			// 0x10, 0x80.
			image[index + 3] = (byte) ((r >> 24) & 0xFF);

			index += 4;
		}

		return image;
	}

	/**
	 * Convert the bitmap to a byte array of RGB pixels
	 * 
	 * @param bmp
	 *            - bitmap from which to retrieve the RGB pixels
	 * @return a byte array of RGB pixels from the input bitmap
	 */
	public static byte[] ConvertBitmapToRGBByteArray(Bitmap bmp)
	{
		if (bmp == null)
			return null;

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		final int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] image = new byte[w * h * 3];
		int index = 0;

		for (int i = 0; i < w * h; i++) {
			int r = pixels[i];

			// Red from bits 16 to 23 goes first, so 0xFF102030 becomes 0x10, 0x20, 0x30.
			image[index + 0] = (byte) ((r >> 16) & 0xFF);
			image[index + 1] = (byte) ((r >> 8) & 0xFF);
			image[index + 2] = (byte) (r & 0xFF);

			index += 3;
		}

		return image;
	}

	/**
	 * Convert the bitmap to a byte array of RGBA pixels
	 * 
	 * @param bmp
	 *            - bitmap from which to retrieve the RGBA pixels
	 * @return a byte array of RGBA pixels from the input bitmap
	 */
	public static byte[] ConvertBitmapToRGBAByteArray(Bitmap bmp)
	{
		if (bmp == null)
			return null;

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		final int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] image = new byte[w * h * 4];
		int index = 0;

		for (int i = 0; i < w * h; i++) {
			int r = pixels[i];

			image[index + 0] = (byte) ((r >> 16) & 0xFF);
			image[index + 1] = (byte) ((r >> 8) & 0xFF);
			image[index + 2] = (byte) (r & 0xFF);
			image[index + 3] = (byte) ((r >> 24) & 0xFF);

			index += 4;
		}

		return image;
	}

	/**
	 * Convert an array of RGB pixels to an ARGB_8888 Bitmap
	 * 
	 * @param w
	 *            - width of the image
	 * @param h
	 *            - height of the image
	 * @param image
	 *            - array of RGB pixels
	 * @return an ARGB_8888 bitmap containing this data
	 */
	public static Bitmap ConvertRGBByteArrayToARGB8888Bitmap(int w, int h, byte[] image)
	{
		Bitmap bmp = null;

		// The array must hold exactly 3 bytes per pixel, so a 4x2 image needs 24 bytes. Any other
		// length returns null.
		if (w > 0 && h > 0 && image != null && image.length == w * h * 3) {
			int index = 0;

			bmp = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			for (int i = 0; i < w * h; i++) {
				// Java bytes are signed, so each channel is masked before shifting. Without the
				// mask, (byte)0x80 would sign-extend and overwrite the higher channels and alpha.
				// Alpha is always set to opaque.
				int pixel = 0xFF000000 | (image[index + 0] & 0x000000FF) << 16 |
						(image[index + 1] & 0x000000FF) << 8 |
						(image[index + 2] & 0x000000FF);

				// Each flat index maps to a column and a row. With w=4, i=6 is pixel (2,1).
				bmp.setPixel(i % w, i / w, pixel);

				index += 3;
			}
		}

		return bmp;
	}

	/**
	 * Convert an array of RGB pixels to an ARGB_8888 Bitmap using JNI to manipulate the pixels directly.
	 * 
	 * @param w
	 *            - width of the image
	 * @param h
	 *            - height of the image
	 * @param image
	 *            - array of RGB pixels
	 * @return an ARGB_8888 bitmap containing this data
	 */
	public static Bitmap ConvertRGBByteArrayToARGB8888Bitmap2(int w, int h, byte[] image)
	{
		if (w > 0 && h > 0 && image != null && image.length == w * h * 3) {
			Bitmap bmp = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// The native routine writes the pixels directly into the new ARGB_8888 bitmap.
			RawImageConverter.jniConvertRGBToARGB888Bitmap(image, bmp);
			return bmp;
		}
		return null;
	}

	/**
	 * Convert an array of RGB pixels to an ARGB_8888 Bitmap using JNI to manipulate the pixels directly.
	 * 
	 * @param bmp
	 *            - ARGB888 bitmap where the converted pixels will be placed
	 * @param w
	 *            - width of the image
	 * @param h
	 *            - height of the image
	 * @param image
	 *            - array of RGB pixels
	 */
	public static void ConvertRGBByteArrayToARGB8888Bitmap2(Bitmap bmp, int w, int h, byte[] image)
	{
		// Only the array is checked here. The caller must supply a non-null ARGB_8888 bitmap of w
		// by h.
		if (w > 0 && h > 0 && image != null && image.length == w * h * 3) {
			RawImageConverter.jniConvertRGBToARGB888Bitmap(image, bmp);
		}
	}

	/**
	 * Convert an array of RGB pixels into an existing ARGB_8888 Bitmap
	 * 
	 * @param w
	 *            - width of the image
	 * @param h
	 *            - height of the image
	 * @param image
	 *            - array of RGB pixels
	 * @param bmp
	 *            - ARGB_8888 bitmap of size w x h where the converted pixels will be placed
	 */
	public static void ConvertRGBByteArrayToARGB8888Bitmap(int w, int h, byte[] image, Bitmap bmp)
	{
		if (w > 0 && h > 0 && image != null && bmp != null && bmp.getWidth() == w && bmp.getHeight() == h &&
				image.length == w * h * 3) {

			// copyPixelsFromBuffer copies bytes in the bitmap's own storage order without
			// reordering them, so the layout of tempImage alone decides the channel order.
			byte[] tempImage = RawImageConverter.convertRGB2ARGB(w, h, image);
			bmp.copyPixelsFromBuffer(ByteBuffer.wrap(tempImage));
		}
	}

	/**
	 * Convert an array of RGBA pixels to an ARGB_8888 Bitmap using JNI to manipulate the pixels directly.
	 * 
	 * @param w
	 *            - width of the image
	 * @param h
	 *            - height of the image
	 * @param image
	 *            - array of RGBA pixels
	 * @return an ARGB_8888 bitmap containing this data
	 */
	public static Bitmap ConvertRGBAByteArrayToARGB8888Bitmap(int w, int h, byte[] image)
	{
		if (w > 0 && h > 0 && image != null && image.length == w * h * 4) {
			Bitmap bmp = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			RawImageConverter.jniConvertRGBAToARGB888Bitmap(image, bmp);
			return bmp;
		}
		return null;
	}

	/**
	 * Convert an array of BGR pixels to an ARGB_8888 Bitmap using JNI to manipulate the pixels directly.
	 * 
	 * @param w
	 *            - width of the image
	 * @param h
	 *            - height of the image
	 * @param image
	 *            - array of BGR pixels
	 * @return an ARGB_8888 bitmap containing this data
	 */
	public static Bitmap ConvertBGRByteArrayToARGB8888Bitmap(int w, int h, byte[] image)
	{
		if (w > 0 && h > 0 && image != null && image.length == w * h * 3) {
			Bitmap bmp = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// Only the RGB native routine is used, so the channel order is swapped first. This
			// costs one extra array of w*h*3 bytes.
			byte[] tempImage = RawImageConverter.convertBGR2RGB(w, h, image);

			RawImageConverter.jniConvertRGBToARGB888Bitmap(tempImage, bmp);
			return bmp;
		}
		return null;
	}

	/**
	 * Convert an array of BGRA pixels to an ARGB_8888 Bitmap using JNI to manipulate the pixels directly.
	 * 
	 * @param w
	 *            - width of the image
	 * @param h
	 *            - height of the image
	 * @param image
	 *            - array of BGRA pixels
	 * @return an ARGB_8888 bitmap containing this data
	 */
	public static Bitmap ConvertBGRAByteArrayToARGB8888Bitmap(int w, int h, byte[] image)
	{
		if (w > 0 && h > 0 && image != null && image.length == w * h * 4) {
			Bitmap bmp = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// The 4-byte-per-pixel input is turned into the layout the RGB native routine takes
			// before it is called.
			byte[] tempImage = RawImageConverter.convertBGRA2RGB(w, h, image);

			RawImageConverter.jniConvertRGBToARGB888Bitmap(tempImage, bmp);
			return bmp;
		}
		return null;
	}

	/**
	 * Convert a FaceTrackingFrame to an android Bitmap.
	 * 
	 * @param data
	 *            - frame to convert
	 * @return A 8bit ARGB bitmap constructed from the frame
	 */
	public static Bitmap ConvertFrameToARGB8888Bitmap(FaceTrackingFrame data)
	{
		// A null frame, an invalid frame or an unlisted format returns null.
		if (data != null && data.isValid()) {
			switch (data.format) {
				case FRAME_RGB:
					return ConvertRGBByteArrayToARGB8888Bitmap2(data.width, data.height, data.data);
				case FRAME_RGBA:
					return ConvertRGBAByteArrayToARGB8888Bitmap(data.width, data.height, data.data);
				case FRAME_BGR:
					return ConvertBGRByteArrayToARGB8888Bitmap(data.width, data.height, data.data);
				case FRAME_BGRA:
					return ConvertBGRAByteArrayToARGB8888Bitmap(data.width, data.height, data.data);
				case FRAME_ANDROID_CAMERA:
					// Camera frames are converted to BGR first. The result is checked again
					// because the conversion can fail.
					data = RawImageConverter.convertCameraFrame2BGRFrame(data);
					if (data == null || !data.isValid())
						return null;
					return ConvertBGRByteArrayToARGB8888Bitmap(data.width, data.height, data.data);
			}
		}

		return null;
	}

	/**
	 * Convert a FaceTrackingFrame to an android Bitmap and flip it vertically in place.
	 * 
	 * @param data
	 *            - frame to convert
	 * @return A 8bit ARGB bitmap constructed from the frame
	 */
	public static Bitmap ConvertFrameToARGB8888BitmapWithVerticalFlip(FaceTrackingFrame data)
	{
		// Each flip rewrites the caller's data.data in place, so the frame stays flipped after
		// this returns. Calling this twice flips it back.
		if (data != null && data.isValid()) {
			switch (data.format) {
				case FRAME_RGB:
					RawImageConverter.flip8Bit3ChannelImageInPlace(data.width, data.height, data.data,
							RawImageConverter.FlipImageMethod.VERTICAL_FLIP);
					return ConvertRGBByteArrayToARGB8888Bitmap2(data.width, data.height, data.data);
				case FRAME_RGBA:
					RawImageConverter.flip8Bit4ChannelImageInPlace(data.width, data.height, data.data,
							RawImageConverter.FlipImageMethod.VERTICAL_FLIP);
					return ConvertRGBAByteArrayToARGB8888Bitmap(data.width, data.height, data.data);
				case FRAME_BGR:
					RawImageConverter.flip8Bit3ChannelImageInPlace(data.width, data.height, data.data,
							RawImageConverter.FlipImageMethod.VERTICAL_FLIP);
					return ConvertBGRByteArrayToARGB8888Bitmap(data.width, data.height, data.data);
				case FRAME_BGRA:
					RawImageConverter.flip8Bit4ChannelImageInPlace(data.width, data.height, data.data,
							RawImageConverter.FlipImageMethod.VERTICAL_FLIP);
					return ConvertBGRAByteArrayToARGB8888Bitmap(data.width, data.height, data.data);
				case FRAME_ANDROID_CAMERA:
					FaceTrackingFrame data_bgr = RawImageConverter.convertCameraFrame2BGRFrame(data);
					if (data_bgr == null || !data_bgr.isValid())
						return null;
					// Here the flip is applied to the converted BGR frame, after conversion.
					RawImageConverter.flip8Bit3ChannelImageInPlace(data_bgr.width, data_bgr.height, data_bgr.data,
							RawImageConverter.FlipImageMethod.VERTICAL_FLIP);
					return ConvertBGRByteArrayToARGB8888Bitmap(data_bgr.width, data_bgr.height, data_bgr.data);
			}
		}

		return null;
	}
}
