package com.selverel.math;

import java.io.Serializable;

/**
 * Two-component float point. Mutators change this instance in place and return it.
 */
public class FacePoint implements Serializable {

	private static final long serialVersionUID = 1L;
	public float x, y;

	public FacePoint() {
	}

	public FacePoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public FacePoint(FacePoint p) {
		this(p.x, p.y);
	}

	public FacePoint(float[] xy) {
		this(xy[0], xy[1]);
	}

	public FacePoint set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public FacePoint set(FacePoint p) {
		return set(p.x, p.y);
	}

	/** Sets this to a minus b, the vector from b to a. */
	public FacePoint set(FacePoint a, FacePoint b) {
		return setDifference(a, b);
	}

	public FacePoint copyFrom(FacePoint p) {
		return set(p.x, p.y);
	}

	public FacePoint copy() {
		return new FacePoint(this);
	}

	public void setZero() {
		x = y = 0;
	}

	public FacePoint add(FacePoint p) {
		return set(x + p.x, y + p.y);
	}

	public FacePoint subtract(FacePoint p) {
		return set(x - p.x, y - p.y);
	}

	/** Sets this to a minus b. */
	public FacePoint setDifference(FacePoint a, FacePoint b) {
		return set(a.x - b.x, a.y - b.y);
	}

	public FacePoint divide(float divisor) {
		return set(x / divisor, y / divisor);
	}

	public FacePoint scale(float s) {
		return set(x * s, y * s);
	}

	public FacePoint translate(float dx, float dy) {
		return set(x + dx, y + dy);
	}

	public float lengthSquared() {
		return x * x + y * y;
	}

	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}

	public float distanceSquared(FacePoint p) {
		final float dx = p.x - x;
		final float dy = p.y - y;
		return dx * dx + dy * dy;
	}

	public float distanceTo(FacePoint p) {
		return (float) Math.sqrt(distanceSquared(p));
	}

	public float dot(FacePoint p) {
		return x * p.x + y * p.y;
	}

	/** A zero-length point divides by zero and leaves both components NaN. */
	public FacePoint normalize() {
		return divide(length());
	}

	/** Reads the first two numbers of a string such as "{12.5, 30}". */
	public void parse(String s) {
		String[] nums = s.replaceAll("[^0-9.eE+-]+", " ").trim().split(" +");
		if (nums.length < 2)
			throw new IllegalArgumentException("couldn't convert string to FacePoint '" + s + "'");
		set(Float.parseFloat(nums[0]), Float.parseFloat(nums[1]));
	}

	/** Pairs x0, y0, x1, y1... become points; an odd last value is dropped. */
	public static FacePoint[] fromFloats(float[] xy) {
		FacePoint[] points = new FacePoint[xy.length / 2];
		for (int i = 0; i < points.length; i++)
			points[i] = new FacePoint(xy[2 * i], xy[2 * i + 1]);
		return points;
	}

	public static FacePoint[] fromArray(int[] xy) {
		return fromCoordinates(xy);
	}

	public static FacePoint[] fromCoordinates(int[] xy) {
		FacePoint[] points = new FacePoint[xy.length / 2];
		for (int i = 0; i < points.length; i++)
			points[i] = new FacePoint(xy[2 * i], xy[2 * i + 1]);
		return points;
	}

	public static float[] toFloats(FacePoint[] points) {
		float[] xy = new float[points.length * 2];
		for (int i = 0; i < points.length; i++) {
			xy[2 * i] = points[i].x;
			xy[2 * i + 1] = points[i].y;
		}
		return xy;
	}
}
