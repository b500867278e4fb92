/*
 * Recolors a masked region of a frame on the GPU: the fragment shader takes each pixel's
 * brightness, gives it the target color's hue and saturation, lifts highlights with a gloss term,
 * and blends the result over the original through a mask from the second input. setValues turns
 * 0–255 color inputs into uniforms, onInit looks up their locations, and onInitialized re-uploads
 * the cached values and coordinate buffers once the program exists. onDraw renders a quad, whose
 * positions and texture coordinates come from setVertexArray, into the screen or an intermediate
 * framebuffer and then forwards the output. An integer uniform switches the effect off so the
 * input passes through unchanged.
 */
package com.selverel.mfaam.effects;

import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.GPUImageThreeInputFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class GPUImageDrawMakeupThreeInput extends GPUImageThreeInputFilter {

	static final String TAG = GPUImageDrawMakeupThreeInput.class.getSimpleName();
	/**
	 * For pixel color c and mask m, the filtered output is mix(c, vec4(1 - (1 - rgb) * g, 1),
	 * clamp(m * maskScale, 0, 1)), where rgb is hsv2rgb(tarHue, tarSat, max(c.rgb)) scaled by
	 * min(tarV / skinAvg.a, 1) and g = clamp(1 - gamma * (mean(c.rgb) - oag), 0, 1). Pixels
	 * brighter on average than oag get g below 1, which pushes the recolored value toward white;
	 * mix works per channel, so the mask's alpha also blends the alpha.
	 */
	private static final String FRAGMENT_SHADER =
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
			"uniform mediump sampler2D inputImageTexture;\n" +
			"uniform mediump sampler2D inputImageTexture2;\n" +
            "uniform int enableFilter;\n" +
			"uniform mediump vec4 skinAvg;\n" +
			"uniform mediump vec3 tarRGB;\n" +
			"uniform mediump float maskScale;\n" +
			"uniform mediump vec3 tarHSV;\n" +
			"uniform mediump float oag;\n" +
			"uniform mediump float gamma;\n" +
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
			"mask = mask * maskScale; \n" +
			"mask = clamp(mask, 0.0, 1.0);\n" +
			"mediump float cag = (textureColor.r + textureColor.g + textureColor.b)/3.0;\n" +
			"mediump float glossBoost = 1.0 - gamma * (cag - oag);\n" +
			" glossBoost = max(0.0, min(glossBoost, 1.0));\n" +
			"myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
			"mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +
			"gl_FragColor = mix(textureColor, tmp, mask);\n" +
            "}\n" +
            "else{\n"+
				"\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"+
            "}\n" +
			"}\n";

	protected float mSkinAvgVec4[] = new float[4];
	protected float mTarRGBVec3[] = new float[3];
	protected FloatBuffer mVertexBuffer;
	protected FloatBuffer mTextureBuffer;
	protected float mSparkle;
	protected float mMaskScale;
	protected float mOAG;
	protected float mGamma;
	protected float mHSVVec3[] = new float[3];
	
	/**
	 * These are 0 until onInit looks them up; onInitialized resends the cached values once the
	 * real locations exist.
	 */
	protected int mSkinAvgLocation, mTarRGBLocation, mMaskScaleLocation, mTarHSVLocation, mOAGLocation, mGammaLocation, mSparkleLocation, mEnableFilterLocation;
	/**
	 * Cached copies of the last quad positions and coordinates, four x,y pairs each, kept so
	 * onInitialized can refill the GL buffers.
	 */
	protected float[] mVertexBufferArray = new float[8];
	protected float[] mTextureBufferArray = new float[8];
	protected float[] mTexture3BufferArray = new float[8];
    protected int mEnableFilter;

	/**
	 * Color arguments are on a 0–255 scale and are divided by 255 to match shader colors in 0–1;
	 * maskScale and gamma pass through unscaled, and skinValue becomes skinAvg.a, the divisor in
	 * the shader's brightness cap.
	 */
	public void setValues(
			float skinR, float skinG, float skinB, float skinValue,
			float tR, float tG, float tB,
			float sparkle,
			float maskScale,
			float gamma,
			float dag)
	{
		mSkinAvgVec4[0] = skinR / 255.0f;
		mSkinAvgVec4[1] = skinG / 255.0f;
		mSkinAvgVec4[2] = skinB / 255.0f;
		mSkinAvgVec4[3] = skinValue / 255.0f;

		mTarRGBVec3[0] = tR / 255.0f;
		mTarRGBVec3[1] = tG / 255.0f;
		mTarRGBVec3[2] = tB / 255.0f;

		mMaskScale = maskScale;
		mOAG = dag / 255.0f;
		mGamma = gamma;
		mSparkle = sparkle;

		// RGBToHSV yields hue in degrees 0–360 and saturation and value in 0–1; hue is rescaled to
		// 0–1 for hsv2rgb. Example: tR=0, tG=255, tB=0 gives (120, 1, 1), stored as (0.333, 1, 1).
		// The int casts truncate fractional inputs.
		Color.RGBToHSV((int) tR, (int) tG, (int) tB, mHSVVec3);
		mHSVVec3[0] = mHSVVec3[0] / 360.0f;
	
		// The setters queue the upload; onDraw runs that queue right after glUseProgram, so the
		// values reach this program on the next draw.
		setFloatVec4(mSkinAvgLocation, mSkinAvgVec4);
		setFloatVec3(mTarRGBLocation, mTarRGBVec3);
		setFloatVec3(mTarHSVLocation, mHSVVec3);
		setFloat(mMaskScaleLocation, mMaskScale);
		setFloat(mOAGLocation, mOAG);
		setFloat(mGammaLocation, mGamma);
		setFloat(mSparkleLocation, mSparkle);
	}
	
	public GPUImageDrawMakeupThreeInput() {
		this(FRAGMENT_SHADER);
	}
	
	public GPUImageDrawMakeupThreeInput(String vertexShader, String fragmentShader) {
		super(vertexShader, fragmentShader);
	}

	public GPUImageDrawMakeupThreeInput(String fragmentShader) {
		super(fragmentShader);
	}

	@Override
	public void onInit() {
		// super.onInit builds the program, so mGLProgId is valid for the lookups that follow.
		super.onInit();
		mSkinAvgLocation = GLES20.glGetUniformLocation(mGLProgId, "skinAvg");
		mTarRGBLocation = GLES20.glGetUniformLocation(mGLProgId, "tarRGB");
		mTarHSVLocation = GLES20.glGetUniformLocation(mGLProgId, "tarHSV");
		mMaskScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "maskScale");
		mOAGLocation = GLES20.glGetUniformLocation(mGLProgId, "oag");
		mGammaLocation = GLES20.glGetUniformLocation(mGLProgId, "gamma");
		mSparkleLocation = GLES20.glGetUniformLocation(mGLProgId, "sparkle");
        mEnableFilterLocation = GLES20.glGetUniformLocation(mGLProgId, "enableFilter");
		mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
		mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
		mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
		
		// Each buffer holds 8 floats of 4 bytes: four x,y pairs for a triangle-strip quad, so a
		// longer array cannot be put into it.
		mTextureBuffer = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mVertexBuffer = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	}

    @Override
    public void onInitialized(){
        // Refilling from the cached arrays keeps a quad that was set before initialization; clear
        // then flip leaves position 0 and limit 8, ready for GL to read.
        super.onInitialized();
		((Buffer) mTextureBuffer).clear();
		mTextureBuffer.put(mTextureBufferArray);
		((Buffer) mTextureBuffer).flip();
		
		((Buffer) mVertexBuffer).clear();
		mVertexBuffer.put(mVertexBufferArray);
		((Buffer) mVertexBuffer).flip();
		
		// The third input's coordinates are rebuilt as a fresh direct buffer from the cached array
		// and handed to the base class, which draws with it.
		ByteBuffer dmyCoord = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder());
		FloatBuffer dmycoord = dmyCoord.asFloatBuffer();
		dmycoord.put(mTexture3BufferArray);
		((Buffer) dmycoord).flip();
		mTexture3CoordinatesBuffer = dmyCoord;
		
		// Uniforms set while the locations were still unknown are resent now, including the enable
		// flag.
		setFloatVec4(mSkinAvgLocation, mSkinAvgVec4);
		setFloatVec3(mTarRGBLocation, mTarRGBVec3);
		setFloatVec3(mTarHSVLocation, mHSVVec3);
		setFloat(mMaskScaleLocation, mMaskScale);
		setFloat(mOAGLocation, mOAG);
		setFloat(mGammaLocation, mGamma);
		setFloat(mSparkleLocation, mSparkle);
        setInteger(mEnableFilterLocation, mEnableFilter);
    }
	
	@Override
	public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean onScreen) {
		// The program is bound before the queued tasks run so their glUniform calls target this
		// program.
		GLES20.glUseProgram(mGLProgId);
		runPendingOnDrawTasks();
		if (!isInitialized()) {
			return;
		}
		if (onScreen) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
		}
		else {
			// The intermediate framebuffer is created lazily and recreated when the requested size
			// changes, for example from 640x480 to 1280x720.
			if (!mFBOHandler.hasFramebuffer()) {
				mFBOHandler.createFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
			}
			else if (mFBOHandler.hasFramebuffer() && !mFBOHandler.hasSize(mInterFramebufferWidth, mInterFramebufferHeight)) {
				mFBOHandler.unbindFramebuffer();
				mFBOHandler.createFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
			}
			mFBOHandler.bindFramebuffer();
			GLES20.glViewport(0, 0, mInterFramebufferWidth, mInterFramebufferHeight);
		}

		((Buffer) mVertexBuffer).position(0);
		// Positions and texture coordinates come from this class's own buffers, so the quad drawn
		// is whatever setVertexArray last supplied.
		GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
		GLES20.glEnableVertexAttribArray(mGLAttribPosition);
		
		((Buffer) mTextureBuffer).position(0);
		
		GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);
		GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
		
		// -1 means no texture was given: fall back to the framebuffer's texture
		if (textureId == -1) {
			int srcTextYId = mFBOHandler.getInputTexture(0);
			if (srcTextYId != -1) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTextYId);
				GLES20.glUniform1i(mGLUniformTexture, 0);
			}
		}
		else {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLES20.glUniform1i(mGLUniformTexture, 0);
		}
		// The three-input base binds the extra input textures to their units here, before the
		// draw.
		onDrawArraysPre();
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		onDrawArrayPost();
		GLES20.glDisableVertexAttribArray(mGLAttribPosition);
		GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		// After drawing, the output goes to downstream targets and the input textures are cleared,
		// so each draw needs its inputs supplied again.
		mFBOHandler.passOutputToTargets();
		mFBOHandler.unbindFramebuffer();
		mFBOHandler.clearInputTextures();
	}

	/**
	 * Takes four clip-space x,y pairs and derives texture coordinates u=(x+1)/2, v=(1-y)/2,
	 * flipping y; (-1,1) maps to (0,0) and (1,-1) to (1,1). The work runs at the next draw on the
	 * GL thread, and the array must hold exactly 8 floats, since the copies read 8 and the buffers
	 * hold 8.
	 */
	public void setVertexArray(final float [] vertex){
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				float[] tp = vertex.clone();
				for (int i = 0; i < vertex.length; i += 2) {
					tp[i] = ( vertex[i] + 1) / 2f;
					tp[i + 1] = (-vertex[i + 1] + 1) / 2f;
				}
				System.arraycopy(vertex, 0, mVertexBufferArray, 0, 8);
				System.arraycopy(tp, 0, mTextureBufferArray, 0, 8);
				((Buffer) mTextureBuffer).clear();
		        mTextureBuffer.put(tp);
		        ((Buffer) mTextureBuffer).flip();
		        
		        ((Buffer) mVertexBuffer).clear();
				mVertexBuffer.put(vertex);
				((Buffer) mVertexBuffer).flip();
			}
		});
	}
	
	/**
	 * TextureRotationUtil supplies the third input's coordinates for the given rotation and flags;
	 * unlike setVertexArray, the buffer is replaced at once rather than at the next draw, and the
	 * cached copy lets onInitialized rebuild it.
	 */
	public void setTexture2Vertices(Rotation facePoints, boolean mirror, final boolean update_landmark) {
		final float[] vertex = TextureRotationUtil.getRotation(facePoints, mirror, update_landmark);
		System.arraycopy(vertex, 0, mTexture3BufferArray, 0, 8);
		ByteBuffer dmyCoord = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder());
		FloatBuffer dmycoord = dmyCoord.asFloatBuffer();
		dmycoord.put(vertex);
		((Buffer) dmycoord).flip();
		mTexture3CoordinatesBuffer = dmyCoord;
	}
	
	/**
	 * Applies the same clip-to-texture mapping as setVertexArray, immediately, to the third
	 * input's coordinates; the log and the copy need at least 8 floats.
	 */
	public void setTexture2Vertices(final float[] vertex) {
		float[] tp = vertex.clone();
		for (int i = 0; i < tp.length; i += 2) {
			tp[i] = ( tp[i] + 1) / 2f;
			tp[i + 1] = (-tp[i + 1] + 1) / 2f;
		}
		Log.d("CCC", String.format("setVertexArray %.4f %.4f %.4f %.4f %.4f %.4f %.4f %.4f ", tp[0], tp[1], tp[2], tp[3], tp[4], tp[5], tp[6], tp[7]));

        ByteBuffer dmyCoord = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder());
		FloatBuffer dmycoord = dmyCoord.asFloatBuffer();
		dmycoord.put(tp);
		((Buffer) dmycoord).flip();
		System.arraycopy(tp, 0, mTexture3BufferArray, 0, 8);
		mTexture3CoordinatesBuffer = dmyCoord;
	}

    public void enableFilter(){
        mEnableFilter = 1;
        setInteger(mEnableFilterLocation, mEnableFilter);
    }

    public void disableFilter(){
        mEnableFilter = 0;
        setInteger(mEnableFilterLocation, mEnableFilter);
    }

    /**
     * Any value other than 1 becomes 1, so from the default 0 the first toggle enables the filter.
     */
    public void switchFilterState(){
        if(mEnableFilter == 1)
        {
            mEnableFilter = 0;
        }
        else
        {
            mEnableFilter = 1;
        }
        Log.d(TAG, "set filter to: " + mEnableFilter);
        setInteger(mEnableFilterLocation, mEnableFilter);
    }

}
