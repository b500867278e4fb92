/*
 * Binds Java to native image-effect routines in the mffaceffects library: format conversion, face
 * smoothing, lipstick and eye-shadow masks, warping, blurring and colour averaging. The static
 * block loads the library and then registers the natives, and it must finish before any native
 * method here is called.
 */
package com.selverel.mfaam.nativelink;

import android.graphics.Bitmap;

import com.selverel.libs.nativelink.JNIHelper;

public class JNIEffects {
	static {
	        JNIHelper.smartLoadLibrary("mffaceffects");
	        // Runs after the load because registerNatives is itself native and needs the library
	        // in place.
	        registerNatives();
	}

	/**
	 * Has no body; calling it forces class initialisation, which runs the static block ahead of
	 * any native call.
	 */
	public static void load(){}
	
	public static native void jniConvertRGBByteArrayToBitmap(Bitmap output, byte[] data);
	public static native void jniConvertBGRByteArrayToBitmap(Bitmap output, byte[] data);
	
	public static native void jniDoFaceSmoothing(Bitmap mask, int dilateRadius, int erodeRadius, float[] facePoints);
	public static native void jniGetGradientLipstickMask(Bitmap mask, float[] lipPoints, float[] lipAdjustUp, int step, int colorOffset, int[] color, boolean usePhongLighting, int fSmooth);
	public static native void jniGetGradientLipstickMaskBottom(Bitmap mask, float[] lipPoints, float[] lipAdjustUp, int stepPixel, int colorOffset, int[] color, boolean usePhongLighting, int nSmooth);
	public static native void jniGetGradientLipstickMaskTop(Bitmap mask, float[] lipPoints, float[] lipAdjustUp, int stepPixel, int colorOffset, int[] color, boolean usePhongLighting, int nSmooth);
	public static native void jniOverlayPoints(Bitmap infoBlob, float[] points, int color, int size);
	public static native void jniBlurImage(Bitmap face, int radius);
	
	public static native void jniTestFunction();
	public static native void jniGetRGBAverage(Bitmap input, int[] colour);
	public static native void jniWarpImage(Bitmap input, Bitmap output, float warpScaleX, float warpScaleY, float eyeLevel);
	public static native void jniGetEyeShadowMask(Bitmap output, Bitmap input, int width, int height, int x, int y, float[] sourcePoints, int[] color, boolean useGradient, boolean isTopMask);
	
	public static native void jniGetRandomMask(Bitmap mask);
	
	public static native void registerNatives();
}
