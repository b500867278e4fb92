package jp.co.cyberagent.android.gpuimage;

/** Rotation of a texture on its quad, in steps of 90 degrees clockwise. */
public enum Rotation {
	NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

	/** The rotation for an angle in degrees (0, 90, 180 or 270); any other angle is NORMAL. */
	public static Rotation fromInt(int degrees) {
		switch (degrees) {
		case 90: return ROTATION_90;
		case 180: return ROTATION_180;
		case 270: return ROTATION_270;
		default: return NORMAL;
		}
	}
}
