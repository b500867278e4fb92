/*
 * Draws an image through a filter on the GL thread of a GLSurfaceView, taking it from a bitmap or
 * from camera preview frames converted from NV21 to ARGB. Other threads only queue Runnables;
 * onDrawFrame drains mRunOnDraw, draws mGLTextureId through mFilter with the vertex and texture
 * coordinate buffers, then drains mRunOnDrawEnd. The filter is initialised in onSurfaceCreated and
 * sized in onSurfaceChanged, and setFilter repeats both steps.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.util.QuadVertices;

/**
 * Draws the current image (a bitmap or the latest camera frame) through the filter onto the GL
 * surface. Tasks of runOnDraw run before a frame is drawn, those of runOnDrawEnd after it.
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {
	private BaseImageFilter mFilter;
	private int mGLTextureId = -1;
	private SurfaceTexture mSurfaceTexture;
	private final FloatBuffer mGLCubeBuffer;
	private final FloatBuffer mGLTextureBuffer;
	private int mOutputWidth, mOutputHeight;
	private int mImageWidth, mImageHeight;
	private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
	private final LinkedList<Runnable> mRunOnDrawEnd = new LinkedList<Runnable>();
	private Rotation mRotation = Rotation.NORMAL;
	private boolean mFlipHorizontal, mFlipVertical;

	public GPUImageRenderer(final BaseImageFilter filter) {
		mFilter = filter;
		// Four bytes per float in a direct, native-order buffer as glVertexAttribPointer needs;
		// position(0) rewinds after put so drawing starts at the first vertex.
		mGLCubeBuffer = ByteBuffer.allocateDirect(QuadVertices.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mGLCubeBuffer.put(QuadVertices.CUBE).position(0);
		mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Fills the texture buffer with unrotated, unflipped coordinates so a frame can be drawn
		// before any rotation is set.
		setRotation(Rotation.NORMAL, false, false);
	}

	@Override
	public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		mFilter.init();
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		mOutputWidth = width;
		mOutputHeight = height;
		GLES20.glViewport(0, 0, width, height);
		GLES20.glUseProgram(mFilter.getProgram());
		mFilter.onDisplaySizeChanged(width, height);
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// Tasks run first so a texture uploaded or a filter swapped in them is used by this same
		// draw.
		runAll(mRunOnDraw);
		mFilter.onDraw(mGLTextureId, mGLCubeBuffer, mGLTextureBuffer, true);
		runAll(mRunOnDrawEnd);
		if (mSurfaceTexture != null) {
			mSurfaceTexture.updateTexImage();
		}
	}

	private void runAll(LinkedList<Runnable> queue) {
		// The lock is held while tasks run, so runOnDraw from another thread waits until the queue
		// is drained; a task queuing more on this thread is run in the same loop.
		synchronized (queue) {
			while (!queue.isEmpty()) {
				queue.removeFirst().run();
			}
		}
	}

	/** Uploads the camera frame (NV21) as the image to draw. */
	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		final Camera.Size size = camera.getParameters().getPreviewSize();
		// Only one frame upload waits at a time: while a task is still queued, the new frame is
		// dropped and its buffer handed straight back to the camera.
		if (mRunOnDraw.isEmpty()) {
			runOnDraw(new Runnable() {
				public void run() {
					Bitmap frame = Bitmap.createBitmap(nv21ToArgb(data, size.width, size.height), size.width, size.height, Bitmap.Config.ARGB_8888);
					mGLTextureId = OpenGlUtils.loadTexture(frame, mGLTextureId, true);
					camera.addCallbackBuffer(data);
					mImageWidth = size.width;
					mImageHeight = size.height;
				}
			});
		} else {
			camera.addCallbackBuffer(data);
		}
	}

	/** NV21 (Y plane, then interleaved V,U at half resolution) to ARGB pixels (BT.601). */
	static int[] nv21ToArgb(byte[] nv21, int width, int height) {
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			// The V,U plane starts after the width*height luma bytes, and each pair of rows shares
			// one chroma row of width bytes. Example: width 4, height 2, pixel (3,1) reads Y at 7,
			// V at 8 + 2 = 10 and U at 11, since x & ~1 makes pixels 2 and 3 share a pair.
			int uvRow = width * height + (y >> 1) * width;
			for (int x = 0; x < width; x++) {
				int lum = (nv21[y * width + x] & 0xff) - 16;
				int v = (nv21[uvRow + (x & ~1)] & 0xff) - 128;
				int u = (nv21[uvRow + (x & ~1) + 1] & 0xff) - 128;
				// Example: Y 16 with U and V at 128 gives black; Y 235 gives 1.164 × 219 ≈ 254.9,
				// truncated by clamp to 254 in each channel.
				float l = 1.164f * Math.max(lum, 0);
				int r = clamp(l + 1.596f * v), g = clamp(l - 0.813f * v - 0.391f * u), b = clamp(l + 2.018f * u);
				argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return argb;
	}

	private static int clamp(float value) {
		return value < 0 ? 0 : value > 255 ? 255 : (int) value;
	}

	/** Lets the camera preview into a surface texture (needed before preview callbacks flow). */
	public void setUpSurfaceTexture(final Camera camera) {
		runOnDraw(new Runnable() {
			public void run() {
				int[] textures = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				// Made inside a GL-thread task because the texture id comes from glGenTextures; if
				// a camera call throws, the trace is printed and startPreview is not reached.
				mSurfaceTexture = new SurfaceTexture(textures[0]);
				try {
					camera.setPreviewTexture(mSurfaceTexture);
					camera.setPreviewCallback(GPUImageRenderer.this);
					camera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setFilter(final BaseImageFilter filter) {
		runOnDraw(new Runnable() {
			public void run() {
				// The old filter is destroyed before the new one inits, and the stored output size
				// is passed on so the new filter knows the surface size without another
				// onSurfaceChanged.
				final BaseImageFilter oldFilter = mFilter;
				mFilter = filter;
				if (oldFilter != null) {
					oldFilter.destroy();
				}
				mFilter.init();
				GLES20.glUseProgram(mFilter.getProgram());
				mFilter.onDisplaySizeChanged(mOutputWidth, mOutputHeight);
			}
		});
	}

	public void deleteImage() {
		runOnDraw(new Runnable() {
			public void run() {
				GLES20.glDeleteTextures(1, new int[] { mGLTextureId }, 0);
				// Back to -1, the value held before any image was loaded, so the deleted id is not
				// passed to the next upload.
				mGLTextureId = -1;
			}
		});
	}

	/** Uploads the bitmap as the image to draw, recycling it afterwards when asked. */
	public void setImageBitmap(final Bitmap bitmap, final boolean recycle) {
		if (bitmap == null) {
			return;
		}
		runOnDraw(new Runnable() {
			public void run() {
				// The returned id is kept and passed back to loadTexture on the next upload.
				mGLTextureId = OpenGlUtils.loadTexture(bitmap, mGLTextureId, recycle);
				mImageWidth = bitmap.getWidth();
				mImageHeight = bitmap.getHeight();
			}
		});
	}

	public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
		mRotation = rotation;
		mFlipHorizontal = flipHorizontal;
		mFlipVertical = flipVertical;
		// clear resets position and limit before the new coordinates are written; position(0) then
		// rewinds for reading.
		mGLTextureBuffer.clear();
		mGLTextureBuffer.put(TextureRotationUtil.getRotation(mRotation, mFlipHorizontal, mFlipVertical)).position(0);
	}

	/** Width of the last image or camera frame. */
	public int getFrameWidth() {
		// 0 until the first bitmap or frame has been uploaded on the GL thread.
		return mImageWidth;
	}

	public int getFrameHeight() {
		return mImageHeight;
	}

	protected void runOnDraw(final Runnable runnable) {
		synchronized (mRunOnDraw) {
			mRunOnDraw.add(runnable);
		}
	}

	protected void runOnDrawEnd(final Runnable runnable) {
		synchronized (mRunOnDrawEnd) {
			mRunOnDrawEnd.add(runnable);
		}
	}
}
