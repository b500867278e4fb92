/*
 * Draws eyeliner as a coloured, mask-shaped overlay on one eye, using the eyelid drawing pipeline
 * of its parent class. A style id and thickness are turned by EyelinerMaskManager into top and
 * bottom mask bitmaps plus an eyelid contour, which are handed to the parent as masks and grids.
 * Colour, skin average, gloss and enable state are kept in fields by the setters and uploaded as
 * shader uniforms before each eyelid draw, with the original frame bound to texture unit 0.
 * Tracking updates are forwarded only once a contour and a mask exist and the filter is
 * initialized.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.mfaam.utils.Grid3D;

import java.nio.FloatBuffer;

/**
 * Handles drawing of Eyeliner Style
 */
public class GPUImageEyeLiner extends GPUImageEyelid {
    /**
     * For each fragment the shader keeps the target hue and saturation but takes brightness from
     * the brightest channel of the original pixel, then dims by tarHSV.b / skinAvg.a capped at 1.
     * It lightens pixels brighter than oag: with gamma 2, pixel average 0.6 and oag 0.5,
     * glossBoost is 0.8 and a channel of 0.2 becomes 1 - 0.8*0.8 = 0.36. Output is premultiplied
     * by the mask's red channel, which also becomes alpha, so it is fully transparent outside the
     * mask and whenever enableLiner is not 1.
     */
    private static final String FRAGMENT_SHADER_MAKEUP = "" +
            "varying mediump vec2 textureOrigCoordinate;\n" +
            "varying mediump vec2 textureCoordinate;\n" +
            "uniform mediump sampler2D inputOrigImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump vec3 lashColor;\n" +
            " uniform mediump float maskScale;\n" +
            "uniform int enableLiner;\n" +
            "uniform mediump vec4 skinAvg;\n" +
            "uniform mediump vec3 tarHSV;\n" +
            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n" +
            "mediump vec3 hsv2rgb(mediump vec3 c)\n" +
            "{\n" +
            "    mediump vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "    mediump vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +
            "void main() \n" +
            "{\n" +
            "if(enableLiner == 1)\n" +
            "{\n" +
            "mediump vec4 textureColor = texture2D(inputOrigImageTexture, textureOrigCoordinate);\n" +
            "mediump vec4 mask = texture2D(inputImageTexture, textureCoordinate);\n" +
            "mediump float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
            "mediump vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
            "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +
            "myintermImg = myintermImg * min(tarHSV.b / skinAvg.a, 1.0);\n" +
            "mask = mask * maskScale; \n" +
            "mask = clamp(mask, 0.0, 1.0);\n" +
            "mediump float cag = (textureColor.r + textureColor.g + textureColor.b)/3.0;\n" +
            "mediump float glossBoost = 1.0 - gamma * (cag - oag);\n" +
            " glossBoost = max(0.0, min(glossBoost, 1.0));\n" +
            "myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
            "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +
            "gl_FragColor = vec4(tmp.rgb*mask.r, mask.r);\n" +
            "}\n" +
            "else{\n" +
            "\tgl_FragColor = vec4(0,0,0,0);\n" +
            "}\n" +
            "}\n";
    /**
     * textureOrigCoordinate maps the transformed clip position from -1..1 to 0..1 with y flipped,
     * so the original frame is sampled under the pixel being drawn; for example gl_Position (0.5,
     * 0.5) samples (0.75, 0.25).
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureOrigCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform mediump mat4 transformMatrix;\n" +
            "void main() \n" +
            "{\n" +
            "gl_Position = transformMatrix * position;\n" +
            "textureCoordinate = inputTextureCoordinate.xy;\n" +
            "textureOrigCoordinate = vec2((gl_Position.x+1.0)/2.0, (-1.0*gl_Position.y+1.0)/2.0);\n" +
            "}\n";
	static final String TAG = GPUImageEyeLiner.class.getSimpleName();
    protected int mEnableLinerLocation;
    /**
     * Holds 1 or 0 as set by enableFilter and disableFilter; the shader draws only when it is 1.
     */
    protected int mEnableLiner;
    protected int mSkinAvgLocation;
    /**
     * Skin average per channel in 0..1, filled by setValues; its alpha component is the divisor
     * for tarHSV.b in the shader.
     */
    protected float[] mSkinAvgVec4 = new float[4];
    protected int mTarHSVLocation;
    /**
     * Target colour as hue, saturation and value, with hue rescaled to 0..1 by setColor.
     */
    protected float[] mHSVVec3 = new float[3];
    protected int mOAGLocation;
    /**
     * Brightness threshold in 0..1 above which the shader lightens the liner colour.
     */
    protected float mOAG;
    protected int mGammaLocation;
    protected float mGamma;

    /**
     * Shared by the top and bottom passes, so getContour and getXBounds are read right after each
     * generateEyelinerMask call, before the next one.
     */
    private EyelinerMaskManager mEyelinerManager = new EyelinerMaskManager();

