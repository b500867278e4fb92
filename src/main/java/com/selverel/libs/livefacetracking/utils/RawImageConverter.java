/*
 * Java-side wrappers over native pixel routines (color-order conversion, NV21 decoding, transpose,
 * flip, scale and orientation adjustment) for raw 8-bit images held in byte arrays. Each wrapper
 * passes width, height and buffers straight to a native method. Where a wrapper allocates the
 * output itself, it sizes it as width*height*channels. The camera-frame methods chain these steps
 * (NV21 decode, then transpose plus flip or an orientation adjustment) and report width and height
 * swapped whenever the camera orientation says the layout was transposed. The static initializer
 * must finish before any native method can be called.
 */
package com.selverel.libs.livefacetracking.utils;

import android.graphics.Bitmap;

import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;

public class RawImageConverter {
	
	static {
		// The library has to be loaded first, because registerNatives is itself one of its native
		// methods; if loading fails, class initialization fails and no method here can be used.
		System.loadLibrary("selverel_livefacetracking");
		registerNatives();
	}

	public static native void jniConvertARGB8888BitmapToRGB(Bitmap bitmap, byte[] rgb);
	public static native void jniConvertRGBToARGB888Bitmap(byte[] rgb, Bitmap bitmap);
	public static native void jniConvertRGBAToARGB888Bitmap(byte[] rgb, Bitmap bitmap);
	private static native void jniConvertBGRA2RGB(int width, int height, byte[] bgra, byte[] rgb);
	private static native void jniConvertBGR2RGB(int width, int height, byte[] bgr, byte[] rgb);
	private static native void jniConvertRGB2BGRA(int width, int height, byte[] rgb, byte[] bgra);
	private static native void jniConvertRGB2ARGB(int width, int height, byte[] rgb, byte[] argb);
	private static native void jniConvertNV21YUV4202BGRA(int width, int height, byte[] nv21yuv420, byte[] bgra);
	private static native void jniConvertNV21YUV4202BGR(int width, int height, byte[] nv21yuv420, byte[] bgr);
	private static native void jniTranspose8Bit4ChannelImage(int width, int height, byte[] image, byte[] transposed);
	private static native void jniTranspose8Bit3ChannelImage(int width, int height, byte[] image, byte[] transposed);
	private static native void jniFlip8Bit4ChannelImageInPlace(int width, int height, byte[] image, int flipCode);
	private static native void jniFlip8Bit3ChannelImageInPlace(int width, int height, byte[] image, int flipCode);
	private static native void jniScale8Bit3ChannelImage(int src_width, int src_height, byte[] colorImage, int dst_width, int dst_height, byte[] output);
	private static native void jniScale8Bit4ChannelImage(int src_width, int src_height, byte[] colorImage, int dst_width, int dst_height, byte[] output);
	private static native void jniAdjust8Bit3ChannelCameraOrientation(int width, int height, byte[] colorImage, byte[] output, int face_orient_id, boolean swap_size);
	private static native void registerNatives();
	
	
	/**
	 * Returns null instead of throwing when the input is null or its length does not match; for
	 * example, a 2x2 image needs exactly 16 input bytes and yields a new 12-byte array.
	 */
	public static byte[] convertBGRA2RGB(int width, int height, byte[] bgra){
		
		if(bgra == null ||
				bgra.length != width * height * 4) 
			return null;
		
		byte[] rgb = new byte[width * height * 3];
		jniConvertBGRA2RGB(width, height, bgra, rgb);
		
		return rgb;
	}
	
	/**
	 * Output goes into the caller's array; on a null array or wrong length the method returns
	 * silently and leaves rgb untouched, so the caller gets no sign that nothing was done.
	 */
	public static void convertBGRA2RGB(final int width, final int height, final byte[] bgra, final byte[] rgb){
		
		if(bgra == null || rgb == null ||
				bgra.length != width * height * 4 ||
				rgb.length != width * height * 3 )  
			return;
		
		jniConvertBGRA2RGB(width, height, bgra, rgb);
		
		return;
	}
	
	/**
	 * Same silent return as the other caller-buffer overloads when either array is null or has the
	 * wrong length (3 bytes per pixel in, 4 out).
	 */
	public static void convertRGB2BGRA(final int width, final int height, final byte[] rgb, final byte[] bgra){
		
		if(rgb == null || bgra == null ||  
				rgb.length != width * height * 3 ||
				bgra.length != width * height * 4 )  
			return;
		
		jniConvertRGB2BGRA(width, height, rgb, bgra);
		
		return;
	}
	
