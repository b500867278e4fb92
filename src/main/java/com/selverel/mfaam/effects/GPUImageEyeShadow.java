/*
 * Tints an eye region by blending the frame towards a target colour wherever a mask texture
 * allows, with the mask chosen per style from bundled assets and mirrored for the right eye. The
 * parent class takes three input textures; the default shader reads the frame from the first and
 * the mask from the second. setStyle replaces the mask bitmap directly, while the public setBitmap
 * overrides log when a bitmap is replaced.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import com.selverel.libs.bitmap.BitmapLoader;

import java.io.IOException;

public class GPUImageEyeShadow extends GPUImageDrawMakeupThreeInput {

    /**
     * Colour is built from the target hue and saturation with brightness from the pixel's
     * brightest channel, dimmed by tarHSV.b / skinAvg.a and lifted where the pixel is brighter
     * than oag. It is then mixed into the frame per channel using the mask as weights, so a mask
     * of 0.25 keeps 75% of the original pixel. When enableFilter is not 1 the frame passes through
     * unchanged.
     */
    private static final String FRAGMENT_SHADER = ""+
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "varying mediump vec2 textureCoordinate3;\n" +

            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n" +
            "uniform mediump sampler2D inputImageTexture3;\n" +
            "uniform int enableFilter;\n" +
            "uniform int isEyeShadow;\n" +

            "uniform mediump vec4 skinAvg;\n" +
            "uniform mediump vec3 tarRGB;\n" +
            "uniform mediump float maskScale;\n" +

            "uniform mediump vec3 tarHSV;\n" +
            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n" +   // glossiness param
            "uniform mediump float sparkle; \n" +

            "mediump vec3 hsv2rgb(mediump vec3 c)\n" +
            "{\n" +
            "    mediump vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "    mediump vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +

            "void main()\n" +
            "{\n" +
            "if(enableFilter == 1)\n" +
            "{\n" +
            "mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "mediump vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);\n" +

            "mediump float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
            "mediump vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +

            "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +
            "myintermImg = myintermImg * min(tarHSV.b / skinAvg.a, 1.0);\n" +

            // Lighting effect
            "mask = mask * maskScale; \n" +
            "mask = clamp(mask, 0.0, 1.0);\n" +
            "mediump float cag = (textureColor.r + textureColor.g + textureColor.b)/3.0;\n" +
            "mediump float glossBoost = 1.0 - gamma * (cag - oag);\n" +
            " glossBoost = max(0.0, min(glossBoost, 1.0));\n" +
            "myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +

            "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +
            "gl_FragColor = mix(textureColor, tmp, mask);\n" +
            "}\n" +
            "else{\n" +
            "\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n" +
            "}\n";
    static final String TAG = GPUImageEyeShadow.class.getSimpleName();
    private int mIsEyeShadowLocation;
    private int mIsEyeShadow;

    /**
     * Converts the flag to 1 or 0 and uploads it at once, so it relies on the location found in
     * onInit.
     */
    public void setIsEyeShadow(boolean value) {
        if (value)
            mIsEyeShadow = 1;
        else
            mIsEyeShadow = 0;
        setInteger(mIsEyeShadowLocation, mIsEyeShadow);
    }

    public GPUImageEyeShadow() {
        super(FRAGMENT_SHADER);
    }

    public GPUImageEyeShadow(final String fragmentShader) {
        super(fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        mIsEyeShadowLocation = GLES20.glGetUniformLocation(mGLProgId, "isEyeShadow");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void setBitmap(final Bitmap bitmap) {
        // Here we enforce that the texture bitmap is only loaded once, when it is initialized
        if (mBitmap != null)
            Log.e(TAG, "Trying to set a bitmap that is intended to be loaded only once on startup");
        super.setBitmap(bitmap);
    }

    @Override
    public void setBitmap2(final Bitmap bitmap) {
        // Here we enforce that the texture bitmap is only loaded once, when it is initialized
        if (mBitmap2 != null)
            Log.e(TAG, "Trying to set a bitmap that is intended to be loaded only once on startup");
        super.setBitmap2(bitmap);
    }

    private int shadowStyle = 0;
    /**
     * Styles 0 and 1 load left-eye masks from assets, mirrored for the right eye; any other style,
     * or a failed load, passes null to the parent. Calling super.setBitmap directly skips the log
     * in this class's setBitmap, so style changes can swap the mask quietly.
     */
    public void setStyle (int style, boolean leftEye)
    {
        shadowStyle = style;
        Bitmap image = null;
        try {
            switch (style)
            {
                case 0:
                    image = BitmapLoader.loadBitmap("asset://masks/eyeshadow_default_6_left.png", Bitmap.Config.ARGB_8888, false, -0x1);
                    break;
                case 1:
                    image = BitmapLoader.loadBitmap("asset://masks/eyeshadow_bezubaan_left.png", Bitmap.Config.ARGB_8888, false, -0x1);
                    break;
                default:
                    break;
            }
            if (image != null && !leftEye){
                image = flipHorizontal(image);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.setBitmap(image);

    }

    public int getStyle(){
        return shadowStyle;
    }
    /**
     * Returns a bitmap mirrored left to right by a -1 x-scale, drawn with filtering.
     */
    public static Bitmap flipHorizontal(Bitmap bmp) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

}
