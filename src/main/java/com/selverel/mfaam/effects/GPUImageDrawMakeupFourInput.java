/*
 * Extends the three-input makeup filter with a fourth texture on GL unit 5, which has its own
 * coordinate attribute and coordinate buffer. The texture comes from a bitmap uploaded through
 * setBitmap3 on the GL thread. When no such bitmap is loaded, it comes from input slot 3 of the
 * framebuffer handler. The constructors set up four handler inputs and default coordinates, onInit
 * looks up the shader locations, onDrawArraysPre binds the texture and coordinates before each
 * draw, and onDestroy deletes the uploaded texture.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.selverel.libs.util.Assert;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class GPUImageDrawMakeupFourInput extends GPUImageDrawMakeupThreeInput{
    protected ByteBuffer mTexture4CoordinatesBuffer;
    protected int mFilterFourthTextureCoordinateAttribute;
    protected int mFilterInputTextureUniform4;
    protected int mFilterSourceTexture4 = -1;
    /**
     * GL unit 5. The handler gets 5 - 1 = 4 inputs, and the chained fourth texture is read from
     * slot 5 - 2 = 3.
     */
    protected final int FOURTH_TEXTURE_UNIT = 5;
    protected Bitmap mBitmap3;
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "attribute vec4 inputTextureCoordinate3;\n" +
            "attribute vec4 inputTextureCoordinate4;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "varying vec2 textureCoordinate3;\n" +
            "varying vec2 textureCoordinate4;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
            "    textureCoordinate4 = inputTextureCoordinate4.xy;\n" +
            "}";

    public GPUImageDrawMakeupFourInput(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
        mFBOHandler.setInputCount(FOURTH_TEXTURE_UNIT - 1);
        // Fills the coordinate buffer with unrotated, unflipped coordinates so onDrawArraysPre
        // always has a buffer to bind.
        setRotation3(Rotation.NORMAL, false, false);
    }

    public GPUImageDrawMakeupFourInput(String vertexShader, String fragmentShader){
        super(vertexShader, fragmentShader);
        mFBOHandler.setInputCount(FOURTH_TEXTURE_UNIT - 1);
        setRotation3(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit() {
        super.onInit();

        // Init fourth extra texture
        mFilterFourthTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate4");
        mFilterInputTextureUniform4 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture4"); // This does assume a name of "inputImageTexture4" for the fourth input texture in the fragment shader
        GLES20.glEnableVertexAttribArray(mFilterFourthTextureCoordinateAttribute);

        // A bitmap kept from earlier is queued for upload again, so the newly built program gets
        // its texture.
        if (mBitmap3 != null && !mBitmap3.isRecycled()){
            setBitmap3(mBitmap3);
        }
    }

    public void setBitmap3(final Bitmap bitmap){
        // A recycled bitmap is ignored and nothing changes; null is accepted and clears the
        // current texture.
        if (bitmap == null || !bitmap.isRecycled()){
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // Any earlier texture is deleted first, so each call replaces the texture
                    // rather than leaking it.
                    if (mFilterSourceTexture4 != -1){
                        GLES20.glDeleteTextures(1, new int[] {
                                mFilterSourceTexture4}, 0);
                        mFilterSourceTexture4 = -1;
                        mBitmap3 = null;
                    }

                    mBitmap3 = bitmap;

                    if (mBitmap3 == null || mBitmap3.isRecycled()){
                        mBitmap3 = null;
                        return;
                    }else{
                        if(mFilterSourceTexture4 == -1){
                            // Unit 5 is made active before the upload, so the texture binding made
                            // during the load lands on unit 5.
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FOURTH_TEXTURE_UNIT);
                            // Passing -1 as the used id makes a new texture, and false leaves the
                            // bitmap unrecycled so it can be uploaded again.
                            mFilterSourceTexture4 = OpenGlUtils
                                    .loadTexture(mBitmap3, -1, false);
                        }
                    }
                }
            });
        }
    }

    public Bitmap getBitmap3() {
        return mBitmap3;
    }

    /**
     * Only the Java bitmap is freed; the GL texture stays until setBitmap3 or onDestroy. With the
     * field now null, onInit will not upload it again.
     */
    public void recycleBitmap3(){
        if (mBitmap3 != null && !mBitmap3.isRecycled()){
            mBitmap3.recycle();
            mBitmap3 = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[] {
                mFilterSourceTexture4
        }, 0);

        mFilterSourceTexture4 = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();

        // The uploaded bitmap texture takes priority. For example, if no bitmap is loaded and
        // handler slot 3 holds texture 12, texture 12 is bound; if both exist, the bitmap texture
        // is used and a debug line notes it.
        int mTexture4UnitTextureID = mFilterSourceTexture4;
        if (mTexture4UnitTextureID == -1){
            mTexture4UnitTextureID = mFBOHandler.getInputTexture(FOURTH_TEXTURE_UNIT - 2);

        }else if(mFBOHandler.getInputTexture(FOURTH_TEXTURE_UNIT - 2) != -1){
            Log.d(TAG, "There are two texture ids. One from bitmap and another from the chain.");
        }

        GLES20.glEnableVertexAttribArray(mFilterFourthTextureCoordinateAttribute);

        // bind texture 4 unit
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FOURTH_TEXTURE_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture4UnitTextureID);
        GLES20.glUniform1i(mFilterInputTextureUniform4, FOURTH_TEXTURE_UNIT);
        ((Buffer) mTexture4CoordinatesBuffer).position(0);
        GLES20.glVertexAttribPointer(mFilterFourthTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, mTexture4CoordinatesBuffer);
    }

    /**
     * Sets the rotation of the displayed texture by changing the texture
     * coordinates of the quad
     *
     * @param rotation
     * @param flipHorizontal
     * @param flipVertical
     */
    public void setRotation3(final Rotation rotation,
                              final boolean flipHorizontal, final boolean flipVertical) {
        // The result is 8 floats, texture coordinates for the quad's 4 corners.
        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal,
                flipVertical);

        ByteBuffer bb = ByteBuffer.allocateDirect(4 * 8);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(buffer);
        ((Buffer) fb).flip();
        // The ByteBuffer is stored, not the float view; both share the same storage, so the
        // flipped floats are what the draw reads.
        mTexture4CoordinatesBuffer = bb;
    }

    /**
     * @param vertices represents the texture vertices to use with the fourth input texture.
     */
    public void setTexture3Vertices(float[] vertices){
        // Exactly 8 values, for 4 corners, are required; they are copied so later changes to the
        // caller's array do not affect the buffer.
        Assert.check(vertices.length == 8, "");
        float[] buffer = new float[8];
        System.arraycopy(vertices, 0, buffer, 0, 8);

        ByteBuffer bb = ByteBuffer.allocateDirect(buffer.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(buffer);
        ((Buffer) fb).flip();
        mTexture4CoordinatesBuffer = bb;
    }
}
