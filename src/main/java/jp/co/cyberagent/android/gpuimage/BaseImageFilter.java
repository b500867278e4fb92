package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.QuadVertices;

/**
 * Base filter that draws a texture with its shader program, either to the screen
 * or into the framebuffer of its framebuffer handler.
 * 
 * Tasks queued with runOnDraw() are executed at the start of the next onDraw().
 * */
public class BaseImageFilter {
	static final String TAG = BaseImageFilter.class.getSimpleName();

	public static final String NO_FILTER_VERTEX_SHADER = "" + //
			"attribute vec4 position;\n" + //
			"attribute vec4 inputTextureCoordinate;\n" + //
			" \n" + //
			"varying vec2 textureCoordinate;\n" + //
			" \n" + //
			"void main()\n" + //
			"{\n" + //
			"    gl_Position = position;\n" + //
			"    textureCoordinate = inputTextureCoordinate.xy;\n" + //
			"}";
	public static final String NO_FILTER_FRAGMENT_SHADER = "" + //
			"varying highp vec2 textureCoordinate;\n" + //
			" \n" + //
			"uniform sampler2D inputImageTexture;\n" + //
			" \n" + //
			"void main()\n" + //
			"{\n" + //
			"     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" + //
			"}";

	// values used for onDraw for final rendering to screen, or for chaining the output texture to the input texture of the next filter
	public static final int FBO_TARGET_INPUT_1 = 0; // first input target
	public static final int FBO_TARGET_INPUT_2 = 1;
	public static final int FBO_TARGET_INPUT_3 = 2;
	public static final int FBO_TARGET_INPUT_4 = 3;
	public static final int FBO_TARGET_INPUT_5 = 4;
	public static final int FBO_TARGET_OUTPUT = -1;

	/**
	 * Any failure, including a missing asset, is printed and returns an empty string, so callers
	 * cannot tell a failed load from an empty file.
	 */
	public static String loadShader(final String file, final Context context) {
		String result = "";
		try {
			final InputStream stream = context.getAssets().open(file);
			result = convertStreamToString(stream);
			stream.close();
		} catch (final Exception exception) {
			exception.printStackTrace();
			result = "";
		}
		return result;
	}