    /**
     * Allocated on the first style change and redrawn in place for later styles.
     */
    private Bitmap mImageTop;
    private Bitmap mImageBot;

    public GPUImageEyeLiner(boolean isLeft) {
        super(VERTEX_SHADER, FRAGMENT_SHADER_MAKEUP, isLeft);
    }

    @Override
    public void onInit() {
        super.onInit();
        mOAGLocation = GLES20.glGetUniformLocation(mEyelidFilterProgId, "oag");
        mGammaLocation = GLES20.glGetUniformLocation(mEyelidFilterProgId, "gamma");
        mSkinAvgLocation = GLES20.glGetUniformLocation(mEyelidFilterProgId, "skinAvg");
        mTarHSVLocation = GLES20.glGetUniformLocation(mEyelidFilterProgId, "tarHSV");
        mEnableLinerLocation = GLES20.glGetUniformLocation(mEyelidFilterProgId, "enableLiner");

        // Points the texture uniform at inputOrigImageTexture, so the frame bound in
        // onDrawEyelidPre feeds the sampler that reads the original image rather than the mask.
        mGLUniformTexture = GLES20.glGetUniformLocation(mEyelidFilterProgId, "inputOrigImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mEyelidFilterProgId, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
    }

    @Override
    public void onInitialized() {
        // Pushes the values set before initialization so the first draw already uses them.
        super.onInitialized();
        setFloatVec4(mSkinAvgLocation, mSkinAvgVec4);
        setFloatVec3(mTarHSVLocation, mHSVVec3);
        setFloat(mOAGLocation, mOAG);
        setFloat(mGammaLocation, mGamma);
        setInteger(mEnableLinerLocation, mEnableLiner);
    }

    @Override
    protected void onDrawEyelidPre(int inputTex, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean isTop, boolean isBot) {
        // -1 means no texture was passed; the handler's first input texture is used instead, and
        // if that is also -1 nothing is bound.
        if (inputTex == -1) {
            final int inputFrameBufferTexture = mFBOHandler.getInputTexture(0);
            if (inputFrameBufferTexture != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputFrameBufferTexture);
                GLES20.glUniform1i(mGLUniformTexture, 0);
            }
        } else {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTex);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
    }

    @Override
    protected void onDrawEyelidPost(boolean isTop) {

    }

    @Override
    protected void onGLDrawEyelidPre(int inputTex, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean isTop, boolean isBot) {
        // Uniforms are re-sent on every draw so that setColor, setValues and enable or disable
        // calls made between frames take effect without reinitializing.
        GLES20.glUniform1i(mEnableLinerLocation, mEnableLiner);
        GLES20.glUniform4fv(mSkinAvgLocation, 1, FloatBuffer.wrap(mSkinAvgVec4));
        GLES20.glUniform3fv(mTarHSVLocation, 1, FloatBuffer.wrap(mHSVVec3));
        GLES20.glUniform1f(mOAGLocation, mOAG);
        GLES20.glUniform1f(mGammaLocation, mGamma);
    }
    
    // every style except -2 draws a top liner
    private boolean isTopStyle(int styleId) {
        switch (styleId) {
            case -2:
                return false;
            default:
                return true;
        }
    }

