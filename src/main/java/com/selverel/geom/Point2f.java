package com.selverel.geom;

/**
 * Single-precision point; mutators change it in place.
 */
public class Point2f {
	public float x, y;

	public Point2f() {
	}

	public Point2f(Point2d p) {
		setFrom(p);
	}

	public Point2f setFrom(Point2f p) {
		x = p.x;
		y = p.y;
		return this;
	}

	public Point2f setFrom(Point2d p) {
		x = (float) p.x;
		y = (float) p.y;
		return this;
	}
}
