package com.selverel.math;

public class MathUtils {

	/** Limits value to the range between the two bounds, which may come in either order. */
	public static int clamp(int value, int bound1, int bound2) {
		return Math.max(Math.min(bound1, bound2), Math.min(Math.max(bound1, bound2), value));
	}

	/** Limits value to the range between the two bounds, which may come in either order. */
	public static float clamp(float value, float bound1, float bound2) {
		return Math.max(Math.min(bound1, bound2), Math.min(Math.max(bound1, bound2), value));
	}

	/** Limits value to the range between the two bounds, which may come in either order. */
	public static double clamp(double value, double bound1, double bound2) {
		return Math.max(Math.min(bound1, bound2), Math.min(Math.max(bound1, bound2), value));
	}

	public static boolean approxEquals(double a, double b, double tolerance) {
		return Math.abs(a - b) <= tolerance;
	}

	public static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	public static boolean isFinite(double x, double y) {
		return isFinite(x) && isFinite(y);
	}

	/** True for a finite, non-zero width and height. */
	public static boolean isValidAspect(double width, double height) {
		return isFinite(width, height) && width != 0 && height != 0;
	}

	/**
	 * Throws IndexOutOfBoundsException unless value lies between the two bounds (inclusive, either
	 * order).
	 */
	public static void checkRange(int value, int bound1, int bound2) {
		if (value != clamp(value, bound1, bound2))
			throw new IndexOutOfBoundsException(value + " is outside " + bound1 + ".." + bound2);
	}

	/** Copies length values from start. */
	public static int[] slice(int[] values, int start, int length) {
		int[] out = new int[length];
		System.arraycopy(values, start, out, 0, length);
		return out;
	}
}
