/*
 * Runs each pixel through a contrast shader: the value given to the constructor is kept and, once
 * the program exists, written to its contrast uniform. Example: at contrast 2 a channel of 0.75
 * becomes 0.25 × 2 + 0.5 = 1.0, and 0.3 becomes 0.1; alpha passes through.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/** Scales each colour channel's distance from mid-grey by the contrast (1.0 leaves the image unchanged). */
public class GPUImageContrastFilter extends BaseImageFilter {
	public static final String CONTRAST_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"uniform lowp float contrast;\n" +
			"void main()\n" +
			"{\n" +
			"    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
			"    gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n" +
			"}";

	private int mContrastLocation;
	private float mContrast;

	public GPUImageContrastFilter(float contrast) {
		super(NO_FILTER_VERTEX_SHADER, CONTRAST_FRAGMENT_SHADER);
		mContrast = contrast;
	}

	@Override
	public void onInit() {
		super.onInit();
		// Looked up only after super.onInit has built the program.
		mContrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		setFloat(mContrastLocation, mContrast);
	}
}
