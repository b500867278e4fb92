package com.selverel.math;

import android.graphics.Matrix;

/**
 * A rectangle kept as its four corners (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left),
 * so that it stays exact through rotating transforms.
 */
public class FloatingRect {
	final float[] corners = new float[8];

	public FloatingRect(float left, float top, float right, float bottom) {
		corners[0] = left;  corners[1] = top;
		corners[2] = right; corners[3] = top;
		corners[4] = right; corners[5] = bottom;
		corners[6] = left;  corners[7] = bottom;
	}

	public void transform(Matrix matrix) {
		matrix.mapPoints(corners);
	}

	public double getX(int corner) {
		return corners[corner * 2];
	}

	public double getY(int corner) {
		return corners[corner * 2 + 1];
	}
}
