/*
 * Gives Java access to a native image library, which it loads and registers once, when the class
 * is first used. Apart from checkValidBitmap, the Java wrappers reject a missing, recycled,
 * immutable or empty bitmap before the matching jni* method runs; convertToGreyscale and copy also
 * reject the same object as both input and output and create the output when none is given. Each
 * wrapper then locks its bitmap or bitmaps and checks them again while holding the locks. Every
 * other native method is public and called directly, with no checks on the Java side.
 */
package com.selverel.libs.facedetector.nativelink;

import android.graphics.Bitmap;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.nativelink.JNIHelper;

public class JNIWrapper
{
    static {
        // The library must be loaded before registerNatives binds the native methods; every jni*
        // call depends on both steps having run.
        JNIHelper.smartLoadLibrary("mffacedetector");
        JNIWrapper.registerNatives();
    }
    
    /**
     * Calling this makes sure the static initializer has loaded the native library.
     */
    public static void load()
    {
    }

    public static Bitmap convertToGreyscale(Bitmap input, Bitmap output)
    {
        // Passing the same bitmap as input and output is refused before any other check.
        if (input == output) {
            throw new IllegalArgumentException("input must not equal output");
        }
        // With no output given, a new ALPHA_8 bitmap of the input's size is made, and that bitmap
        // is the one returned.
        if (output == null) {
            output = BitmapLoader.createBitmap(input.getWidth(), input.getHeight(),
                    Bitmap.Config.ALPHA_8);
        }
        if (output.isRecycled()) {
            throw new RuntimeException("output is recycled");
        }
        if (input.isRecycled()) {
            throw new RuntimeException("input is recycled");
        }
        if (!input.isMutable()) {
            throw new RuntimeException("input is not mutable");
        }
        if (!output.isMutable()) {
            throw new RuntimeException("output is not mutable");
        }
        // A width or height of zero or less on either bitmap is refused.
        if (output.getWidth() <= 0 || input.getWidth() <= 0
                || output.getHeight() <= 0 || input.getHeight() <= 0) {
            throw new RuntimeException("strange sizeed bitmap");
        }
        // Locks the input, then the output, so code that also synchronizes on either bitmap can't
        // run during the native call; the checks are repeated while both locks are held.
        synchronized (input) {
            synchronized (output) {
                JNIWrapper.checkValidBitmap(input);
                JNIWrapper.checkValidBitmap(output);
                JNIWrapper.jniConvertToGreyscale(input, output);
            }
        }
        return output;
    }

    /**
     * Throws on a recycled, immutable or empty bitmap; the messages say "input" whichever bitmap
     * failed.
     */
    public static void checkValidBitmap(Bitmap bmap) {
        if (bmap.isRecycled()) {
            throw new RuntimeException("input is recycled");
        }
        if (!bmap.isMutable()) {
            throw new RuntimeException("input is not mutable");
        }
        if (bmap.getWidth() <= 0 || bmap.getHeight() <= 0) {
            throw new RuntimeException("strange sizeed bitmap");
        }
    }

    public static Bitmap copy(Bitmap input, Bitmap output) {
        if (input == output) {
            throw new IllegalArgumentException("input must not equal output");
        }
        if (output == null) {
            // Without an output, BitmapLoader.createCompatible supplies one, and that bitmap is
            // returned.
            output = BitmapLoader.createCompatible(input);
        }
        if (output.isRecycled()) {
            throw new RuntimeException("output is recycled");
        }
        if (input.isRecycled()) {
            throw new RuntimeException("input is recycled");
        }
        if (!input.isMutable()) {
            throw new RuntimeException("input is not mutable");
        }
        if (!output.isMutable()) {
            throw new RuntimeException("output is not mutable");
        }
        if (output.getWidth() <= 0 || input.getWidth() <= 0
                || output.getHeight() <= 0 || input.getHeight() <= 0) {
            throw new RuntimeException("strange sizeed bitmap");
        }
        synchronized (input) {
            synchronized (output) {
                JNIWrapper.checkValidBitmap(input);
                JNIWrapper.checkValidBitmap(output);
                JNIWrapper.jniFastCopy(input, output);
            }
        }
        return output;
    }

