/*
 * A mutable 2D vector of doubles with public x and y, usable directly or through the Numeric
 * arithmetic interfaces. Most operations change this vector in place and return it for chaining,
 * so a caller needing the old value must take a copy first. Static helpers convert between vector
 * arrays and flat interleaved x,y arrays, copy ranges into existing vectors and scale whole
 * arrays, and parse reads values back from text such as toString's output.
 */
package com.selverel.math;

import android.graphics.Point;
import android.view.MotionEvent;

import com.selverel.libs.numeric.arith.Arithmetic;
import com.selverel.libs.numeric.arith.Numeric;
import com.selverel.libs.numeric.arith.Scalable;

import java.io.Serializable;

public class Vector2D implements Numeric, Serializable{
	
	
	private static final long serialVersionUID = 1L;
	public double x,y;
	
	public static double[] toFlatArray(Vector2D[] points) {
		// An empty array gives end -1, a result length of 0 and an empty result.
		return toFlatArrayRange(points, 0, points.length-1);
	}
	
	/**
	 * end is inclusive. For example, start 1 and end 2 give [p1.x, p1.y, p2.x, p2.y].
	 */
	public static double[] toFlatArrayRange(Vector2D[] points, int start, int end) {
		double[] retval = new double[(end-start+1) * 2];
		for (int i=start; i<=end; i++) {
			retval[(i-start)*2] = points[i].x;
			retval[(i-start)*2 + 1] = points[i].y;
		}
		return retval;
	}
	/**
	 * Expects an even length. An odd length throws ArrayIndexOutOfBoundsException when reading the
	 * missing y of the last pair.
	 */
	public static Vector2D[] fromFlatArray(double[] points) {
		Vector2D[] retval = new Vector2D[points.length / 2];
		for (int i=0; i<points.length; i= i+2) {
			Vector2D v = new Vector2D();
			v.x = points[i];
			v.y = points[i+1];
			retval[i/2] = v;
		}
		return retval;
	}
	public static Vector2D[] fromFacePoints(FacePoint[] facePoints) {
		Vector2D[] retval = new Vector2D[facePoints.length];
		for (int i=0; i<facePoints.length; i++) {
			retval[i] = new Vector2D(facePoints[i]);
		}
		return retval;
	}
	public boolean isFinite() {
		return MathUtils.isFinite(x,y);
	}
	@Override public String toString() {
		return "Vector(" + x + ", " + y + ")";
	}
	
