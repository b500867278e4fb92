/*
 * Blends a flat colour into the input image wherever a mask allows, for a makeup effect such as
 * blush. The shader reads three textures: the image, a positive mask scaled by maskScale, and a
 * negative mask scaled by subExtensions. It subtracts the negative mask from the positive one and
 * clamps the result to 0..1, which gives the blend weight per channel. The target colour takes its
 * hue and saturation from tarHSV and its value from the pixel's brightest channel, and a gloss
 * factor then lightens it. The Java side adds only the subExtensions uniform: onInit looks up its
 * location, and onInitialized and setSubtract send the value.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

public class GPUImageBlush extends GPUImageDrawMakeupThreeInput {
    /**
     * The gloss step compares the pixel's mean with oag. For example, gamma 2, mean 0.6 and oag
     * 0.5 give glossBoost 1 - 2*0.1 = 0.8, so a channel of 0.5 becomes 1 - 0.5*0.8 = 0.6, which
     * pushes brighter pixels toward white. The mask alpha is forced to 1, so mix blends each RGB
     * channel by its own mask weight.
     */
    private static final String FRAGMENT_SHADER = "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "varying mediump vec2 textureCoordinate3;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n" +
            "uniform mediump sampler2D inputImageTexture3;\n" +
            "uniform int enableFilter;\n" +
            "uniform mediump vec4 skinAvg;\n" +
            "uniform mediump vec3 tarRGB;\n" +
            "uniform mediump float maskScale;\n" +
            "uniform mediump vec3 tarHSV;\n" +
            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n" +
            "uniform mediump float sparkle; \n" +
            "uniform mediump float subExtensions;\n" +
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
            "mediump vec4 maskneg = texture2D(inputImageTexture3, textureCoordinate2);\n" +
            "mask = mask * maskScale; \n" +
            "maskneg = maskneg * subExtensions;\n" +
            "mask = vec4(mask.rgb - maskneg.rgb, 1.0);\n" +
            "mediump float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
            "mediump vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
            "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +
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

    static final String TAG = GPUImageBlush.class.getSimpleName();
    /**
     * Kept on the Java side so onInitialized can resend it to the new program.
     */
    private float mSubtract;
    private int mSubtractLocation;

    public GPUImageBlush() {
        super(FRAGMENT_SHADER);
    }

    /**
     * The value is stored as well as sent, so a value set before initialization still reaches the
     * shader in onInitialized.
     */
    public void setSubtract(float mSubtract) {
        this.mSubtract = mSubtract;
        setFloat(mSubtractLocation, this.mSubtract);
    }

    @Override
    public void onInit() {
        super.onInit();
        // This has to run after super.onInit, because mGLProgId must already name the linked
        // program.
        mSubtractLocation = GLES20.glGetUniformLocation(mGLProgId, "subExtensions");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(mSubtractLocation, mSubtract);
        Log.d("LOLWAT", "" + mSubtract);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // This only logs; the call below still replaces the bitmap.
        if (mBitmap != null){
            Log.e(TAG, "Trying to set a bitmap that is intended to be loaded only once on startup");
        }
        super.setBitmap(bitmap);
    }

    @Override
    public void setBitmap2(Bitmap bitmap){
        if (mBitmap2 != null){
            Log.e(TAG, "Trying to set a bitmap that is intended to be loaded only once on startup");
        }
        super.setBitmap2(bitmap);
    }
}
