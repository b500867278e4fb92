/*
 * Wraps a native tracker. The static block registers the JNI methods when the class loads, and
 * each object creates its native instance as it is constructed. init hands the config file, data
 * folder and Context to that instance. onDestroy frees the instance and zeroes the handle, so
 * later init calls fail in nativeCheck. The static masked RGB average needs no instance.
 */
package com.selverel.libs.facedetector_vis;

import android.content.Context;
import android.graphics.Bitmap;

public class VisageTracker {

	public static final int TRACK_STAT_INIT       = 3;
	public static final int TRACK_STAT_RECOVERING = 2;
	public static final int TRACK_STAT_OK         = 1;
	public static final int TRACK_STAT_OFF        = 0;

	static
	{
		registerNatives();
	}
	private static native void registerNatives();
	private native long jniNativeCreate();
	private native void jniNativeDestroy(long nativeInstance);
	static native void jniInit(long nativeInstance, String configFilePath, String dataPath, Context context);
	static native float jniGetRGBAverageWithMask(Bitmap src, Bitmap mask, int[] srcBuffer, int[] maskBuffer);

	long mNativeInstance = jniNativeCreate(); // Visage Native Tracker


	public void onDestroy()
	{
		jniNativeDestroy( mNativeInstance );
		// nativeCheck tests this zero. A second onDestroy call still passes 0 to the native
		// destroy.
		mNativeInstance = 0;
	}

	public void nativeCheck()
	{
		if ( mNativeInstance == 0 )
		{
			throw new RuntimeException( "Native instance has been destroyed" );
		}
	}


	public void init(String trackFile, String trackDataFolder, Context context) {
		nativeCheck();
		jniInit(mNativeInstance, trackFile, trackDataFolder, context);
	}
	public static float getRGBAverageWithMask(Bitmap src, Bitmap mask, int[] srcBuffer, int[] maskBuffer) {
		return jniGetRGBAverageWithMask(src, mask, srcBuffer, maskBuffer);
	}
}
