/*
 * Colours the lips on the GPU with a fragment shader that takes the camera image, two lip masks
 * and a sparkle texture. Each pixel is recoloured twice, once per target colour, keeping its own
 * brightness; it is then dimmed toward the target value, lightened by a gloss term and given
 * sparkle. The first colour is blended in through the first mask and the second over that through
 * the second mask. setValues fills the first colour and setValues2 the second, and both also
 * rewrite the shared lip average, mask scale, oag, gamma and sparkle. onInit finds the uniform
 * locations and onInitialized resends every cached value.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.libs.bitmap.BitmapLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GPUImageLipstick extends GPUImageDrawMakeupFourInput
{
    static final String TAG = GPUImageLipstick.class.getSimpleName();
    /**
     * All three extra textures are sampled at textureCoordinate2, and only the first mask is
     * scaled by maskScale. Dimming example: a target value of 0.4 over lipAvg.a of 0.8 multiplies
     * the colour by 0.5, while a target brighter than lipAvg.a leaves it at full strength. Sparkle
     * adds sparkle times the texel minus sparkleTexAvg, so texels equal to that average add
     * nothing.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" + //the mask
            "varying mediump vec2 textureCoordinate3;\n" +
            "varying mediump vec2 textureCoordinate4;\n" + //the texture

            "uniform mediump sampler2D inputImageTexture;\n" + //the camera image...
            "uniform mediump sampler2D inputImageTexture2;\n" + //mask
            "uniform mediump sampler2D inputImageTexture3;\n" + //mask
            "uniform mediump sampler2D inputImageTexture4;\n" + //the texture

            "uniform int enableFilter;\n" + //whether or not to enable the filter... set to 0 to disable

            "uniform mediump vec4 lipAvg;\n" +

            "uniform mediump vec3 lipTarRGB;\n" +
            "uniform mediump vec3 lipTarRGB2;\n" +
            "uniform mediump float maskScale;\n" +

            "uniform mediump vec3 lipTarHSV;\n" +
            "uniform mediump vec3 lipTarHSV2;\n" +

            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n" +

            "uniform mediump float sparkle; \n" +
            "uniform mediump vec4 sparkleTexAvg;\n" +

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
            "mediump vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);\n" + //mask
            "mediump vec4 mask2 = texture2D(inputImageTexture3, textureCoordinate2);\n" + //mask
            "mask = mask * maskScale; \n" +
            "mediump float lipValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
            "mediump vec3 tmphsv = vec3(lipTarHSV.r, lipTarHSV.g, lipValue);\n" + //our tweaked lipval
            "mediump vec3 tmphsv2 = vec3(lipTarHSV2.r, lipTarHSV2.g, lipValue);\n" + //our tweaked lipval
            "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" + //convert hsv to RGB
            "mediump vec3 myintermImg2 = hsv2rgb(tmphsv2);\n" +
            "myintermImg = myintermImg * min(lipTarHSV.b / lipAvg.a, 1.0);\n" +
            "myintermImg2 = myintermImg2 * min(lipTarHSV2.b / lipAvg.a, 1.0);\n" +
            "mediump float cag = (textureColor.r + textureColor.g + textureColor.b)/3.0;\n" +
            "mediump float glossBoost = 1.0 - gamma * (cag - oag);\n" +
            " glossBoost = clamp(glossBoost, 0.0, 1.0);\n" +
            "myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
            "myintermImg2 = 1.0 - (1.0 - myintermImg2) * glossBoost;\n" +
            "mediump vec4 sV = texture2D(inputImageTexture4, textureCoordinate2);\n" + //sparkle texture
            "myintermImg = myintermImg + sparkle * (sV.rgb - sparkleTexAvg.rgb);\n" + //add sparkle jazz
            "myintermImg2 = myintermImg2 + sparkle * (sV.rgb - sparkleTexAvg.rgb);\n" + //add sparkle jazz
            "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +
            "mediump vec4 tmp2 = vec4(myintermImg2, 1.0);\n" +
                "mediump vec4 tmpColor = mix(textureColor, tmp,  mask);\n" +
                "gl_FragColor = mix(tmpColor, tmp2,  mask2);\n" +
            "}\n" +
            "else{\n" +
            "gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n" +
            "}\n";


    private int mLipAvgLocation;
    private int mLipTarRGBLocation;
    private int mLipTarRGB2Location;
    private int mMaskScaleLocation;
    private int mLipTarHSVLocation;
    private int mLipTarHSV2Location;
    private int mOAGLocation;
    private int mGammaLocation;
    private int mSparkleLocation;
    private int mSparkleTextureAvgLocation;

    public boolean mIsTwoTone = false;

    private float mMaskScale;
    private float mOAG;
    private float mGamma;
    private float mSparkle;

    /**
     * One-pixel bitmap that setBitmap2 uses in place of null; the constructor paints it opaque
     * black.
     */
    private final Bitmap blankBitmap = BitmapLoader.createBitmap(1, 1, Bitmap.Config.ARGB_8888);


    /**
     * Cached uniform values. lipAvg is shared by both colours, while the RGB and HSV pairs hold
     * colour one and colour two. All stay zero until the setters run.
     */
    private float[] mLipAvgVec4 = new float[4];
    private float[] mLipTarRGBVec3 = new float[3];
    private float[] mLipTarHSVVec3 = new float[3];
    private float[] mLipTarRGB2Vec3 = new float[3];
    private float[] mLipTarHSV2Vec3 = new float[3];

    private float[] mSparkleTextureAvgVec4 = new float[4];

    public GPUImageLipstick() {
        super(FRAGMENT_SHADER);
        //new Canvas to draw a blank bitmap
        Canvas tempCanvas = new Canvas(blankBitmap);
        tempCanvas.drawColor(Color.BLACK);
    }

    /**
     * Fills the fixed per-channel averages that the shader subtracts from each sparkle texel, then
     * uploads them. The fourth entry is never read because the shader uses only .rgb.
     */
    public void setSparkleTextureAverage(){
        //part of sparkle texture number crunching
        mSparkleTextureAvgVec4[0] = 0.6627451f;
        mSparkleTextureAvgVec4[1] = 0.25882354f;
        mSparkleTextureAvgVec4[2] = 0.3764706f;
        mSparkleTextureAvgVec4[3] = 0.0f;

        //store the Vec4 in shader
        setFloatVec4(mSparkleTextureAvgLocation, mSparkleTextureAvgVec4);

    }

    /**
     * Sets the first lip colour. Channel inputs are 0..255 and are divided by 255, while
     * maskScale, gamma and sparkle pass through as given. Because setValues2 writes the same
     * shared uniforms, whichever of the two runs last decides lipAvg, maskScale, oag, gamma and
     * sparkle.
     */
    @Override
    public void setValues(float lipAvgR, float lipAvgG, float lipAvgB, float lipAvgA, float tarR, float tarG, float tarB,
                          float sparkle, float maskScale, float gamma, float oag){

        //set sparkle tex average value
        setSparkleTextureAverage();


        //put the values in the local float arrays
        // lipAvg
        mLipAvgVec4[0] = (lipAvgR - 0f) / 255f;
        mLipAvgVec4[1] = (lipAvgG - 0f) / 255f;
        mLipAvgVec4[2] = (lipAvgB - 0f) / 255f;
        mLipAvgVec4[3] = (lipAvgA - 0f) / 255f;

        // lipTarRGB
        mLipTarRGBVec3[0] = tarR / 255f;
        mLipTarRGBVec3[1] = tarG / 255f;
        mLipTarRGBVec3[2] = tarB / 255f;

        //alpha
        this.mMaskScale = maskScale;

        //oag
        this.mOAG = oag / 255f;

        //gamma
        this.mGamma = gamma;

        //sparkle
        this.mSparkle = sparkle;

        //set hsv value in local array
        Color.RGBToHSV((int)tarR, (int)tarG, (int)tarB, mLipTarHSVVec3);
        // Color.RGBToHSV yields hue in 0..360 and saturation and value in 0..1, and only the hue
        // is rescaled, so pure blue (0,0,255) becomes (0.667, 1, 1). The int casts drop any
        // fraction of the channel inputs.
        mLipTarHSVVec3[0] = mLipTarHSVVec3[0]/360.0f; //0-1 range for OpenGL

        //lipAvg.a is our reference for "bright"



        //set shader values
        setFloatVec4(mLipAvgLocation, mLipAvgVec4);
        setFloatVec3(mLipTarRGBLocation, mLipTarRGBVec3);
        setFloatVec3(mLipTarHSVLocation, mLipTarHSVVec3);
        setFloat(mMaskScaleLocation, mMaskScale);
        setFloat(mOAGLocation, mOAG);
        setFloat(mGammaLocation, mGamma);
        setFloat(mSparkleLocation, mSparkle);



    }

    /**
     * Mirror of setValues for the second colour, which the shader blends through the second mask
     * on top of the first result. It writes lipTarRGB2 and lipTarHSV2 and leaves the first
     * colour's arrays untouched.
     */
    public void setValues2(float lipAvgR, float lipAvgG, float lipAvgB, float lipAvgA, float tarR, float tarG, float tarB,
                          float sparkle, float maskScale, float gamma, float oag){

        //set sparkle tex average value
        setSparkleTextureAverage();


        //put the values in the local float arrays
        // lipAvg
        mLipAvgVec4[0] = (lipAvgR - 0f) / 255f;
        mLipAvgVec4[1] = (lipAvgG - 0f) / 255f;
        mLipAvgVec4[2] = (lipAvgB - 0f) / 255f;
        mLipAvgVec4[3] = (lipAvgA - 0f) / 255f;

        // lipTarRGB
        mLipTarRGB2Vec3[0] = tarR / 255f;
        mLipTarRGB2Vec3[1] = tarG / 255f;
        mLipTarRGB2Vec3[2] = tarB / 255f;

        //alpha
        this.mMaskScale = maskScale;

        //oag
        this.mOAG = oag / 255f;

        //gamma
        this.mGamma = gamma;

        //sparkle
        this.mSparkle = sparkle;

        //set hsv value in local array
        Color.RGBToHSV((int)tarR, (int)tarG, (int)tarB, mLipTarHSV2Vec3);
        mLipTarHSV2Vec3[0] = mLipTarHSV2Vec3[0]/360.0f; //0-1 range for OpenGL

        //lipAvg.a is our reference for "bright"



        //set shader values
        setFloatVec4(mLipAvgLocation, mLipAvgVec4);
        setFloatVec3(mLipTarRGB2Location, mLipTarRGB2Vec3);
        setFloatVec3(mLipTarHSV2Location, mLipTarHSV2Vec3);
        setFloat(mMaskScaleLocation, mMaskScale);
        setFloat(mOAGLocation, mOAG);
        setFloat(mGammaLocation, mGamma);
        setFloat(mSparkleLocation, mSparkle);



    }

    /**
     * Every lookup needs mGLProgId, so all of them follow super.onInit().
     */
    @Override
    public void onInit() {
        super.onInit();
        mLipAvgLocation = GLES20.glGetUniformLocation(mGLProgId, "lipAvg");
        mLipTarRGBLocation = GLES20.glGetUniformLocation(mGLProgId, "lipTarRGB");
        mLipTarHSVLocation = GLES20.glGetUniformLocation(mGLProgId, "lipTarHSV");
        mLipTarRGB2Location = GLES20.glGetUniformLocation(mGLProgId, "lipTarRGB2");
        mLipTarHSV2Location = GLES20.glGetUniformLocation(mGLProgId, "lipTarHSV2");
        mMaskScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "maskScale");
        mOAGLocation = GLES20.glGetUniformLocation(mGLProgId, "oag");
        mGammaLocation = GLES20.glGetUniformLocation(mGLProgId, "gamma");
        mSparkleLocation = GLES20.glGetUniformLocation(mGLProgId, "sparkle");
        mSparkleTextureAvgLocation = GLES20.glGetUniformLocation(mGLProgId, "sparkleTexAvg");
    }

    /**
     * Resends all cached values and then rebuilds the sparkle texture coordinates with a rotation
     * of 0, so settings made before initialisation still reach the shader.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        //initial default values
        setSparkleTextureAverage();

        setFloatVec4(mLipAvgLocation, mLipAvgVec4);
        setFloatVec3(mLipTarRGBLocation, mLipTarRGBVec3);
        setFloatVec3(mLipTarHSVLocation, mLipTarHSVVec3);

        setFloatVec3(mLipTarRGB2Location, mLipTarRGB2Vec3);
        setFloatVec3(mLipTarHSV2Location, mLipTarHSV2Vec3);

        setFloat(mMaskScaleLocation, mMaskScale);
        setFloat(mOAGLocation, mOAG);
        setFloat(mGammaLocation, mGamma);
        setFloat(mSparkleLocation, mSparkle);

        setLipstickSparkleTextureVertices(0.0f);
    }

    /**
     * Builds full-image corner coordinates (0..1 on both axes) for the sparkle texture in a
     * direct, native-order buffer of 8 floats (32 bytes). The floats are written through a
     * FloatBuffer view that shares the bytes, so the stored ByteBuffer holds them from position 0
     * without a flip of its own.
     */
    public void setLipstickSparkleTextureVertices(float _rotation){

        float [] TEXTURE_COORD = {
                0f,0f, //lower left
                0f,1f, //upper left
                1f,0f, //lower right
                1f,1f //upper right
        };

        ByteBuffer byteBuffer_Texture4 = ByteBuffer.allocateDirect(TEXTURE_COORD.length * 4);
        byteBuffer_Texture4.order(ByteOrder.nativeOrder());
        FloatBuffer textureBuffer4 = byteBuffer_Texture4.asFloatBuffer();
        textureBuffer4.put(TEXTURE_COORD);
        textureBuffer4.flip();

        mTexture4CoordinatesBuffer = byteBuffer_Texture4;
    }

    /**
     * Replaces a null bitmap with the one-pixel black bitmap so the superclass always receives a
     * bitmap.
     */
    @Override
    public void setBitmap2(Bitmap bitmap) {
        if(bitmap == null){
            bitmap = blankBitmap;
        }

        super.setBitmap2(bitmap);
    }
}