    public static float[] faceDetectionWithOpenCV2(Bitmap bmp)
    {
        // Only the one bitmap is locked, and the result comes straight from the native call.
        synchronized (bmp)
        {
            JNIWrapper.checkValidBitmap(bmp);
            return JNIWrapper.jniFaceDetectionWithOpenCV2(bmp);
        }
    }

    /**
     * Registers the native methods
     */
    public static native void registerNatives();

    /**
     * test function
     */
    public static native void jniTestFunction();

    /**
     * compute mean R,G,B of input into rgbComponents.
     *
     * @param  input
     * @param  rgbComponents
     */
    public static native void jniGetRGBAverage(Bitmap input,
                                               int[] rgbComponents);

    public native static int[] jniFaceDetect(Bitmap androidBM, float pointerX, float pointerY,
                                             float pointerWidth, float pointerHeight);

    /**
     * converts the bitmap to greyscale
     *
     * @param RGB565Bmp
     * @param ALPHA8Bmp
     */
    public native static void jniConvertToGreyscale(Bitmap RGB565Bmp, Bitmap ALPHA8Bmp);


    /**
     * Reached through copy, which checks and locks both bitmaps; a direct call does neither.
     */
    public native static void jniFastCopy(Bitmap src, Bitmap dest);
    
    /**
     * YUV --> ARGB copy
     * @param in, yuv buffer
     * @param frameWidth, width of YUV frame
     * @param frameHeight, height of YUV frame
     */
    public native static void jniYUV2ARGB(Bitmap out, byte[] in,
    		int frameWidth, int frameHeight, int nRowBytes);
    
    public native static void jniYUV2ARGBWithGpuImplementation(Bitmap out, byte[] in,
    											int frameWidth, int frameHeight);
    
    public native static void jniYUV2ARGBWithOpenCV(Bitmap out, byte[] in,
    		int frameWidth, int frameHeight, int nRowBytes);
    
    public native static void jniYUV2GrayWithOpenCV(Bitmap out, byte[] in,
    		int frameWidth, int frameHeight, int nRowBytes);

    
    public native static float[] jniFaceDetectionWithOpenCV(byte[] nv21, int left, int top, int width);
    
    /**
     * Reached through faceDetectionWithOpenCV2, which checks and locks the bitmap first.
     */
    public native static float[] jniFaceDetectionWithOpenCV2(Bitmap bmp);
    
    public native static double jniFaceTrack(Bitmap nv21_1, Bitmap nv21_2, int[] deflated_fps_1x, int[] deflated_fps_1y, int[] fps_y); 
    
    public native static void jniResetPointsFully(Bitmap rgbBuffer, Bitmap prevgray, 
			 	  Bitmap gray, Bitmap yIrisRadiusMask, Bitmap dccKernel,
			 	  float[] trackedX, float[] trackedY, float[] zoomDirX, float[] zoomDirY,
			 	  float degrees, double dccThreshold);
    
    public native static void jniResetPointsPartially(Bitmap rgbBuffer, 
    		Bitmap yIrisRadiusMask, float[] trackedIris, 
			 	    int iA, float iB, float iIrisRadius, double yIrisThreshold);
    
    public native static void jniResetPointsPartiallyDCC(Bitmap rgbBuffer, 
    		Bitmap yIrisRadiusMask, float[] trackedIris, 
    		int iA, float iB, float iIrisRadius, double yIrisThreshold, double dccIrisThreshold);

    public native static float jniOpticalFlow(Bitmap prevgray, Bitmap nextgray, float[] x, float[] y, float[] estimate);
    
    public native static double jniGetDeformableCorrelation(Bitmap input, Bitmap template, int[] x, int[] y);
}
