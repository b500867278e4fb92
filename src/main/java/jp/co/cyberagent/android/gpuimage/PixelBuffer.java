package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

/** An off-screen EGL surface of a fixed size: a renderer draws one frame into it and the pixels are read back. */
public class PixelBuffer {
	private final int mWidth, mHeight;
	private GLSurfaceView.Renderer mRenderer;
	private EGLDisplay mDisplay;
	private EGLContext mContext;
	private EGLSurface mSurface;

	public PixelBuffer(final int width, final int height) {
		mWidth = width;
		mHeight = height;
		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(mDisplay, version, 0, version, 1);
		int[] configAttribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		EGL14.eglChooseConfig(mDisplay, configAttribs, 0, configs, 0, 1, count, 0);
		mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0], new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
		EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
	}

	public void setRenderer(final GLSurfaceView.Renderer renderer) {
		mRenderer = renderer;
		mRenderer.onSurfaceCreated(null, null);
		mRenderer.onSurfaceChanged(null, mWidth, mHeight);
	}

	/** Draws one frame and copies it into dst (same size), turning GL's bottom-up RGBA rows into the bitmap's. */
	public void getBitmap(final Bitmap dst) {
		mRenderer.onDrawFrame(null);
		IntBuffer buffer = IntBuffer.allocate(mWidth * mHeight);
		GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		int[] rgba = buffer.array();
		int[] argb = new int[mWidth * mHeight];
		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				int p = rgba[y * mWidth + x];
				// bytes R,G,B,A in memory read as a little-endian int: A B G R
				argb[(mHeight - 1 - y) * mWidth + x] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
			}
		}
		dst.setPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
	}

	/** Releases the surface and context. */
	public void destroy() {
		EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(mDisplay, mSurface);
		EGL14.eglDestroyContext(mDisplay, mContext);
		EGL14.eglTerminate(mDisplay);
	}
}
