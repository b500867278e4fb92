package jp.co.cyberagent.android.gpuimage.util;

import jp.co.cyberagent.android.gpuimage.Rotation;

/** Texture coordinates of the full-screen quad for each rotation and flip (same vertex order as QuadVertices.CUBE). */
public class TextureRotationUtil {
	/** Texture coordinates without rotation: the image's top row lies at the quad's top. */
	public static final float[] TEXTURE_NO_ROTATION = {
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f,
	};
	private static final float[] ROTATED_90 = {
			1.0f, 1.0f,
			1.0f, 0.0f,
			0.0f, 1.0f,
			0.0f, 0.0f,
	};
	private static final float[] ROTATED_180 = {
			1.0f, 0.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			0.0f, 1.0f,
	};
	private static final float[] ROTATED_270 = {
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 0.0f,
			1.0f, 1.0f,
	};

	/** The 8 texture coordinates for the rotation, then mirrored in s (flipHorizontal) and t (flipVertical). */
	public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
		float[] base;
		switch (rotation) {
		case ROTATION_90: base = ROTATED_90; break;
		case ROTATION_180: base = ROTATED_180; break;
		case ROTATION_270: base = ROTATED_270; break;
		default: base = TEXTURE_NO_ROTATION; break;
		}
		float[] coords = base.clone();
		for (int i = 0; i < coords.length; i += 2) {
			if (flipHorizontal) coords[i] = 1.0f - coords[i];
			if (flipVertical) coords[i + 1] = 1.0f - coords[i + 1];
		}
		return coords;
	}
}