    /**
     * Styles that also draw a bottom liner; together with isTopStyle, style 5 gives top only, -2
     * bottom only and 2 both.
     */
    private boolean isBotStyle(int styleId) {
        int[] botStyles = {-2, -1, 2, 3, 4, 6, 7, 8};
        for (int allowedId : botStyles) {
            if (styleId == allowedId) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Regenerates the masks for a style while setStyleLock is held true, clearing it at the end.
     * When both passes run they share mEyelidContourY and the grids, so the bottom pass leaves its
     * contour and grids in place.
     */
    public void setCurrentStyleId(int styleId, int thickness) {
        setStyleLock = true;
        currentStyle = styleId;
        currentThickness = thickness;
        
        if (mImageTop == null) {
            // A 256 x 128 ARGB mask target; initWithImage derives a grid size of 256 / 5 = 51 from
            // this width.
            mImageTop = BitmapLoader.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
        }

        if (mImageBot == null) {
            mImageBot = BitmapLoader.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
        }

        doTop = isTopStyle(currentStyle);
        doBot = isBotStyle(currentStyle);


        /**
         * check top is enabled
         */
        if (doTop) {
            mEyelinerManager.generateEyelinerMask(mImageTop, styleId, thickness, true, isLeft);
            int[] contour = mEyelinerManager.getContour();
            int[] xBounds = mEyelinerManager.getXBounds();
            int minX = xBounds[0];
            int maxX = xBounds[1];
            mEyelidContourY = contour;
            initWithImage(mImageTop, minX, maxX);
            setMask(mImageTop);
        }

        /**
         * check bottom is enabled
         */
        if (doBot) {
            mEyelinerManager.generateEyelinerMask(mImageBot, styleId, thickness, false, isLeft);
            int[] contour = mEyelinerManager.getContour();
            int[] xBounds = mEyelinerManager.getXBounds();
            int minX = xBounds[0];
            int maxX = xBounds[1];

            mEyelidContourY = contour;
            initWithImage(mImageBot, minX, maxX);
            setMaskBot(mImageBot);
        }

		/**
		 * reset lock
		 */
        setStyleLock = false;
    }


    /**
     * Returns a new two-element array of style then thickness.
     */
    public int[] getCurrentStyleId() {
        int[] styles = new int[2];
        styles[0] = currentStyle;
        styles[1] = currentThickness;

        return styles;
    }


    protected void initWithImage(Bitmap image, int minX, int maxX)
    {

        mGrid3D = new Grid3D(image.getWidth()/5);
        mGrid3DTop = new Grid3D(image.getWidth()/5);
        mGrid3DBot = new Grid3D(image.getWidth()/5);
        // The bounds are stored before getContourOfEyelid runs because it reads them to trim the
        // contour.
        mEyelidContourMinX = minX;
        mEyelidContourMaxX = maxX;
        getContourOfEyelid();
    }

    /**
     * Zeroes contour entries outside [min, max], then extends the first and last nonzero values
     * outward flat: with [0,0,5,7,0,0] and bounds 0..5, indices 2 and 3 are the ends and the
     * result is [5,5,5,7,7,7]. An all-zero contour stays all zero, since both ends default to
     * index 0.
     */
    protected void getContourOfEyelid()
    {
        for(int i=0;i<mEyelidContourY.length;++i)
            if(i<mEyelidContourMinX || i>mEyelidContourMaxX)
                mEyelidContourY[i] = 0;
        int indexFirst = 0;
        for(int i=0;i<mEyelidContourY.length;++i)
        {
            if(mEyelidContourY[i]!=0)
            {
                indexFirst=i;
                break;
            }
        }
        int indexLast = 0;
        for(int i=mEyelidContourY.length-1;i>=0;--i)
        {
            if(mEyelidContourY[i]!=0)
            {
                indexLast=i;
                break;
            }
        }
        for(int i=0;i<indexFirst;++i)
            mEyelidContourY[i] = mEyelidContourY[indexFirst];
        for(int i=mEyelidContourY.length-1;i>indexLast;--i)
            mEyelidContourY[i] = mEyelidContourY[indexLast];
    }

    public void updateWithTrackingData(float[] trackerData, float targetTopZ, float targetBotZ, float faceRot, float faceTilt ) {
        // Tracking is ignored until a style has produced a contour and at least one mask.
        if (mEyelidContourY == null)
            return;

        // Safe check for first init, when mask is still null
        if (mEyelidMask == null &&
            mEyelidMaskBot == null)
            return;

        if(isInitialized()){
            // A copy of the tracker data is passed, and the target depths are truncated to int, so
            // 3.7 becomes 3.
            super.updateWithTrackingData(trackerData.clone(), (int)targetTopZ, (int)targetBotZ, faceRot, faceTilt );
        }
    }

    @Override
    public void setColor(int rgb) {
        super.setColor(rgb);
        // RGBToHSV fills hue, saturation and value into the array that each draw uploads as
        // tarHSV.
        Color.RGBToHSV(Color.red(rgb), Color.green(rgb), Color.blue(rgb), mHSVVec3);
        mHSVVec3[0] = mHSVVec3[0] / 360.0f; // The hue scale in android is 0-360 (a float type), while OpenGL likes it between 0.0f and 1.0f
    }

    @Override
    public void setColor(int r, int g, int b) {
        super.setColor(r, g, b);
        Color.RGBToHSV(r, g, b, mHSVVec3);
        mHSVVec3[0] = mHSVVec3[0] / 360.0f; // The hue scale in android is 0-360 (a float type), while OpenGL likes it between 0.0f and 1.0f
    }

    /**
     * Skin values and oag are taken on a 0..255 scale and divided by 255 to match shader colours,
     * so skinA 204 gives 0.8; gamma is stored as given.
     */
    public void setValues(float skinR, float skinG, float skinB, float skinA, float gamma, float oag) {
        // put skin vals in float array for shader
        mSkinAvgVec4[0] = skinR / 255;
        mSkinAvgVec4[1] = skinG / 255;
        mSkinAvgVec4[2] = skinB / 255;
        mSkinAvgVec4[3] = skinA / 255;

        // oag
        mOAG = oag / 255.0f;

        // gamma
        mGamma = gamma;
    }

    public void enableFilter() {
        // Only stored here; the shader sees it at the next eyelid draw or initialization.
        mEnableLiner = 1;
    }

    public void disableFilter() {
        mEnableLiner = 0;
    }
}
