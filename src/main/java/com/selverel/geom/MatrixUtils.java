package com.selverel.geom;

import android.graphics.Matrix;

public class MatrixUtils {

	/**
	 * Scale of the axis whose scale entry sits at the given index of Matrix.getValues
	 * (Matrix.MSCALE_X or Matrix.MSCALE_Y): the length of that column, so rotation does not change
	 * it.
	 */
	public static float getScale(Matrix matrix, int index) {
		float[] v = new float[9];
		matrix.getValues(v);
		int column = index % 3;
		return (float) Math.hypot(v[column], v[3 + column]);
	}

	/** Maps the point through the matrix in place. */
	public static void transform(Matrix matrix, Point2f point) {
		float[] xy = { point.x, point.y };
		matrix.mapPoints(xy);
		point.x = xy[0];
		point.y = xy[1];
	}
}