	public static byte[] convertRGB2BGRA(final int width, final int height, final byte[] rgb){
		
		if(rgb == null ||  
				rgb.length != width * height * 3) return null;
		
		byte bgra[] = new byte[width * height * 4];  
		
		jniConvertRGB2BGRA(width, height, rgb, bgra);
		
		return bgra;
	}
	
	/**
	 * Returns null on a null input or a length other than width*height*3; otherwise returns a new
	 * 4-bytes-per-pixel array.
	 */
	public static byte[] convertRGB2ARGB(final int width, final int height, final byte[] rgb){
		
		if(rgb == null ||  
				rgb.length != width * height * 3) return null;
		
		byte argb[] = new byte[width * height * 4];  
		
		jniConvertRGB2ARGB(width, height, rgb, argb);
		
		return argb;
	}
	
	/**
	 * Output has the same size as the input, 3 bytes per pixel; returns null on a bad input.
	 */
	public static byte[] convertBGR2RGB(int width, int height, byte[] bgr){
		
		if(bgr == null ||
				bgr.length != width * height * 3) 
			return null;
		
		byte[] rgb = new byte[width * height * 3];
		jniConvertBGR2RGB(width, height, bgr, rgb);
		
		return rgb;
	}
	
	public static void convertBGR2RGB(final int width, final int height, final byte[] bgr, final byte[] rgb){
		
		if(bgr == null || rgb == null ||
				bgr.length != width * height * 3 ||
				rgb.length != width * height * 3)  
			return;
		
		jniConvertBGR2RGB(width, height, bgr, rgb);
		
		return;
	}
	
	/**
	 * Unlike the color-order wrappers, nothing about nv21 is checked here; the array and
	 * dimensions go to native code as given.
	 */
	public static byte[] convertNV21YUV4202BGRA(int width, int height, byte[] nv21){
		
		byte[] bgra = new byte[width * height * 4];
		jniConvertNV21YUV4202BGRA(width, height, nv21, bgra);
		
		return bgra;
	}
	
	public static byte[] convertNV21YUV4202BGR(int width, int height, byte[] nv21){
		
		byte[] bgr = new byte[width * height * 3];
		jniConvertNV21YUV4202BGR(width, height, nv21, bgr);
		
		return bgr;
	}
	
	/**
	 * Writes into the caller's bgr, which must already hold width*height*3 bytes; the buffered
	 * convertCameraFrame2BGRFrame relies on this to avoid allocating on each frame.
	 */
	public static void convertNV21YUV4202BGR(int width, int height, byte[] nv21, byte[] bgr){
		
		jniConvertNV21YUV4202BGR(width, height, nv21, bgr);
		
	}
	
	/**
	 * The result has the same byte count as the input; callers treat it as height wide by width
	 * tall, as convertCameraFrame2BGRAFrame does.
	 */
	public static byte[] transpose8Bit4ChannelImage(int width, int height, byte[] image){
		
		byte[] transprosed = new byte[width * height * 4];
		jniTranspose8Bit4ChannelImage(width, height, image, transprosed);
		
		return transprosed;
	}
	
	public static byte[] transpose8Bit3ChannelImage(int width, int height, byte[] image){
		
		byte[] transprosed = new byte[width * height * 3];
		jniTranspose8Bit3ChannelImage(width, height, image, transprosed);
		
		return transprosed;
	}
	
	/**
	 * Each constant carries an integer that the flip wrappers pass unchanged to native code; what
	 * each value means is decided there.
	 */
	public enum FlipImageMethod{
		
		VERTICAL_FLIP(0), HORIZONTAL_FLIP(1), VERTICAL_AND_HORIZONTAL_FLIP(-1);
		int flipCode;
		
		FlipImageMethod(int flipCode){
			this.flipCode = flipCode;
		}
	}
	
	/**
	 * Flips the caller's array in place; a null method throws NullPointerException when flipCode
	 * is read.
	 */
	public static void flip8Bit4ChannelImageInPlace(int width, int height, byte[] image, FlipImageMethod method){
		
		jniFlip8Bit4ChannelImageInPlace(width, height, image, method.flipCode);
		
	}
	
	public static void flip8Bit3ChannelImageInPlace(int width, int height, byte[] image, FlipImageMethod method){
		
		jniFlip8Bit3ChannelImageInPlace(width, height, image, method.flipCode);
		
	}
	
	/**
	 * The caller must allocate output for the destination size (dst_widh*dst_height*3); nothing is
	 * checked here.
	 */
	public static void scale8Bit3ChannelImage(int src_width, int src_height, byte[] color_image_data, 
			int dst_widh, int dst_height, byte[] output) {
		
		jniScale8Bit3ChannelImage(src_width, src_height, color_image_data, dst_widh, dst_height, output);
	}
	
