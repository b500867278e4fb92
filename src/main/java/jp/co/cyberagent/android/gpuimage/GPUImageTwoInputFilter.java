/*
 * Filter with a second input texture bound on unit 3 before each draw. VERTEX_SHADER passes three
 * coordinate sets so the three-input subclass can share it. The second source is a bitmap uploaded
 * through setBitmap in a GL-thread task, or else the texture another framebuffer handler passed
 * into input slot 1; onDrawArraysPre binds it with the coordinates from setRotation.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Two-input filter: the second input is the bitmap of setBitmap on texture unit 3, or else the
 * texture linked into input slot 1 of the framebuffer handler.
 */
public class GPUImageTwoInputFilter extends BaseImageFilter {
	public static final String VERTEX_SHADER = "" +
			"attribute vec4 position;\n" +
			"attribute vec4 inputTextureCoordinate;\n" +
			"attribute vec4 inputTextureCoordinate2;\n" +
			"attribute vec4 inputTextureCoordinate3;\n" +
			"varying vec2 textureCoordinate;\n" +
			"varying vec2 textureCoordinate2;\n" +
			"varying vec2 textureCoordinate3;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = position;\n" +
			"    textureCoordinate = inputTextureCoordinate.xy;\n" +
			"    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
			"    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
			"}";
	/**
	 * Unit 3 here and unit 4 in the three-input subclass keep the extra inputs on separate units.
	 */
	protected static final int SECOND_TEXTURE_UNIT = 3;

	protected int mFilterSecondTextureCoordinateAttribute;
	protected int mFilterInputTextureUniform2;
	protected int mFilterSourceTexture2 = -1;
	protected ByteBuffer mTexture2CoordinatesBuffer;
	protected Bitmap mBitmap;

	public GPUImageTwoInputFilter(String fragmentShader) {
		this(VERTEX_SHADER, fragmentShader);
	}

	public GPUImageTwoInputFilter(String vertexShader, String fragmentShader) {
		super(vertexShader, fragmentShader);
		// Two slots, each starting at -1; slot 1 receives the second input from a linked handler.
		mFBOHandler.setInputCount(2);
		setRotation(Rotation.NORMAL, false, false);
	}

	@Override
	public void onInit() {
		super.onInit();
		mFilterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
		mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
		GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
		// Re-queues a bitmap kept from earlier, so the second input is uploaded again after a
		// re-init.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			setBitmap(mBitmap);
		}
	}

	/** Uploads the bitmap as second input at the next draw; null clears it, a recycled one is ignored. */
	public void setBitmap(final Bitmap bitmap) {
		if (bitmap != null && bitmap.isRecycled()) {
			return;
		}
		runOnDraw(new Runnable() {
			public void run() {
				if (mFilterSourceTexture2 != -1) {
					GLES20.glDeleteTextures(1, new int[] { mFilterSourceTexture2 }, 0);
					mFilterSourceTexture2 = -1;
				}
				mBitmap = bitmap;
				// Checked again: the bitmap may have been recycled after setBitmap queued this
				// task.
				if (mBitmap == null || mBitmap.isRecycled()) {
					mBitmap = null;
					return;
				}
				// Unit 3 is made active while the texture is created from the bitmap.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + SECOND_TEXTURE_UNIT);
				mFilterSourceTexture2 = OpenGlUtils.loadTexture(mBitmap, -1, false);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GLES20.glDeleteTextures(1, new int[] { mFilterSourceTexture2 }, 0);
		// Reset to -1 so a later setBitmap does not delete the id a second time.
		mFilterSourceTexture2 = -1;
	}

	@Override
	protected void onDrawArraysPre() {
		// A bitmap uploaded through setBitmap takes precedence over a texture passed in from a
		// linked handler.
		int texture = mFilterSourceTexture2 != -1 ? mFilterSourceTexture2 : mFBOHandler.getInputTexture(1);
		GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + SECOND_TEXTURE_UNIT);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(mFilterInputTextureUniform2, SECOND_TEXTURE_UNIT);
		// Rewound on every draw so the attribute pointer reads from the first coordinate.
		mTexture2CoordinatesBuffer.position(0);
		GLES20.glVertexAttribPointer(mFilterSecondTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, mTexture2CoordinatesBuffer);
	}

	/** Sets the texture coordinates of the second input for the rotation and flips. */
	public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
		// Sets only the second input's coordinates, not those of the main image.
		mTexture2CoordinatesBuffer = toBuffer(TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical));
	}

	protected static ByteBuffer toBuffer(float[] coordinates) {
		ByteBuffer bb = ByteBuffer.allocateDirect(coordinates.length * 4).order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(coordinates);
		// flip moves only the float view's limit and position; the returned byte buffer keeps
		// position 0 and spans 4 bytes per float, so 8 floats give 32 bytes.
		fb.flip();
		return bb;
	}
}
