/*
 * Draws a skin-tone makeup layer on the GPU with one fragment shader over the camera image, a mask
 * and a blurred copy. Per pixel it softens toward the blurred copy, recolours with the target hue
 * and saturation at the pixel's own brightness, lightens by a gloss factor set against the cheek
 * average, adds radiance and blends the result in through the mask. This class binds only
 * blurScale, radiance and skinAvgCheek: onInit finds their locations and onInitialized resends the
 * cached values.
 */
package com.selverel.mfaam.effects;

import android.opengl.GLES20;

public class GPUImageFoundation extends GPUImageDrawMakeupThreeInput
{
    static final String TAG = GPUImageFoundation.class.getSimpleName();

    /**
     * A tarRGB of pure black or pure white skips recolouring and keeps the softened pixel. Gloss
     * example: gamma 2, pixel mean 0.7, cheek mean 0.5 give 1 - 2*0.2 = 0.6, so a channel of 0.5
     * becomes 1 - 0.5*0.6 = 0.7; pixels darker than the cheek clamp to 1 and stay unchanged.
     */
    private static final String FRAGMENT_SHADER = "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "varying mediump vec2 textureCoordinate3;\n" +

            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n" +
            "uniform mediump sampler2D inputImageTexture3;\n" +

            "uniform int enableFilter;\n" +

            "uniform mediump vec4 skinAvg;\n" +
            "uniform mediump vec4 skinAvgCheek;\n" +

            "uniform mediump vec3 tarRGB;\n" +
            "uniform mediump float maskScale;\n" +

            "uniform mediump vec3 tarHSV;\n" +

            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n" +

            "uniform mediump float sparkle; \n" +

            "uniform mediump float blurScale;\n" +

            "uniform mediump float radiance;\n" +

            "mediump vec3 hsv2rgb(mediump vec3 c)\n" +
            "{\n" +
            "mediump vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "mediump vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +

            "void main()\n" +
            "{\n" +
            "if(enableFilter == 1)\n" +
            "{\n" +
            "mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "mediump vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "mediump vec4 blurred = texture2D(inputImageTexture3, textureCoordinate3);\n" +

            "mediump vec4 blurredMask = mask * blurScale;\n" +
            "mediump vec4 tmp2 = mix (textureColor, blurred, blurredMask);\n" + //intermediate image for drawing color on top of

            "mediump float skinValue = max(tmp2.r, max(tmp2.g, tmp2.b));\n" +

            "mediump vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
            "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" + //convert hsv to RGB

            "if((tarRGB.r == 0.0 && tarRGB.g == 0.0 && tarRGB.b == 0.0) || (tarRGB.r == 1.0 && tarRGB.g == 1.0 && tarRGB.b == 1.0)){\n" + //this is neutral, so just use blurred image to hold the style
            "myintermImg = tmp2.rgb;\n" +
            "}\n" +

            "mask = mask * maskScale; \n" + //get the mask amt to control shin value
            "mask = clamp(mask, 0.0, 1.0);\n" +

            "mediump float cag = (tmp2.r + tmp2.g + tmp2.b)/3.0;\n" +
            "mediump float glossBoost = 1.0 - gamma * (cag - (skinAvgCheek.r + skinAvgCheek.g + skinAvgCheek.b)/3.0);\n" +
            " glossBoost = max(0.0, min(glossBoost, 1.0));\n" +
            "myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +

            "myintermImg = myintermImg + radiance;\n" + //add radiance

            "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +

            "gl_FragColor = mix (tmp2, tmp, mask);\n" +
            "}\n" +
            "else{\n" +
            "gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n" +
            "}\n";

    private int mBlurLocation;
    private float mBlur;
    private float mRadiance;
    private int mRadianceLocation;
    private float[] mSkinAvgCheekVec4 = new float[4];
    private int mSkinAvgCheekLocation;


    public GPUImageFoundation() {
        super(FRAGMENT_SHADER);
    }

    /**
     * The shader weights the blurred copy by mask times this value, so 0 keeps the image sharp.
     */
    public void setBlur(float blur) {
        this.mBlur = blur;
        setFloat(mBlurLocation, mBlur);
    }

    /**
     * Added to every RGB channel of the recoloured pixel before masking, so negative values darken
     * the covered area.
     */
    public void setRadiance(float radiance) {
        this.mRadiance = radiance;
                setFloat(mRadianceLocation, mRadiance);
    }

    /**
     * Needs at least three channels in 0..255, each divided by 255 (204 becomes 0.8); alpha is
     * fixed at 1. Until this is called the cheek mean is 0.
     */
    public void setSkinAvgCheek(float[] skinAvgCheekVec4) {
        mSkinAvgCheekVec4[0] = skinAvgCheekVec4[0] / 255.0f;
        mSkinAvgCheekVec4[1] = skinAvgCheekVec4[1] / 255.0f;
        mSkinAvgCheekVec4[2] = skinAvgCheekVec4[2] / 255.0f;
        mSkinAvgCheekVec4[3] = 1f;

        //set shader values
        setFloatVec4(mSkinAvgCheekLocation, mSkinAvgCheekVec4);
    }

    /**
     * The lookups need mGLProgId, so they follow super.onInit().
     */
    @Override
    public void onInit() {
        super.onInit();
        mBlurLocation = GLES20.glGetUniformLocation(mGLProgId, "blurScale");
        mRadianceLocation = GLES20.glGetUniformLocation(mGLProgId, "radiance");
        mSkinAvgCheekLocation = GLES20.glGetUniformLocation(mGLProgId, "skinAvgCheek");
    }

    /**
     * Resends the cached values so setter calls made before initialisation still reach the shader.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setBlur(mBlur);
        setRadiance(mRadiance);
        setFloatVec4(mSkinAvgCheekLocation, mSkinAvgCheekVec4);
    }

    public float getRadiance() { return mRadiance;
    }

}
