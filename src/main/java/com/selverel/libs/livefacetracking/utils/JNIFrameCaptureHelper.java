package com.selverel.libs.livefacetracking.utils;

/** Reads the GL frame buffer into the bound pixel-pack buffer (native glReadPixels with a PBO offset). */
public class JNIFrameCaptureHelper {

	static {
		System.loadLibrary("selverel_livefacetracking");
	}

	public static native void jniGlReadPixelsPBO(int x, int y, int width, int height, int format, int type);
}