	public static String convertStreamToString(final InputStream iStream) {
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// stream as one token; an empty stream has no token and yields "".
		final java.util.Scanner s = new java.util.Scanner(iStream).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	protected int mDisplayWidth, mDisplayHeight;
	protected int mInterFramebufferWidth, mInterFramebufferHeight;
	final protected int FIRST_TEXTURE_UNIT = 0;

	protected int mGLUniformTexture;
	protected int mGLAttribPosition;
	protected int mGLProgId;

	protected int mGLAttribTextureCoordinate;

	// Set from the outside
	protected int mFilterSourceTexture = -1; // -1 while no source texture exists
	protected Bitmap mSourceBitmap;

	private boolean mIsInitialized;

	private final LinkedList<Runnable> mRunOnDraw;
	private final String mVertexShader;
	private final String mFragmentShader;

	protected final FramebufferHandler mFBOHandler;

	protected Rect mContentOutputRect;

	protected boolean mUseOwnVertexArrayInsteadOfRenderer; // draws with the own redraw region arrays instead of the buffers passed to onDraw
	private float[] mGLRedrawVertexBufferArray;
	private FloatBuffer mGLRedrawVertexBuffer;
	private float[] mGLRedrawTextureBufferArray;
	private FloatBuffer mGLRedrawTextureBuffer;

	public BaseImageFilter() {
		this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
	}

	public BaseImageFilter(final String vertexShader, final String fragmentShader) {
		mRunOnDraw = new LinkedList<Runnable>();
		mVertexShader = vertexShader;
		mFragmentShader = fragmentShader;
		mFBOHandler = new FramebufferHandler();
		mFBOHandler.setInputCount(1);
		mContentOutputRect = new Rect();
		mUseOwnVertexArrayInsteadOfRenderer = false;

		// set up a texture and vertex buffer
		mGLRedrawTextureBufferArray = new float[QuadVertices.CUBE.length];
		mGLRedrawVertexBufferArray = new float[QuadVertices.CUBE.length];
		mGLRedrawTextureBuffer = ByteBuffer.allocateDirect(QuadVertices.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
				.put(mGLRedrawTextureBufferArray);
		mGLRedrawVertexBuffer = ByteBuffer.allocateDirect(QuadVertices.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
				.put(mGLRedrawVertexBufferArray);
	}

	/**
	 * The flag is set between the two hooks, so onInitialized() always sees isInitialized() as
	 * true.
	 */
	public final void init() {
		onInit();
		mIsInitialized = true;
		onInitialized();
	}

	public void onInit() {
		mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
		mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
		mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
		mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
		mIsInitialized = true;

		// recreate source texture if necessary
		if ((mSourceBitmap != null) && (!mSourceBitmap.isRecycled())) {
			setBitmapAsSourceTexture(mSourceBitmap);
		}
	}

	public void onInitialized() {
	}

	/**
	 * mSourceBitmap is kept here, so a later init() uploads the same bitmap again.
	 */
	public final void destroy() {
		mIsInitialized = false;
		OpenGlUtils.checkGlError();
		GLES20.glDeleteProgram(mGLProgId);
		OpenGlUtils.checkGlError();
		mGLProgId = 0;

		// delete attached FBO/ Textures
		if (mFBOHandler != null) {
			mFBOHandler.clearInputTextures();
			mFBOHandler.unbindFramebuffer();
		}

		GLES20.glDeleteTextures(1, new int[] { mFilterSourceTexture }, 0);
		mFilterSourceTexture = -1;

		onDestroy();
	}

	public void onDestroy() {
	}

	/**
	 * Defines the size of the framebuffer that this filter renders into.
	 * */
	public void setOutputFramebufferSize(int width, int height) {
		mInterFramebufferWidth = width;
		mInterFramebufferHeight = height;
	}

	public void onDisplaySizeChanged(final int width, final int height) {
		mDisplayWidth = width;
		mDisplayHeight = height;

		// set also the inner framebuffer size to the same value by default
		mInterFramebufferWidth = width;
		mInterFramebufferHeight = height;
	}

	/**
	 * The rect is filled bottom-up, so top is greater than bottom. For x=10, y=20, width=100,
	 * height=50 it gives left 10, bottom 20, top 70, right 110; Rect.height() is then -50.
	 */
	public void onContentSizeChanged(final int x, final int y, final int width, final int height) {
		mContentOutputRect.left = x;
		mContentOutputRect.bottom = y;
		mContentOutputRect.top = y + height;
		mContentOutputRect.right = x + width;
	}

	public void onDraw(final int textureId, final FloatBuffer cubeBuffer, FloatBuffer textureBuffer, final boolean toScreen) {
		// The program is bound before the queued tasks run, because the queued glUniform* calls
		// apply to the current program.
		GLES20.glUseProgram(mGLProgId);
		runPendingOnDrawTasks();
		// Queued tasks still run when the filter is not initialized; only the draw is skipped.
		if (!mIsInitialized) {
			return;
		}

		// viewport sizes
		if (toScreen) {
			// render to screen
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0); // render to screen
			GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
		} else {
			// render into FBO
			// test if the size of the framebuffer has changed, and recreate if necessary
			if (!mFBOHandler.hasFramebuffer()) {
				mFBOHandler.createFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
			} else if (mFBOHandler.hasFramebuffer() && !mFBOHandler.hasSize(mInterFramebufferWidth, mInterFramebufferHeight)) {
				mFBOHandler.unbindFramebuffer();
				mFBOHandler.createFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
			}

			mFBOHandler.bindFramebuffer();
			GLES20.glViewport(0, 0, mInterFramebufferWidth, mInterFramebufferHeight);
		}

		FloatBuffer cubeBufferFinal = cubeBuffer;
		// use the own redraw region buffers if set (only when not rendering to screen)
		if (mUseOwnVertexArrayInsteadOfRenderer && !toScreen) {
			cubeBufferFinal = mGLRedrawVertexBuffer;
			textureBuffer = mGLRedrawTextureBuffer;
		}

		// glVertexAttribPointer reads from the buffer's current position, and a put() leaves the
		// position at the end, so it is reset here.
		cubeBufferFinal.position(0);
		// Two floats per vertex with tight packing (stride 0), so drawing 4 vertices reads 8
		// floats from each buffer.
		GLES20.glVertexAttribPointer(
				mGLAttribPosition,
				2,
				GLES20.GL_FLOAT,
				false,
				0,
				cubeBufferFinal);
		GLES20.glEnableVertexAttribArray(mGLAttribPosition);

		textureBuffer.position(0);
		GLES20.glVertexAttribPointer(
				mGLAttribTextureCoordinate,
				2,
				GLES20.GL_FLOAT,
				false,
				0,
				textureBuffer);
		GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

		// decide which texture to activate
		int usedTextureId = -1;
		// -1 is the "no texture" value for both the argument and mFilterSourceTexture.
		if (textureId != -1) {
			// a passed texture always wins over the source texture
			usedTextureId = textureId;
			if (mFilterSourceTexture != -1) {
				Log.e(TAG, "You have set source bitmap but it will not be displayed because default texture is being passed to onDraw.  Hint: Do not set this filter as the first one in the chain.");
			}
		} else {
			if (mFilterSourceTexture != -1) {
				// use the filterSourceTexture as input
				usedTextureId = mFilterSourceTexture; // use this texture, as it is set
			} else {
				// use the texture of the framebuffer handler
				usedTextureId = mFBOHandler.getInputTexture(FIRST_TEXTURE_UNIT);
				if (usedTextureId == -1) {
					// no texture available from an FBO, so just use the textureId you have
					usedTextureId = textureId;
				}
			}
		}

		// if we finally have an input texture, make it active
		if (usedTextureId != -1) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FIRST_TEXTURE_UNIT); // set as active texture
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTextureId);
			GLES20.glUniform1i(mGLUniformTexture, FIRST_TEXTURE_UNIT);
		}