	public static void scale8Bit4ChannelImage(int src_width, int src_height, byte[] color_image_data, 
			int dst_widh, int dst_height, byte[] output) {
		
		jniScale8Bit4ChannelImage(src_width, src_height, color_image_data, dst_widh, dst_height, output);
	}
		
	
	/**
	 * face_orient_id and swap_size are passed through unchanged; the camera-frame methods take
	 * both from the frame's cameraOrientation.
	 */
	public static void adjust8Bit3ChannelCameraOrientation(int width, int height, byte[] rgb, byte[] output, int face_orient_id, boolean swap_size){
		
		jniAdjust8Bit3ChannelCameraOrientation(width, height, rgb, output, face_orient_id, swap_size);
		
	}

	/**
	 * Always transposes and flips both ways, whatever the frame's cameraOrientation is. For
	 * example, a 640x480 NV21 frame becomes a 480x640 BGRA frame of 1,228,800 bytes, with the
	 * input format copied over.
	 */
	public static FaceTrackingFrame convertCameraFrame2BGRAFrame(FaceTrackingFrame cameraFrame){
		int w = cameraFrame.width;
		int h = cameraFrame.height;
		byte[] nv21 = cameraFrame.data;
		FaceTrackingFrame.FrameFormat format = cameraFrame.format;
		
		
		byte[] bgra = RawImageConverter.convertNV21YUV4202BGRA(w, h, nv21);
		
		// transpose returns a new array, so the decoded array is dropped once it has been read.
		bgra = RawImageConverter.transpose8Bit4ChannelImage(w, h, bgra);

		RawImageConverter.flip8Bit4ChannelImageInPlace(w, h, bgra, FlipImageMethod.VERTICAL_AND_HORIZONTAL_FLIP);
		
		return new FaceTrackingFrame(h, w, bgra, format);//second h, w to simulate transpose
		
	}
	
	/**
	 * Allocates two buffers per call (decoded BGR and oriented output); the overload below reuses
	 * caller buffers instead.
	 */
	public static FaceTrackingFrame convertCameraFrame2BGRFrame(FaceTrackingFrame cameraFrame){
		int width = cameraFrame.width;
		int height = cameraFrame.height;
		byte[] yuv420 = cameraFrame.data;
		FaceTrackingFrame.FrameFormat format = cameraFrame.format;
		
		byte[] bgr = RawImageConverter.convertNV21YUV4202BGR(width, height, yuv420);
		byte[] output = new byte[width * height * 3];

		RawImageConverter.adjust8Bit3ChannelCameraOrientation(width, height, bgr, output, cameraFrame.cameraOrientation.getId(), cameraFrame.cameraOrientation.swapSize());
		
		// output is width*height*3 bytes either way, so only the reported dimensions change; a
		// 640x480 frame whose orientation swaps size comes back as 480x640.
		if(cameraFrame.cameraOrientation.swapSize()){//second h, w to simulate transpose
			return new FaceTrackingFrame(height, width, output, format);
		} else 
			return new FaceTrackingFrame(width, height, output, format);
		
	}
	
	/**
	 * buffer must hold width*height*3 bytes, since it goes unchecked to the native decoder.
	 * dstFrame.data is replaced only when it is missing or the wrong size, so repeated calls with
	 * a fixed camera size allocate nothing. A null dstFrame makes the call do nothing.
	 */
	public static void convertCameraFrame2BGRFrame(FaceTrackingFrame cameraFrame, FaceTrackingFrame dstFrame, byte[] buffer){
		
		if(dstFrame == null) return;

		int width = cameraFrame.width;
		int height = cameraFrame.height;
		byte[] yuv420 = cameraFrame.data;
		FaceTrackingFrame.FrameFormat format = cameraFrame.format;
		
		if(dstFrame.data == null || dstFrame.data.length != width * height * 3)
				dstFrame.data = new byte[width * height * 3];

		RawImageConverter.convertNV21YUV4202BGR(width, height, yuv420, buffer);

		RawImageConverter.adjust8Bit3ChannelCameraOrientation(width, height, buffer, dstFrame.data, 
				cameraFrame.cameraOrientation.getId(), cameraFrame.cameraOrientation.swapSize());
		// Dimensions are set after the pixels are written, using the same swap rule as the
		// allocating overload.
		if(cameraFrame.cameraOrientation.swapSize()){//second h, w to simulate transpose
			dstFrame.width = height;
			dstFrame.height = width;
		} else {
			dstFrame.width = width;
			dstFrame.height = height;
		}
		
	}

}
