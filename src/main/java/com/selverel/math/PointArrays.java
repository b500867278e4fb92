package com.selverel.math;

public class PointArrays {

	/** Fills every slot with a new point at the origin. */
	public static void initPoints(FacePoint[] points) {
		for (int i = 0; i < points.length; i++)
			points[i] = new FacePoint();
	}

	public static void fill(FacePoint... points) {
		initPoints(points);
	}

	/** True when every point is at the origin. */
	public static boolean isEmpty(FacePoint[] points) {
		for (FacePoint p : points)
			if (p.x != 0 || p.y != 0)
				return false;
		return true;
	}

	public static void scaleAll(FacePoint[] points, float scale) {
		for (FacePoint p : points)
			p.scale(scale);
	}
}