		// Subclasses can bind extra textures or set uniforms here while the program and attributes
		// are still active.
		onDrawArraysPre();
		// Four strip vertices form two triangles, which make one quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		onDrawArrayPost();
		GLES20.glDisableVertexAttribArray(mGLAttribPosition);
		GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		mFBOHandler.passOutputToTargets();
		mFBOHandler.unbindFramebuffer();
		mFBOHandler.clearInputTextures();
	}

	protected void onDrawArraysPre() {
	}

	protected void onDrawArrayPost() {
	}

	/**
	 * Tasks run in FIFO order while the lock is held. A task that calls runOnDraw() re-enters the
	 * lock, and its new task runs in the same loop. Other threads calling runOnDraw() block until
	 * the queue is empty.
	 */
	protected void runPendingOnDrawTasks() {
		synchronized (mRunOnDraw) {
			while (!mRunOnDraw.isEmpty()) {
				mRunOnDraw.removeFirst().run();
			}
		}
	}

	/**
	 * Routes the output of this filter into the given input of the target filter.
	 *
	 * @param filterGroup
	 * */
	public void addTarget(BaseImageFilter filterGroup, int targetTextureToUse) {
		mFBOHandler.addTarget(filterGroup.getFramebufferHandler(), targetTextureToUse);
	}

	public void removeAllTargets() {
		mFBOHandler.removeAllTargets();
	}

	public FramebufferHandler getFramebufferHandler() {
		return mFBOHandler;
	}

	/**
	 * Watch out: When used as the first filter in a chain, this will not be used, as we need the FBO image..
	 * */
	public void setBitmapAsSourceTexture(final Bitmap bitmap) {
		// A null bitmap is queued so that it clears the source texture; a recycled bitmap is
		// ignored.
		if (bitmap == null || (bitmap != null && !bitmap.isRecycled())) {
			runOnDraw(new Runnable() {
				public void run() {
					if (mSourceBitmap != null || mFilterSourceTexture != -1) {
						// delete the old texture
						GLES20.glDeleteTextures(1, new int[] { mFilterSourceTexture }, 0);
						mFilterSourceTexture = -1;
						// The old bitmap stays owned by the caller; only its texture is deleted.
						mSourceBitmap = null; // will not be recycled!!
					}
					mSourceBitmap = bitmap;

					// create still a new texture
					if (mSourceBitmap == null || (mSourceBitmap != null && mSourceBitmap.isRecycled())) {
						mSourceBitmap = null; // kill reference to this bitmap, it is gone.
					} else {
						if (mFilterSourceTexture == -1) {
							// The texture is created on the same unit that onDraw samples from.
							GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FIRST_TEXTURE_UNIT); // set as active texture
							mFilterSourceTexture = OpenGlUtils.loadTexture(mSourceBitmap, -1, false);
						}
					}
				}
			});
		}
	}

	public Bitmap getSourceBitmap() {
		return mSourceBitmap;
	}

	/**
	 * Only the bitmap is released. mFilterSourceTexture keeps its value, and onDraw keeps using
	 * that texture.
	 */
	public void recycleSourceBitmap() {
		if (mSourceBitmap != null && !mSourceBitmap.isRecycled()) {
			mSourceBitmap.recycle();
			mSourceBitmap = null;
		}
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}

	/**
	 * This returns the display size, not the size set by setOutputFramebufferSize().
	 */
	public int getOutputWidth() {
		return mDisplayWidth;
	}

	public int getOutputHeight() {
		return mDisplayHeight;
	}

	public int getProgram() {
		return mGLProgId;
	}

	public int getAttribPosition() {
		return mGLAttribPosition;
	}

	public int getAttribTextureCoordinate() {
		return mGLAttribTextureCoordinate;
	}

	public int getUniformTexture() {
		return mGLUniformTexture;
	}

	/**
	 * The uniform setters are queued and applied at the next onDraw. The location must belong to
	 * this filter's program. Arrays and points are captured by reference, so changes made before
	 * that draw are the values that get sent.
	 */
	protected void setInteger(final int location, final int intValue) {
		runOnDraw(new Runnable() {
			public void run() {
				GLES20.glUniform1i(location, intValue);
			}
		});
	}

	protected void setFloat(final int location, final float floatValue) {
		runOnDraw(new Runnable() {
			public void run() {
				GLES20.glUniform1f(location, floatValue);
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void setFloatVec2(final int location, final float[] arrayValue) {
		runOnDraw(new Runnable() {
			public void run() {
				GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(arrayValue));
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void setFloatVec3(final int location, final float[] arrayValue) {
		runOnDraw(new Runnable() {
			public void run() {
				GLES20.glUniform3fv(location, 1, FloatBuffer.wrap(arrayValue));
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void setFloatVec4(final int location, final float[] arrayValue) {
		runOnDraw(new Runnable() {
			public void run() {
				GLES20.glUniform4fv(location, 1, FloatBuffer.wrap(arrayValue));
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void setFloatArray(final int location, final float[] arrayValue) {
		runOnDraw(new Runnable() {
			public void run() {
				GLES20.glUniform1fv(location, arrayValue.length, FloatBuffer.wrap(arrayValue));
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void setFloatVec2Array(final int location, final float[] arrayValue) {
		runOnDraw(new Runnable() {
			public void run() {
				// The vector count is rounded down; for example, 7 floats upload 3 vec2 values and
				// ignore the last float.
				GLES20.glUniform2fv(location, arrayValue.length / 2, FloatBuffer.wrap(arrayValue));
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void setFloatVec3Array(final int location, final float[] arrayValue) {
		runOnDraw(new Runnable() {
			public void run() {
				GLES20.glUniform3fv(location, arrayValue.length / 3, FloatBuffer.wrap(arrayValue));
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void setFloatVec4Array(final int location, final float[] arrayValue) {
		runOnDraw(new Runnable() {
			public void run() {
				GLES20.glUniform4fv(location, arrayValue.length / 4, FloatBuffer.wrap(arrayValue));
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void setPoint(final int location, final PointF point) {
		runOnDraw(new Runnable() {
			public void run() {
				final float[] vec2 = new float[2];
				vec2[0] = point.x;
				vec2[1] = point.y;
				GLES20.glUniform2fv(location, 1, vec2, 0);
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void setUniformMatrix3f(final int location, final float[] matrix) {
		runOnDraw(new Runnable() {
			public void run() {
				// Matrices are read in column-major order. OpenGL ES 2.0 accepts only false for
				// transpose.
				GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0);
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void setUniformMatrix4f(final int location, final float[] matrix) {
		runOnDraw(new Runnable() {
			public void run() {
				GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
				OpenGlUtils.checkGlError();
			}
		});
	}

	protected void runOnDraw(final Runnable runnable) {
		synchronized (mRunOnDraw) {
			mRunOnDraw.addLast(runnable);
		}
	}

	/**
	 * points must have an even length of at least 8 (the loop reads points[i + 1]). Only the first
	 * 4 pairs are used.
	 */
	public void setGPUImageFilterRedrawRegion(final float[] points) {
		runOnDraw(new Runnable() {
			public void run() {
				// The flag is set inside the task, so it switches at the same draw as the buffer
				// contents.
				mUseOwnVertexArrayInsteadOfRenderer = true;

				// the points array holds x0,y0, x1,y1, ...x3, y3

				// set the points directly to the buffer
				// vertices
				System.arraycopy(points, 0, mGLRedrawVertexBufferArray, 0, 8);
				// texturecoordinates
				final float[] textureCoords = points.clone();
				for (int i = 0; i < points.length; i += 2) {
					// x
					textureCoords[i] = (points[i] + 1f) / 2f;
					// y
					textureCoords[i + 1] = ((-points[i + 1] + 1f) / 2f);
				}

				System.arraycopy(textureCoords, 0, mGLRedrawTextureBufferArray, 0, 8);

				mGLRedrawTextureBuffer.clear();
				mGLRedrawTextureBuffer.put(mGLRedrawTextureBufferArray);
				// flip() sets the limit to 8 and the position to 0 for the next
				// glVertexAttribPointer.
				mGLRedrawTextureBuffer.flip();

				mGLRedrawVertexBuffer.clear();
				mGLRedrawVertexBuffer.put(mGLRedrawVertexBufferArray);
				mGLRedrawVertexBuffer.flip();

			}
		});
	}
}