	public Vector2D() {
		x = 0;
		y = 0;
	}
	public Vector2D(FacePoint p) {
		x = p.x;
		y = p.y;
	}
	public Vector2D(Vector2D p) {
		x = p.x;
		y = p.y;
	}
	public Vector2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
	public Vector2D(double[] xy) {
		this(xy[0],xy[1]);
	}
	public Vector2D(Point p) {
		this((double)p.x, (double)p.y);
	}
	public boolean isEqualTo(Vector2D other) {
		return other.x == x && other.y == y;
	}
	/**
	 * Compares squared distances to avoid a square root, and the boundary counts as within: (0,0)
	 * and (3,4) are within 5.
	 */
	public boolean isWithin(Vector2D other, double distance) {
		final double dx = x - other.x;
		final double dy = y - other.y;
		return (dx*dx + dy*dy <= distance*distance);
	}
	/**
	 * x is bounded by left and right, and y by bottom and top.
	 */
	public void clamp(double right, double top, double left, double bottom) {
		x = MathUtils.clamp(x, left, right);
		y = MathUtils.clamp(y, bottom, top);
	}
	public Vector2D set(double x, double y) {
		this.x = x;
		this.y = y;
		return this;
	}
	public Vector2D setFrom(Vector2D other) {
		return set(other.x, other.y);
	}
	public Vector2D set(FacePoint other) {
		return set(other.x, other.y);
	}
	/** Sets this vector to zero */
	public void setZero() {
		x = y = 0.;
	}
	/**
	 * A zero-length vector becomes NaN, NaN, since 0/0 is NaN in double arithmetic.
	 */
	public void normalize() {
		double len = length();
		x/=len;
		y/=len;
	}
	public double dot(Vector2D other) {
		return other.x * x + other.y * y;
	}
	/**
	 * The z part of the 3D cross product. It is positive when other lies counter-clockwise from
	 * this vector, as (1,0) with (0,1) gives 1.
	 */
	public double cross(Vector2D other) {
		return x * other.y - y * other.x;
	}
	/**
	 * Copies into the vectors already in out, so out needs at least srcLength non-null entries;
	 * out[0] receives in[srcStart].
	 */
	public static void copyRange(Vector2D[] out, Vector2D[] in, int srcStart, int srcLength) {
		for (int i=srcStart; i<srcStart + srcLength; i++) {
			out[i - srcStart].setFrom(in[i]);
		}
	}
	public void setDifference(Vector2D v1, Vector2D v2) {
		x = v1.x - v2.x;
		y = v1.y - v2.y;
	}	
	public Vector2D subtract(Vector2D v2) {
		setDifference(this, v2);
		return this;
	}
	public double lengthSquared() {
		return x*x + y*y;
	}
	public void setFromEvent(MotionEvent e) {
		x = e.getX();
		y = e.getY();
	}
	public double distanceSquaredTo(Vector2D other) {
		final double dx = other.x - x;
		final double dy = other.y - y;
		return dx*dx + dy*dy;
	}
	public double distanceSquaredTo(FacePoint fp) {
		final double dx = fp.x - x;
		final double dy = fp.y - y;
		return dx*dx + dy*dy;
	}
	public double length() {
		return Math.sqrt(lengthSquared());
	}
	public double distanceTo(Vector2D other) {
		return Math.sqrt(distanceSquaredTo(other));
	}
	public float distanceTo(FacePoint fp) {
		return (float)Math.sqrt(distanceSquaredTo(fp));
	}
	/**
	 * Sets this vector to other minus this, the step from this point to other.
	 */
	public void setToDelta(Vector2D other) {
		set(other.x - x, other.y - y);
	}
	public void accumulate(Vector2D other) {
		add(other);
	}
	public void translate(double dx, double dy) {
		this.x += dx;
		this.y += dy;
	}
	/**
	 * Adds v divided by divisor to this vector, for example to build a running mean.
	 */
	public void addQuotient(Vector2D v, double divisor) {
		set(x + v.x/divisor, y + v.y/divisor);
	}
	public Vector2D add(Vector2D other) {
		set(x + other.x, y + other.y);
		return this;
	}
	public Vector2D add(FacePoint other) {
		set(x + other.x, y + other.y);
		return this;
	}
	public Vector2D offset(double dx, double dy) {
		set(x + dx, y + dy);
		return this;
	}
	public void scale(double multiplier) {
		x *= multiplier;
		y *= multiplier;
	}
	public void divideBy(double divisor) {
		x /= divisor;
		y /= divisor;
	}
	public static void scaleAll(Vector2D[] vectors, double multiplier) {
		for (int i=0; i<vectors.length;i++) {
			vectors[i].x *= multiplier;
			vectors[i].y *= multiplier;
		}
	}
	/**
	 * The Arithmetic overrides cast the operand to Vector2D and throw ClassCastException for any
	 * other type. add, subtract, assign and the scalar operations change this vector and return
	 * it.
	 */
	@Override
	public Arithmetic copy() {
		return copy2();
	}
	@Override
	public Arithmetic add(Arithmetic operand) {
		return add((Vector2D)operand);
	}
	@Override
	public Arithmetic multiply(Arithmetic operand) {
		return multiply((Vector2D)operand);
	}
	@Override
	public Arithmetic subtract(Arithmetic operand) {
		return subtract((Vector2D)operand);
	}
	@Override
	public Scalable multiplyScalar(double operand) {
		return scaled(operand);
	}
	@Override
	public Scalable divideScalar(double operand) {
		return divided(operand);
	}
	@Override
	public Arithmetic divide(Arithmetic operand) {
		return divide((Vector2D)operand);
	}
	@Override
	public Arithmetic assign(Arithmetic operand) {
		return setFrom((Vector2D)operand);
	}
	
	public double[] toArray() {
		return new double[] {x,y};
	}
	public Vector2D copy2() {
		try {
			return (Vector2D)clone();
		} catch (CloneNotSupportedException e) {
			return new Vector2D(x,y);
		}
	}
	/**
	 * Only number characters (digits, dots, signs and exponents) survive the filter, so
	 * "Vector(1.5, -2)" parses as 1.5 and -2. Input that
	 * does not leave exactly two numbers throws.
	 */
	public void parse(String s) {
		// filter out non-numbers like parens and commas	
		String[] nums = s.replaceAll("(?<![0-9.])[eE]|[^0-9.eE+\\-]+", " ").replaceAll(" +"," ").trim().split(" ");
		if (nums.length == 2) {
			// Two tokens can still be malformed: "1.2.3, 4" splits into two, and parseDouble then
			// throws NumberFormatException.
			x = Double.parseDouble(nums[0]);
			y = Double.parseDouble(nums[1]);
		}
		else {
			throw new RuntimeException("couldn't convert string to Vector2D '" + s + "'");
		}
	}
	public Vector2D multiply(Vector2D operand) {
		throw new RuntimeException("mult unsupported");
	}
	public Vector2D divide(Vector2D operand) {
		throw new RuntimeException("mult unsupported");
	}
	/** multiplies this vector and returns itself as result */
	public Vector2D scaled(double operand) {
		scale(operand);
		return this;
	}
	/** divides this vector and returns itself as result */
	public Vector2D divided(double operand) {
		divideBy(operand);
		return this;
	}
}
