/*
 * Draws a quad whose corners the caller chooses. The fragment shader adds the samples of two input
 * textures together. onDraw renders either to the screen or to an intermediate framebuffer that is
 * created or resized as needed. It then hands the result on through the framebuffer handler and
 * clears that handler's inputs. setVertexArray queues an update for the GL thread that fills both
 * the position buffer and a texture-coordinate buffer derived from the same corners.
 */
package com.selverel.mfaam.effects;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class GPUImageBmpPassFilter extends GPUImageTwoInputFilter{
    private static final String FRAGMENT_SHADER = "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n" +
            "void main()\n" +
            "{\n" +
            "gl_FragColor = texture2D(inputImageTexture , textureCoordinate) + texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "}\n";

    static final String TAG = GPUImageBmpPassFilter.class.getSimpleName();
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTextureBuffer;
    /**
     * The vertex shader is the one the two-input parent provides; this class changes only how the
     * quad is fed.
     */
    public GPUImageBmpPassFilter() {
        super(FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId,
                "position");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId,
                "inputTextureCoordinate");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId,
                "inputImageTexture");
        // 4 * 8 bytes hold 8 floats, which is 4 corners of 2 components each, matching the
        // 4-vertex triangle strip drawn in onDraw.
        mTextureBuffer = ByteBuffer.allocateDirect(4 * 8).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer = ByteBuffer.allocateDirect(4 * 8).
                order(ByteOrder.nativeOrder()).asFloatBuffer();

    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer, boolean modelViewCUBE) {
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        // Pending tasks run before this check, so setVertexArray updates queued before
        // initialization are applied anyway.
        if (!isInitialized()) {
            return;
        }

        // True draws straight to the default framebuffer at display size; false renders into the
        // handler's intermediate framebuffer.
        if (modelViewCUBE) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
        }else {
            // The framebuffer is rebuilt only when none exists or its size differs from the
            // requested intermediate size, so it is reused across frames.
            if (!mFBOHandler.hasFramebuffer()){
                mFBOHandler.createFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
            }else if (mFBOHandler.hasFramebuffer() && !mFBOHandler.hasSize(mInterFramebufferWidth, mInterFramebufferHeight)){
                mFBOHandler.unbindFramebuffer();
                mFBOHandler.createFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
            }
            mFBOHandler.bindFramebuffer();
            GLES20.glViewport(0, 0, mInterFramebufferWidth, mInterFramebufferHeight);
        }

        ((Buffer) cubeBuffer).position(0);

        // The quad positions come from mVertexBuffer, filled by setVertexArray, not from
        // cubeBuffer.
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT,
                false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);

        ((Buffer) textureBuffer).position(0);
        // The texture coordinates likewise come from mTextureBuffer.
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2,
                GLES20.GL_FLOAT, false, 0, mTextureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // A textureId of -1 takes the texture from mFBOHandler.getInputTexture(0). If that is also
        // -1, this method binds nothing to unit 0.
        if (textureId == -1){
            int prevTextureId = mFBOHandler.getInputTexture(0);
            if (prevTextureId != -1){
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, prevTextureId);
                GLES20.glUniform1i(mGLUniformTexture, 0);
            }
        }else{
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }

        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        onDrawArrayPost();
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);

        // Unbinding before passing the output on leaves no texture bound on the active unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        mFBOHandler.passOutputToTargets();
        mFBOHandler.unbindFramebuffer();
        mFBOHandler.clearInputTextures();

    }

    /**
     * The array holds x,y pairs in clip space and must have an even length of at most 8, or the
     * loop or the puts throw.
     */
    public void setVertexArray(final float[] vertexArray){

        // Runs on the GL thread at the next draw, so the buffers never change in the middle of a
        // draw.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                float[] textureCoord = vertexArray.clone();
                for (int i = 0; i < vertexArray.length ; i = i+2) {
                    // Clip coordinates map to texture space with y flipped. For example, the
                    // corner (-1, 1) becomes (0, 0) and (1, -1) becomes (1, 1).
                    textureCoord[i] = (vertexArray[i]+1)/2;
                    textureCoord[i+1] = (-vertexArray[i+1]+1)/2;
                }
                ((Buffer) mTextureBuffer).clear();
                mTextureBuffer.put(textureCoord);
                ((Buffer) mTextureBuffer).flip();
                ((Buffer) mVertexBuffer).clear();
                mVertexBuffer.put(vertexArray);
                ((Buffer) mVertexBuffer).flip();
            }
        });
    }
}
