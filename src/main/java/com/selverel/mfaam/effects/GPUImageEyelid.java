/*
 * Draws an upper and a lower eyelid overlay onto the current frame. Each is a deformable textured
 * triangle-strip mesh whose single-channel mask is tinted with a chosen color and alpha-blended
 * over the output. Tracking data enters through updateWithTrackingData, which asks native code for
 * a per-part transform matrix and reshapes the y coordinates of the grids. onDraw then uploads the
 * top or bottom grid into one shared set of GL buffers and draws each enabled part. Mask bitmaps
 * reach the GL thread through runOnDraw, and onInit blocks until mGrid3D has been assigned.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.mfaam.utils.Grid3D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.BaseImageFilter;

public class GPUImageEyelid extends BaseImageFilter
{
    private static final String TAG = GPUImageEyelid.class.getSimpleName();

    public BaseImageFilter nextFilter;

    static {
        // The library must be loaded before registerNatives runs, because registerNatives is
        // itself a native method resolved from that library.
        JNIHelper.smartLoadLibrary("mffaceffects");
        registerNatives();
    }

    /**
     * Releases the native state when the object is collected; deallocate makes a second release
     * harmless.
     */
    @Override
    public void finalize(){deallocate();}
    /**
     * Checks for 0 and then resets to 0, so an explicit call followed by finalize calls jniDestroy
     * only once.
     */
    void deallocate(){
        if(mNativeState!=0)
        {jniDestroy();}
        mNativeState=0;
    }

    /**
     * Native handle created as each instance is built, before either constructor body runs; 0
     * means it has been released.
     */
    long mNativeState = jniAllocate();
    public long getNativeState(){return mNativeState;}
    /**
     * Passed to every native call, so left and right eyes can be handled differently.
     */
    boolean isLeft;

    /**
     * Pass-through shader that copies the input texture unchanged.
     */
    private static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying mediump vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    /**
     * Positions are multiplied by transformMatrix, the per-part matrix from native code, and
     * texture coordinates pass through unchanged.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +

            "varying vec2 textureCoordinate;\n" +

            "uniform mediump mat4 transformMatrix;\n" +

            "void main() \n" +
            "{\n" +
            "gl_Position = transformMatrix * position;\n" +
            "textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}\n";
    /**
     * Only the red channel of the mask is read, as coverage. The output is premultiplied to match
     * the GL_ONE, GL_ONE_MINUS_SRC_ALPHA blend. For example, lashColor (1,0,0), maskScale 0.5 and
     * red 0.8 give (0.4,0,0,0.4), so a destination d becomes 0.4 red plus 0.6·d.
     */
    private static final String FRAGMENT_SHADER =
            "varying mediump vec2 textureCoordinate;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump vec3 lashColor;\n" +
            " uniform mediump float maskScale;\n" +
            "void main() \n" +
            "{\n" +
            "mediump float alpha = texture2D(inputImageTexture, textureCoordinate).r;\n" +
            "gl_FragColor = vec4(lashColor*maskScale, maskScale)*alpha;\n" +
            "}\n";

    protected int mEyelidFilterProgId;
    protected int mFilterPositionAttributeLocation;
    protected int mFilterTextureCoordinateAttributeLocation;
    protected int mFilterInputTextureUniformLocation;
    protected int mFilterMaskScaleLocation;
    protected int mColorLocation;
    protected int mTransformMatrixLocation;

    protected int currentStyle;
    protected int currentThickness;
    protected  boolean isUpper;
    protected float mFilterMaskScale;

    /**
     * Single-element arrays because glGenBuffers and glDeleteBuffers take an int array for the
     * names.
     */
    protected int mVertexIndicesBufferReference[] = new int[1];
    protected int mTextureCoordsBufferReference[] = new int[1];
    protected int mImagePointsBufferReference[] = new int[1];
    /**
     * -1 means no mask texture is loaded; setMask and setMaskBot only load a texture when the id
     * is -1.
     */
    protected int mSourceTexture = -1;
    protected int mSourceTextureBot = -1;
    protected Bitmap mImageTop;
    protected Bitmap mImageBot;
    private String mFragmentToUse = FRAGMENT_SHADER;
    private String mVertexToUse = VERTEX_SHADER;
    public boolean mPreventRendering = false;
    /**
     * RGB in the 0..1 range, sent as the lashColor uniform.
     */
    protected float[] mColor = new float[3];
    /**
     * Column-major 4x4 arrays, uploaded with transpose false; the top and bottom ones are filled
     * via jniGetTransformMatrix.
     */
    protected float[] mTransformMatrix = new float[16];
    protected float[] mTransformMatrixTop = new float[16];
    protected float[] mTransformMatrixBot = new float[16];
    protected boolean doTop;
    protected boolean doBot;
    /**
     * While true, resetGrid keeps mImageTop and mImageBot.
     */
    protected boolean setStyleLock;
    /**
     * Volatile so the GL thread spinning in onInit sees an assignment made on another thread.
     */
    volatile Grid3D mGrid3D;
    protected Grid3D mGrid3DTop;
    protected Grid3D mGrid3DBot;
    Bitmap mEyelidMaskBot;
    Bitmap mEyelidMask;
    int mEyelidContourMinX,mEyelidContourMaxX;
    /**
     * Contour passed to the native calls; while it is null, updateWithTrackingData does nothing.
     */
    int mEyelidContourY[];
    /**
     * Direct buffers sized from mGrid3D in onInit and reused for both the top and bottom grids. A
     * grid with longer arrays than mGrid3D would overflow them on put.
     */
    private FloatBuffer mTextureCoordsBuffer;
    private ByteBuffer mBTextureCoordsBuffer;
    private FloatBuffer mImagePointsBuffer;
    private ByteBuffer mBImagePointsBuffer;
    private ShortBuffer mVertexIndicesBuffer;
    private ByteBuffer mBVertexIndicesBuffer;

    /**
     * Shaders passed in must declare the same attribute and uniform names looked up in onInit; any
     * missing name gets location -1.
     */
    public GPUImageEyelid (String vertexShader, String fs, boolean _isLeft){
        isLeft = _isLeft;
        // -1 means no style is selected, which is what getStyleId reports.
        currentStyle = -1;
        mFilterMaskScale = 1.0f;
        doTop = false;
        doBot = false;
        mFragmentToUse = fs;
        mVertexToUse = vertexShader;
    }

    public GPUImageEyelid(boolean _isLeft) {

        isLeft=_isLeft;
        currentStyle = -1;
        mFilterMaskScale = 1.0f;
        doTop = false;
        doBot = false;
        setStyleLock = false;
    }

    /**
     * Compiles the eyelid program, creates three GL buffer names and allocates client buffers
     * sized to mGrid3D. It must run on the GL thread after mGrid3D is set.
     */
    @Override
    public void onInit() {
        super.onInit();
        // Wait until the grid has been assigned
        while(mGrid3D==null){
            // Busy-waits with no timeout, so the GL thread hangs if mGrid3D is never assigned.
            Thread.yield();
        }
        //this eyelid filter
        mEyelidFilterProgId = OpenGlUtils.loadProgram(mVertexToUse, mFragmentToUse);
        mColorLocation = GLES20.glGetUniformLocation(mEyelidFilterProgId, "lashColor");
        mTransformMatrixLocation = GLES20.glGetUniformLocation(mEyelidFilterProgId, "transformMatrix");

        GLES20.glGenBuffers(1, mVertexIndicesBufferReference, 0);
        GLES20.glGenBuffers(1, mTextureCoordsBufferReference, 0);
        GLES20.glGenBuffers(1, mImagePointsBufferReference, 0);

        // Four bytes per float, in native byte order so GL reads the values as written.
        mBTextureCoordsBuffer = ByteBuffer.allocateDirect(mGrid3D.textureCoordsArray.length * 4)
                .order(ByteOrder.nativeOrder());
        mTextureCoordsBuffer = mBTextureCoordsBuffer.asFloatBuffer();

        mBImagePointsBuffer = ByteBuffer.allocateDirect(mGrid3D.imagePointsArray.length * 4)
                .order(ByteOrder.nativeOrder());
        mImagePointsBuffer = mBImagePointsBuffer.asFloatBuffer();

        // Two bytes per index; the indices are 16-bit, matching GL_UNSIGNED_SHORT in
        // glDrawElements.
        mBVertexIndicesBuffer = ByteBuffer.allocateDirect(mGrid3D.vertexIndices.length * 2)
                .order(ByteOrder.nativeOrder());
        mVertexIndicesBuffer = mBVertexIndicesBuffer.asShortBuffer();

        mFilterTextureCoordinateAttributeLocation = GLES20.glGetAttribLocation(mEyelidFilterProgId, "inputTextureCoordinate");
        mFilterPositionAttributeLocation = GLES20.glGetAttribLocation(mEyelidFilterProgId, "position");
        mFilterInputTextureUniformLocation = GLES20.glGetUniformLocation(mEyelidFilterProgId, "inputImageTexture");
        mFilterMaskScaleLocation = GLES20.glGetUniformLocation(mEyelidFilterProgId, "maskScale");
        // The render methods enable these again before each draw.
        GLES20.glEnableVertexAttribArray(mFilterTextureCoordinateAttributeLocation);
        GLES20.glEnableVertexAttribArray(mFilterPositionAttributeLocation);
    }

    /**
     * Fills the client buffers from mGrid3D. Clear, put and flip leave position 0 and the limit at
     * the data length. Nothing reaches GL here, since the update methods upload at each draw.
     */
    @Override
    public void onInitialized(){
        super.onInitialized();

        ((Buffer) mTextureCoordsBuffer).clear();
        mTextureCoordsBuffer.put(mGrid3D.textureCoordsArray);
        ((Buffer) mTextureCoordsBuffer).flip();
        ((Buffer) mVertexIndicesBuffer).clear();
        mVertexIndicesBuffer.put(mGrid3D.vertexIndices);
        ((Buffer) mVertexIndicesBuffer).flip();
        ((Buffer) mImagePointsBuffer).clear();
        mImagePointsBuffer.put(mGrid3D.imagePointsArray);
        ((Buffer) mImagePointsBuffer).flip();
    }

    /**
     * Deletes the program, both mask textures and the three buffers. Texture ids go back to -1 so
     * a later setMask loads a fresh texture.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OpenGlUtils.checkGlError();
        GLES20.glDeleteProgram(mEyelidFilterProgId);
        OpenGlUtils.checkGlError();
        mEyelidFilterProgId = 0;

        GLES20.glDeleteTextures(1, new int[] { mSourceTexture }, 0);
        mSourceTexture = -1;

        GLES20.glDeleteTextures(1, new int[] { mSourceTextureBot }, 0);
        mSourceTextureBot = -1;


        GLES20.glDeleteBuffers(1, mVertexIndicesBufferReference, 0);
        GLES20.glDeleteBuffers(1, mTextureCoordsBufferReference, 0);
        GLES20.glDeleteBuffers(1, mImagePointsBufferReference, 0);
    }

    /**
     * Hooks that do nothing here. The Pre hook runs before the buffer uploads, onGLDrawEyelidPre
     * runs after all bindings just before the draw, and the Post hook runs after unbinding; isTop
     * tells which part is drawn.
     */
    protected void onDrawEyelidPre(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean toScreen, boolean isTop) { }
    protected void onDrawEyelidPost(boolean isTop) { }
    protected void onGLDrawEyelidPre(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean toScreen, boolean isTop) { }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean toScreen) {
        // Runs the queued tasks, including mask uploads from setMask and setMaskBot, on this GL
        // thread so new textures apply to this frame.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (isInitialized()) {
            if (toScreen){
                // Draw on the actual surface
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
            } else {
                // The framebuffer is created when missing and recreated when its size no longer
                // matches the intermediate size.
                if(!mFBOHandler.hasFramebuffer()) {
                    mFBOHandler.createFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
                } else if (mFBOHandler.hasFramebuffer() && !mFBOHandler.hasSize(mInterFramebufferWidth, mInterFramebufferHeight)){
                    mFBOHandler.unbindFramebuffer();
                    mFBOHandler.createFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
                }

                mFBOHandler.bindFramebuffer();
                GLES20.glViewport(0, 0, mInterFramebufferWidth, mInterFramebufferHeight);
            }

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            // Top is drawn before bottom. Each clears depth before its own draw, so the two meshes
            // never depth-test against each other.
            if (doTop)
            {
                renderEyelidTop(textureId, cubeBuffer, textureBuffer, toScreen);
            }
            if(doBot)
            {
                renderEyelidBot(textureId, cubeBuffer, textureBuffer, toScreen);
            }

            mFBOHandler.passOutputToTargets();
            mFBOHandler.unbindFramebuffer();
            mFBOHandler.clearInputTextures();
        }
    }


    /**
     * The top and bottom passes share the same GL buffers, so the top grid must be uploaded again
     * on each draw; the bottom pass overwrites them.
     */
    private void renderEyelidTop(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean toScreen){

        GLES20.glUseProgram(mEyelidFilterProgId);
        onDrawEyelidPre(textureId, cubeBuffer, textureBuffer, toScreen, true);
        updateTextureBuffer(mGrid3DTop);
        updateIndexBuffer(mGrid3DTop);
        updateVertexBuffer(mGrid3DTop);
        GLES20.glUniform1f(mFilterMaskScaleLocation, mFilterMaskScale);

        FloatBuffer cb = FloatBuffer.wrap(mColor);
        GLES20.glUniform3fv(mColorLocation, 1, cb);
        // Unit 3 matches the sampler value set just below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSourceTexture);
        GLES20.glUniform1i(mFilterInputTextureUniformLocation, 3);
        GLES20.glUniformMatrix4fv(mTransformMatrixLocation, 1, false, mTransformMatrixTop, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied blending, matching the fragment shader's output.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mImagePointsBufferReference[0]);
        GLES20.glEnableVertexAttribArray(mFilterPositionAttributeLocation);
        // Three floats per position and two per texture coordinate, read from offset 0 of the
        // bound buffer.
        GLES20.glVertexAttribPointer(mFilterPositionAttributeLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTextureCoordsBufferReference[0]);
        GLES20.glEnableVertexAttribArray(mFilterTextureCoordinateAttributeLocation);
        GLES20.glVertexAttribPointer(mFilterTextureCoordinateAttributeLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mVertexIndicesBufferReference[0]);
        onGLDrawEyelidPre(textureId, cubeBuffer, textureBuffer, toScreen, true);
        // Depth is cleared just before the draw, so only this mesh's own overlapping triangles are
        // depth-resolved.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        // Draws vertexIndicesNum indices, which can be fewer than the index array holds.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, mGrid3DTop.vertexIndicesNum, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        onDrawEyelidPost(true);
    }

    /**
     * Same steps as the top pass, using the bottom grid, mask texture and matrix. The bottom mask
     * is bound to unit 3 here, whatever unit was active when it was loaded.
     */
    private void renderEyelidBot(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean toScreen){
        GLES20.glUseProgram(mEyelidFilterProgId);
        onDrawEyelidPre(textureId, cubeBuffer, textureBuffer, toScreen, false);
        updateTextureBuffer(mGrid3DBot);
        updateIndexBuffer(mGrid3DBot);
        updateVertexBuffer(mGrid3DBot);
        GLES20.glUniform1f(mFilterMaskScaleLocation, mFilterMaskScale);

        FloatBuffer cb = FloatBuffer.wrap(mColor);
        GLES20.glUniform3fv(mColorLocation, 1, cb);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSourceTextureBot);
        GLES20.glUniform1i(mFilterInputTextureUniformLocation, 3);
        GLES20.glUniformMatrix4fv(mTransformMatrixLocation, 1, false, mTransformMatrixBot, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mImagePointsBufferReference[0]);
        GLES20.glEnableVertexAttribArray(mFilterPositionAttributeLocation);
        GLES20.glVertexAttribPointer(mFilterPositionAttributeLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTextureCoordsBufferReference[0]);
        GLES20.glEnableVertexAttribArray(mFilterTextureCoordinateAttributeLocation);
        GLES20.glVertexAttribPointer(mFilterTextureCoordinateAttributeLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mVertexIndicesBufferReference[0]);
        onGLDrawEyelidPre(textureId, cubeBuffer, textureBuffer, toScreen, false);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, mGrid3DBot.vertexIndicesNum, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        onDrawEyelidPost(false);
    }


    /**
     * Copies the grid's texture coordinates into the shared client buffer and uploads them to
     * their GL buffer. The byte size comes from the buffer capacity, which was set from mGrid3D in
     * onInit.
     */
    protected void updateTextureBuffer(Grid3D grid){
        ((Buffer) mTextureCoordsBuffer).clear();
        mTextureCoordsBuffer.put(grid.textureCoordsArray);
        ((Buffer) mTextureCoordsBuffer).flip();
        int size = mTextureCoordsBuffer.capacity() * 4;
        ((Buffer) mTextureCoordsBuffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTextureCoordsBufferReference[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size, mTextureCoordsBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Same as updateTextureBuffer but for positions. The usage hints are only hints; every one of
     * these buffers is re-uploaded on each draw.
     */
    protected void updateVertexBuffer(Grid3D grid){
        ((Buffer) mImagePointsBuffer).clear();
        mImagePointsBuffer.put(grid.imagePointsArray);
        ((Buffer) mImagePointsBuffer).flip();
        int size = mImagePointsBuffer.capacity() * 4;
        ((Buffer) mImagePointsBuffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mImagePointsBufferReference[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size, mImagePointsBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    }
    /**
     * Two bytes per index when computing the upload size.
     */
    protected void updateIndexBuffer(Grid3D grid){
        ((Buffer) mVertexIndicesBuffer).clear();
        mVertexIndicesBuffer.put(grid.vertexIndices);
        ((Buffer) mVertexIndicesBuffer).flip();
        int size = mVertexIndicesBuffer.capacity() * 2;
        ((Buffer) mVertexIndicesBuffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mVertexIndicesBufferReference[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, size, mVertexIndicesBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }


    public int getStyleId() {
        return currentStyle;
    }
    public int getThickness() {return currentThickness;}

    public void setCurrentStyleId(int currentStyleId, boolean isUpper) {
    }

    protected void initWithImage(Bitmap bitmap, int depth, int type, boolean method, int flipType) {

    }

    protected void getContourOfEyelid(int eye, boolean method) {

    }

    /**
     * Texture work is deferred to the GL thread through runOnDraw. A previous texture is deleted
     * only if a previous mask was set. A null or recycled bitmap leaves no top mask, and
     * updateWithTrackingData then skips the top part.
     */
    protected void setMask(final Bitmap bmp)
    {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if(mEyelidMask!=null)
                {
                    GLES20.glDeleteTextures(1, new int[] { mSourceTexture }, 0);
                    mSourceTexture = -1;
                    mEyelidMask = null;
                }
                mEyelidMask=bmp;
                if(mEyelidMask == null || mEyelidMask.isRecycled())
                {
                    mEyelidMask = null;
                }
                else
                {
                    if(mSourceTexture == -1) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                        mSourceTexture = OpenGlUtils.loadTexture(mEyelidMask, -1, false);
                    }
                }
            }
        });
    }

    /**
     * Bottom counterpart of setMask, loading while unit 4 is active; rendering binds it to unit 3
     * anyway.
     */
    protected void setMaskBot(final Bitmap bmp)
    {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if(mEyelidMaskBot!=null)
                {
                    GLES20.glDeleteTextures(1, new int[] { mSourceTextureBot }, 0);
                    mSourceTextureBot = -1;
                    mEyelidMaskBot = null;
                }
                mEyelidMaskBot=bmp;
                if(mEyelidMaskBot == null || mEyelidMaskBot.isRecycled())
                {
                    mEyelidMaskBot = null;
                }
                else
                {
                    if(mSourceTextureBot == -1) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                        mSourceTextureBot = OpenGlUtils.loadTexture(mEyelidMaskBot, -1, false);
                    }
                }
            }
        });
    }

    /**
     * Alpha is ignored. For example, 0xFF8040 gives (1.0, 0.502, 0.251), since 128/255 is 0.502
     * and 64/255 is 0.251.
     */
    public void setColor(int color) {
        mColor[0] = Color.red(color)/255.0f;
        mColor[1] = Color.green(color)/255.0f;
        mColor[2] = Color.blue(color)/255.0f;
    }

    /**
     * Expects 0..255; nothing here clamps values outside that range.
     */
    public void setColor(int r, int g, int b) {
        mColor[0] = r/255.0f;
        mColor[1] = g/255.0f;
        mColor[2] = b/255.0f;
    }


    /**
     * Returns early with no contour, no mask, or before initialization. Otherwise it computes a
     * matrix and reshapes grid y values for each part that has a mask.
     */
    public void updateWithTrackingData(float[] trackingDataToUse, int mSampleWidth, int mSampleHeight, float val, float val2) {

        if(mEyelidContourY==null||(mEyelidMask==null&&mEyelidMaskBot==null)||!isInitialized())
        {
            return;
        }
        // Native calls get this copy, so anything they write into it leaves the caller's array
        // unchanged, and the top and bottom calls see the same data.
        float trackingData[] = trackingDataToUse.clone();
        if(mEyelidMask!=null){
            // The last matrix argument receives the top transform that renderEyelidTop uploads;
            // val and val2 go in as the offX and offY parameters.
            jniGetTransformMatrix(trackingData,mEyelidContourY,mEyelidContourMinX,mEyelidContourMaxX,mEyelidMask.getWidth(),
                    mEyelidMask.getHeight(),true,mSampleWidth,mSampleHeight,mTransformMatrixTop,val,val2,isLeft);
            // Both mGrid3D and mGrid3DTop are reshaped with the top mask's width; mGrid3D is
            // reshaped only in this branch.
            mGrid3D.iterateThroughRegionCurrentWithHandler(new Grid3D.RegionIterator() {
                @Override
                public void Handle(Grid3D.GridPoint3D vSrc, Grid3D.GridPoint3D vDst, int i) {
                    // The column index maps vDst.x onto mask pixels. With vDst.x 0.5 and a
                    // 256-pixel-wide mask it is (int)(0.5*255)=127.
                    vDst.y = jniHandle(vSrc.x,vSrc.y,(int)(vDst.x*(mEyelidMask.getWidth()-1)),mEyelidContourY,isLeft);
                }
            });
            mGrid3DTop.iterateThroughRegionCurrentWithHandler(new Grid3D.RegionIterator() {
                @Override
                public void Handle(Grid3D.GridPoint3D vSrc, Grid3D.GridPoint3D vDst, int i) {
                    vDst.y = jniHandle(vSrc.x, vSrc.y, (int) (vDst.x * (mEyelidMask.getWidth() - 1)), mEyelidContourY, isLeft);
                }
            });
        }

        if(mEyelidMaskBot!=null){
            // Uses the same contour as the top part, with isTop false and the bottom mask's size.
            jniGetTransformMatrix(trackingData,mEyelidContourY,mEyelidContourMinX,mEyelidContourMaxX,mEyelidMaskBot.getWidth(),
                    mEyelidMaskBot.getHeight(), false,mSampleWidth,mSampleHeight,mTransformMatrixBot,val,val2,isLeft);
            mGrid3DBot.iterateThroughRegionCurrentWithHandler(new Grid3D.RegionIterator() {
                @Override
                public void Handle(Grid3D.GridPoint3D vSrc, Grid3D.GridPoint3D vDst, int i) {
                    vDst.y = jniHandle(vSrc.x, vSrc.y, (int) (vDst.x * (mEyelidMaskBot.getWidth() - 1)), mEyelidContourY, isLeft);
                }
            });

        }
    }

    /**
     * Resets all three grids and replaces the matrices with zero-filled arrays. It sends eight
     * zeros as the next filter's redraw region. Cached images are dropped unless setStyleLock is
     * set, and both parts stay undrawn until doTop or doBot is set again.
     */
    public void resetGrid(){
        mGrid3D.reset();
        mGrid3DTop.reset();
        mGrid3DBot.reset();

        mTransformMatrix=new float[16];
        mTransformMatrixTop=new float[16];
        mTransformMatrixBot=new float[16];
        if(nextFilter!=null)
            nextFilter.setGPUImageFilterRedrawRegion(new float[8]);

        if(!setStyleLock) {
            mImageTop = null;
            mImageBot = null;
        }
        doTop = false;
        doBot = false;
    }

    /**
     * Scales both color and alpha in the shader: 0 hides the overlay and 1 draws the mask at full
     * strength.
     */
    public void setScale(float val){
        mFilterMaskScale = val;
    }

    private static native void registerNatives();
    private static native long jniAllocate();
    private native void jniDestroy();
    /**
     * The float[16] passed as the matrix argument is the array uploaded as transformMatrix for
     * that part.
     */
    protected native void jniGetTransformMatrix(float[] trackingData, int[] mEyelidContourY, int mEyelidContourMinX, int mEyelidContourMaxX, int width, int height, boolean isTop, int mSampleWidth, int mSampleHeight, float[] mTransformMatrixTop, float offX, float offY, boolean isLeft);

    /**
     * Its return value replaces a grid point's y; the int argument is a mask column index.
     */
    native float jniHandle(float v, float v1, int i, int[] mEyelidContourY, boolean isLeft);
}
