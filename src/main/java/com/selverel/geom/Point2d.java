package com.selverel.geom;

/**
 * Double-precision point; mutators change it in place.
 */
public class Point2d {
	public double x, y;

	public Point2d setFrom(Point2f p) {
		x = p.x;
		y = p.y;
		return this;
	}

	public Point2d add(Point2f p) {
		x += p.x;
		y += p.y;
		return this;
	}

	/** Limits x to left..right and y to top..bottom. */
	public void clampToBounds(double left, double top, double right, double bottom) {
		x = Math.max(left, Math.min(right, x));
		y = Math.max(top, Math.min(bottom, y));
	}

	public double distanceSquaredTo(Point2f p) {
		final double dx = p.x - x;
		final double dy = p.y - y;
		return dx * dx + dy * dy;
	}
}
