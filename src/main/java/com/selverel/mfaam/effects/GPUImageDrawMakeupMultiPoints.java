/*
 * Tints the pixels of an input image toward a target colour inside a masked region, drawing over
 * caller-supplied points as a triangle strip instead of a fixed full-screen quad. The fragment
 * shader keeps each pixel's own brightness, gives it the target hue and saturation, lightens it by
 * a gloss term, then blends it with the original by a scaled mask read from the second texture.
 * setValues turns 0..255 inputs into uniforms, and onInit looks up locations and allocates the
 * direct buffers. onInitialized and the vertex setters fill those buffers, and onDraw binds a
 * framebuffer, the attributes and the texture, then draws mNumCoords vertices. An int uniform
 * switched by enableFilter, disableFilter and switchFilterState makes the shader pass the image
 * through unchanged.
 */
package com.selverel.mfaam.effects;

import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.GPUImageThreeInputFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class GPUImageDrawMakeupMultiPoints extends GPUImageThreeInputFilter {
	/**
	 * Number of vertices passed to glDrawArrays, half of mNumCoordElements because each vertex
	 * holds an x and a y.
	 */
	protected int mNumCoords;
	protected int mNumCoordElements;

	/**
	 * Normalised skin colour; the shader reads only its alpha, as the divisor that limits the
	 * target brightness.
	 */
	private float[] mSkinAvgVec4 = new float[4];
	private int mSkinAvgLocation;
	private float[] mTarRGBVec3 = new float[3];
	private int mTarRGBLocation;
	/**
	 * Target colour as HSV with hue scaled to 0..1, the range hsv2rgb in the shader expects.
	 */
	private float[] mHSVVec3 = new float[3];
	private int mTarHSVLocation;
	private float mMaskScale;
	private int mMaskScaleLocation;
	private float mOAG;
	private int mOAGLocation;
	private float mGamma;
	private int mGammaLocation;
	private float mSparkle;
	private int mSparkleLocation;


	/**
	 * Copies of the coordinates kept on the Java side so onInitialized can refill the buffers.
	 */
	private float[] mVertexBufferArray;
	private float[] mTextureBufferArray;
	private float[] mTexture3BufferArray;


	/**
	 * Starts at 0, the Java default, so the shader passes pixels through until enableFilter or
	 * switchFilterState sets it to 1.
	 */
	private int mEnableFilter;
	private int mEnableFilterLocation;


	private FloatBuffer mVertexBuffer;
	private FloatBuffer mTextureBuffer;

	/**
	 * Colour arguments are 0..255 and are stored divided by 255, so tarR=255, tarG=0, tarB=0 gives
	 * tarRGB (1,0,0); maskScale, gamma and sparkle are stored unscaled.
	 */
	public void setValues(float skinR, float skinG, float skinB, float skinA, float tarR, float tarG, float tarB, float sparkle, float maskScale, float gamma, float oag){
		mSkinAvgVec4[0] = skinR / 255.0f;
		mSkinAvgVec4[1] = skinG / 255.0f;
		mSkinAvgVec4[2] = skinB / 255.0f;
		mSkinAvgVec4[3] = skinA / 255.0f;
		mTarRGBVec3[0] = tarR / 255.0f;
		mTarRGBVec3[1] = tarG / 255.0f;
		mTarRGBVec3[2] = tarB / 255.0f;
		mMaskScale = maskScale;
		mOAG = oag/ 255.0f;
		mGamma = gamma;
		mSparkle = sparkle;

		// RGBToHSV takes ints, so fractional channel values are truncated; it returns hue in
		// degrees with saturation and value in 0..1.
		Color.RGBToHSV((int)tarR, (int)tarG, (int)tarB, mHSVVec3);
		//hue from degrees to the 0..1 range
		mHSVVec3[0] = mHSVVec3[0] / 360.0f;

		setFloatVec4(mSkinAvgLocation, mSkinAvgVec4);
		setFloatVec3(mTarRGBLocation, mTarRGBVec3);
		setFloatVec3(mTarHSVLocation, mHSVVec3);
		setFloat(mMaskScaleLocation, mMaskScale);
		setFloat(mOAGLocation, mOAG);
		setFloat(mGammaLocation, mGamma);
		setFloat(mSparkleLocation, mSparkle);
	}


	static final String TAG = GPUImageDrawMakeupMultiPoints.class.getSimpleName();


	/**
	 * Worked pixel (0.6,0.4,0.3) with tarHSV (0,1,1) and skinAvg.a 1 gives skinValue 0.6 and
	 * colour (0.6,0,0); cag is about 0.433, so with gamma 1 and oag 0.5 glossBoost clamps to 1 and
	 * leaves it unchanged, and a mask of 0.5 with maskScale 2 clamps to 1 and fully replaces the
	 * pixel.
	 */
	private static final String FRAGMENT_SHADER = ""+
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
		    "mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"+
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

			"mediump vec4 tmp = vec4(myintermImg, 1.0);\n"+
			"gl_FragColor = mix(textureColor, tmp, mask);\n" +
			"}\n"+
			"else{\n" +
				"	gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"+
			"}\n"+
			"}\n";

	/**
	 * Through the string constructor this gets 8-element arrays, which means 4 vertices, enough
	 * for one quad drawn as two triangles.
	 */
	public GPUImageDrawMakeupMultiPoints() {
		this(FRAGMENT_SHADER);
		// assign defaults
		mNumCoords = 4;
		mNumCoordElements = 8;
	}

	/**
	 * An even count is expected, since integer division drops an odd last element from the vertex
	 * count; 12 elements give 6 vertices.
	 */
	public GPUImageDrawMakeupMultiPoints(int _numCoordElements){
		this(FRAGMENT_SHADER, _numCoordElements);
		mNumCoords = _numCoordElements / 2;
		mNumCoordElements = _numCoordElements;
	}


	public GPUImageDrawMakeupMultiPoints(String _fragmentShader){
		super(_fragmentShader);
		// assign defaults
		mNumCoords = 4;
		mNumCoordElements = 8;

		// allocate arrays
		mVertexBufferArray = new float[mNumCoordElements];
		mTextureBufferArray = new float[mNumCoordElements];
		mTexture3BufferArray = new float[mNumCoordElements];
	}

	/**
	 * mNumCoordElements must be set here, before onInit, because onInit sizes the direct buffers
	 * from it.
	 */
	public GPUImageDrawMakeupMultiPoints(String _fragmentShader, int _numCoordElements){
		super(_fragmentShader);
		mNumCoords = _numCoordElements / 2;
		mNumCoordElements = _numCoordElements;

		// allocate arrays
		mVertexBufferArray = new float[mNumCoordElements];
		mTextureBufferArray = new float[mNumCoordElements];
		mTexture3BufferArray = new float[mNumCoordElements];
	}


	@Override
	public void onInit() {
		super.onInit();

		 mSkinAvgLocation = GLES20.glGetUniformLocation(mGLProgId, "skinAvg");
		 mTarRGBLocation = GLES20.glGetUniformLocation(mGLProgId, "tarRGB");
		 mTarHSVLocation = GLES20.glGetUniformLocation(mGLProgId, "tarHSV");
		 mMaskScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "maskScale");
		 mOAGLocation = GLES20.glGetUniformLocation(mGLProgId, "oag");
		 mGammaLocation = GLES20.glGetUniformLocation(mGLProgId, "gamma");
		 mSparkleLocation = GLES20.glGetUniformLocation(mGLProgId, "sparkle");
		 mEnableFilterLocation = GLES20.glGetUniformLocation(mGLProgId, "enableFilter");

		// The base class values are replaced by the locations of these names in this program.
		mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");

		mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
		mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");

		// Four bytes per float, in native order as OpenGL reads client memory directly.
		mTextureBuffer = ByteBuffer.allocateDirect(mNumCoordElements*4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mVertexBuffer = ByteBuffer.allocateDirect(mNumCoordElements*4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
	}

	/**
	 * Values set before the GL program existed are applied here, because the buffers are refilled
	 * from the arrays and every uniform is sent again.
	 */
	@Override
	public void onInitialized() {
		super.onInitialized();
		mTextureBuffer.clear();
		mTextureBuffer.put(mTextureBufferArray);
		// flip sets the limit to the floats written and the position back to 0, which is where
		// OpenGL starts reading.
		mTextureBuffer.flip();
		mVertexBuffer.clear();
		mVertexBuffer.put(mVertexBufferArray);
		mVertexBuffer.flip();

		ByteBuffer bb2 = ByteBuffer.allocateDirect(mNumCoordElements*4).order(ByteOrder.nativeOrder());
		FloatBuffer tex2buffer;
		tex2buffer = bb2.asFloatBuffer();
		tex2buffer.put(mTexture3BufferArray);
		tex2buffer.flip();
		// The float view writes through to bb2 without moving bb2's own position, so the whole
		// byte buffer is exposed.
		mTexture3CoordinatesBuffer = bb2;

		setFloatVec4(mSkinAvgLocation, mSkinAvgVec4);
		setFloatVec3(mTarRGBLocation, mTarRGBVec3);
		setFloatVec3(mTarHSVLocation, mHSVVec3);
		setFloat(mMaskScaleLocation, mMaskScale);
		setFloat(mOAGLocation, mOAG);
		setFloat(mGammaLocation, mGamma);
		setFloat(mSparkleLocation, mSparkle);

		setInteger(mEnableFilterLocation, mEnableFilter);
	}

	/**
	 * With isTarget the output goes to the default framebuffer at display size; otherwise it goes
	 * to an intermediate framebuffer, which is created on first use and recreated when the
	 * requested size differs from the one it has.
	 */
	@Override
	public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
					   final FloatBuffer textureBuffer, boolean isTarget) {

		GLES20.glUseProgram(mGLProgId);
		runPendingOnDrawTasks();
		if (!isInitialized()) {
			return;
		}

		if (isTarget){
			//render to the default frame buffer
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
		}
		else{
			if (!mFBOHandler.hasFramebuffer()){
				mFBOHandler.createFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
			}
			else if (mFBOHandler.hasFramebuffer() && !mFBOHandler.hasSize(mInterFramebufferWidth, mInterFramebufferHeight)){
				mFBOHandler.unbindFramebuffer();
				mFBOHandler.createFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
			}
			mFBOHandler.bindFramebuffer();
			GLES20.glViewport(0, 0, mInterFramebufferWidth, mInterFramebufferHeight);
		}

		// Position is reset because glVertexAttribPointer reads from the buffer's current
		// position.
		mVertexBuffer.position(0);
		GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
		GLES20.glEnableVertexAttribArray(mGLAttribPosition);
		mTextureBuffer.position(0);
		GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
				mTextureBuffer);
		GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

		// bind input texture to shader
		if (textureId == -1) {
			/* no input texture given: use the texture of the frame buffer handler, if any */
			int previousFBOTextureHandle = mFBOHandler.getInputTexture(0);
			if (previousFBOTextureHandle != -1){
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousFBOTextureHandle);
				GLES20.glUniform1i(mGLUniformTexture, 0);
			}
		}
		else{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLES20.glUniform1i(mGLUniformTexture, 0);
		}
		onDrawArraysPre();
		// A triangle strip of n vertices forms n-2 triangles, so 4 points cover a quad and each
		// extra point adds a triangle.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mNumCoords);
		onDrawArrayPost();
		GLES20.glDisableVertexAttribArray(mGLAttribPosition);
		GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		// The handler passes its output on, unbinds, and clears its inputs after every draw, so
		// each frame needs fresh input textures.
		mFBOHandler.passOutputToTargets();

		mFBOHandler.unbindFramebuffer();

		mFBOHandler.clearInputTextures();
	}



	/**
	 * Points are in clip space, -1..1; null becomes all zeros. The array must hold exactly
	 * mNumCoordElements floats, since fewer make arraycopy throw and more overflow the direct
	 * buffers. The work is queued with runOnDraw, so the buffers change on the GL thread before
	 * the next draw.
	 */
	public void setVertexArray(float[] mPointsVertex) {
		if (mPointsVertex == null) {
			mPointsVertex = new float[mNumCoordElements];
		}
		final float[] vArray = mPointsVertex;
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				float[] textureCoord = vArray.clone();

				// convert the range of points vertices to texture vertices
				for (int i = 0; i < textureCoord.length; i += 2) {
					textureCoord[i] = (textureCoord[i] + 1.0F) / 2.0F;  //-.2,1 -> .4,1
					textureCoord[i + 1] = (-textureCoord[i + 1] + 1.0F) / 2.0F;  //-1,.2 -> 1,.4
				}
				System.arraycopy(vArray, 0, mVertexBufferArray, 0, mNumCoordElements);
				System.arraycopy(textureCoord, 0, mTextureBufferArray, 0, mNumCoordElements);

				mTextureBuffer.clear();
				mTextureBuffer.put(textureCoord);
				mTextureBuffer.flip();
				mVertexBuffer.clear();
				mVertexBuffer.put(vArray);
				mVertexBuffer.flip();
			}
		});
	}

	/**
	 * Copies at most mNumCoordElements values from the rotation table, and any entries beyond its
	 * length keep their previous values.
	 */
	public void setTexture2Vertices(Rotation image, boolean flipHorizontal, boolean flipVertical){
		float[] texture3Buffer = TextureRotationUtil.getRotation(image, flipHorizontal, flipVertical);
		System.arraycopy(texture3Buffer, 0, mTexture3BufferArray, 0, Math.min(texture3Buffer.length, mNumCoordElements));
		ByteBuffer bb2 = ByteBuffer.allocateDirect(mNumCoordElements * 4).order(ByteOrder.nativeOrder());
		FloatBuffer tex2buffer;
		tex2buffer = bb2.asFloatBuffer();
		tex2buffer.put(mTexture3BufferArray);
		tex2buffer.flip();
		mTexture3CoordinatesBuffer = bb2;
	}

	/**
	 * Applies at once rather than through runOnDraw, using the same mapping as setVertexArray, for
	 * example (-1,1) to (0,0) and (1,-1) to (1,1). The log line needs at least 8 elements, and the
	 * array must hold exactly mNumCoordElements or the put or the arraycopy throws.
	 */
	public void setTexture2Vertices(float[] pointsVertices){
		final float[] vArray = pointsVertices;

		float[] textureCoord = vArray.clone();

		// convert the range of points vertices to texture vertices
		for (int i = 0; i < textureCoord.length; i += 2) {
			textureCoord[i] = (textureCoord[i] + 1.0F) / 2.0F;
			textureCoord[i + 1] = (-textureCoord[i + 1] + 1.0F) / 2.0F;
		}

		Log.d("CCC", String.format("setVertexArray %.4f %.4f %.4f %.4f %.4f %.4f %.4f %.4f ",
				textureCoord[0], textureCoord[1], textureCoord[2], textureCoord[3],
				textureCoord[4], textureCoord[5], textureCoord[6], textureCoord[7]
		));

		ByteBuffer bb2 = ByteBuffer.allocateDirect(mNumCoordElements*4).order(ByteOrder.nativeOrder());
		FloatBuffer tex2buffer;
		tex2buffer = bb2.asFloatBuffer();
		tex2buffer.put(textureCoord);
		tex2buffer.flip();

		System.arraycopy(textureCoord, 0, mTexture3BufferArray, 0, mNumCoordElements);

		mTexture3CoordinatesBuffer = bb2;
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
	 * Any value other than 1 becomes 1, so the state always ends as 0 or 1.
	 */
	public void switchFilterState(){
		if (mEnableFilter == 1){
			mEnableFilter = 0;
		}
		else{
			mEnableFilter = 1;
		}

		Log.d(TAG, "set filter to: " + mEnableFilter);
		setInteger(mEnableFilterLocation, mEnableFilter);
	}
}
