/*
 * Recolours masked pixels toward a target hue and saturation while keeping each pixel's own
 * brightness, then blends the result with the original image using a scaled mask. The GLSL source
 * goes to GPUImageDrawMakeupThreeInput. The shader reads the image from the first texture and the
 * mask from the second. When enableFilter is not 1 it outputs the first texture unchanged.
 */
package com.selverel.mfaam.effects;

public class GPUImageMascara extends GPUImageDrawMakeupThreeInput {
	static final String TAG = GPUImageMascara.class.getSimpleName();

	/**
	 * The pixel's HSV value (the largest of r, g and b) replaces the value channel of tarHSV, so
	 * the target colour follows the pixel's shading. tarHSV.b / skinAvg.a then scales that colour
	 * down but never up. glossBoost pushes the colour toward white as the pixel's mean brightness
	 * cag rises above oag: with gamma 2, cag 0.6 and oag 0.5, glossBoost is 0.8, and a channel of
	 * 0.2 becomes 1 - 0.8 * 0.8 = 0.36. The mask is multiplied by maskScale and clamped to [0, 1],
	 * and it sets how far each pixel moves toward that colour.
	 */
	private static final String FRAGMENT_SHADER = "" +
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "varying mediump vec2 textureCoordinate3;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n"+
            "uniform mediump sampler2D inputImageTexture3;\n" +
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
            "else{\n" +
            "\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n" +
            "}\n";
	public GPUImageMascara() {
		super(FRAGMENT_SHADER);
	}
}
