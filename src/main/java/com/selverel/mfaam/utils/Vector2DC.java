package com.selverel.mfaam.utils;

/**
 * Plain float point used by the lip contour builders.
 */
public class Vector2DC {
	public float x, y;

	public Vector2DC() {
	}

	public Vector2DC(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** Pairs x0, y0, x1, y1... become points; an odd last value is dropped. */
	public static Vector2DC[] toVector2Ds(float[] xy) {
		Vector2DC[] points = new Vector2DC[xy.length / 2];
		for (int i = 0; i < points.length; i++)
			points[i] = new Vector2DC(xy[2 * i], xy[2 * i + 1]);
		return points;
	}
}
