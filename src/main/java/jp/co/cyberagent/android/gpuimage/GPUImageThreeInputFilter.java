/*
 * Extends the two-input filter with a third texture on unit 4, set up after the second input for
 * each draw. The third source is a bitmap uploaded through setBitmap2 in a GL-thread task, or,
 * when none is uploaded, the texture another framebuffer handler passed into input slot 2; its
 * texture coordinates come from setRotation2.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Three-input filter: adds a third input on texture unit 4, the bitmap of setBitmap2 or else the
 * texture linked into input slot 2 of the framebuffer handler.
 */
public class GPUImageThreeInputFilter extends GPUImageTwoInputFilter {
	protected static final int THIRD_TEXTURE_UNIT = 4;

	protected int mFilterThirdTextureCoordinateAttribute;
	protected int mFilterInputTextureUniform3;
	protected int mFilterSourceTexture3 = -1;
	protected ByteBuffer mTexture3CoordinatesBuffer;
	protected Bitmap mBitmap2;

	public GPUImageThreeInputFilter(String fragmentShader) {
		this(VERTEX_SHADER, fragmentShader);
	}

	public GPUImageThreeInputFilter(String vertexShader, String fragmentShader) {
		super(vertexShader, fragmentShader);
		// The parent already made two slots; growing to three keeps slots 0 and 1 and sets slot 2
		// to -1.
		mFBOHandler.setInputCount(3);
		setRotation2(Rotation.NORMAL, false, false);
	}

	@Override
	public void onInit() {
		super.onInit();
		mFilterThirdTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate3");
		mFilterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
		GLES20.glEnableVertexAttribArray(mFilterThirdTextureCoordinateAttribute);
		// A bitmap kept from before a re-init is queued for upload again, so the third input is
		// not lost.
		if (mBitmap2 != null && !mBitmap2.isRecycled()) {
			setBitmap2(mBitmap2);
		}
	}

	/** Uploads the bitmap as third input at the next draw; null clears it, a recycled one is ignored. */
	public void setBitmap2(final Bitmap bitmap) {
		if (bitmap != null && bitmap.isRecycled()) {
			return;
		}
		runOnDraw(new Runnable() {
			public void run() {
				if (mFilterSourceTexture3 != -1) {
					GLES20.glDeleteTextures(1, new int[] { mFilterSourceTexture3 }, 0);
					mFilterSourceTexture3 = -1;
				}
				mBitmap2 = bitmap;
				// Checked again because the bitmap may have been recycled between the call and
				// this task.
				if (mBitmap2 == null || mBitmap2.isRecycled()) {
					mBitmap2 = null;
					return;
				}
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + THIRD_TEXTURE_UNIT);
				mFilterSourceTexture3 = OpenGlUtils.loadTexture(mBitmap2, -1, false);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reset to -1 so a later setBitmap2 does not delete the same id again.
		GLES20.glDeleteTextures(1, new int[] { mFilterSourceTexture3 }, 0);
		mFilterSourceTexture3 = -1;
	}

	@Override
	protected void onDrawArraysPre() {
		// The parent binds the second input on unit 3 first; the third then goes to unit 4.
		super.onDrawArraysPre();
		// Example: with no bitmap uploaded and a handler linked into slot 2, that handler's last
		// output texture is bound here.
		int texture = mFilterSourceTexture3 != -1 ? mFilterSourceTexture3 : mFBOHandler.getInputTexture(2);
		GLES20.glEnableVertexAttribArray(mFilterThirdTextureCoordinateAttribute);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + THIRD_TEXTURE_UNIT);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(mFilterInputTextureUniform3, THIRD_TEXTURE_UNIT);
		mTexture3CoordinatesBuffer.position(0);
		GLES20.glVertexAttribPointer(mFilterThirdTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, mTexture3CoordinatesBuffer);
	}

	/** Sets the texture coordinates of the third input for the rotation and flips. */
	public void setRotation2(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
		mTexture3CoordinatesBuffer = toBuffer(TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical));
	}
}
