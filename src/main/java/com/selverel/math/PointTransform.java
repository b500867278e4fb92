package com.selverel.math;

import android.graphics.Matrix;

public class PointTransform {

	/** Maps the point through the matrix in place. */
	public static void transform(Matrix matrix, FacePoint point) {
		float[] xy = { point.x, point.y };
		matrix.mapPoints(xy);
		point.set(xy[0], xy[1]);
	}
}
