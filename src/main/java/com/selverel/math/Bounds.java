package com.selverel.math;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Float rectangle stored as left, top, width and height, used for face boxes.
 */
public class Bounds {
	public float left, top, width, height;

	public Bounds() {
	}

	public Bounds(float left, float top, float width, float height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/** The smallest box holding all the points. */
	public Bounds(FacePoint[] points) {
		set(points);
	}

	public float right() {
		return left + width;
	}

	public float bottom() {
		return top + height;
	}

	public float getRight() {
		return right();
	}

	public float getBottom() {
		return bottom();
	}

	public float centerX() {
		return left + width / 2f;
	}

	public float centerY() {
		return top + height / 2f;
	}

	/** Left and top edges are inside, right and bottom edges outside. */
	public boolean contains(FacePoint p) {
		return p.x >= left && p.x < right() && p.y >= top && p.y < bottom();
	}

	public void set(FacePoint[] points) {
		left = top = Float.MAX_VALUE;
		float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for (FacePoint p : points) {
			left = Math.min(left, p.x);
			top = Math.min(top, p.y);
			right = Math.max(right, p.x);
			bottom = Math.max(bottom, p.y);
		}
		width = right - left;
		height = bottom - top;
	}

	/** Grows the box to hold the points as well. */
	public void include(FacePoint[] points) {
		float right = right(), bottom = bottom();
		for (FacePoint p : points) {
			left = Math.min(left, p.x);
			top = Math.min(top, p.y);
			right = Math.max(right, p.x);
			bottom = Math.max(bottom, p.y);
		}
		width = right - left;
		height = bottom - top;
	}

	/**
	 * Moves each side outward by the given fraction of the width (left, right) or height (top,
	 * bottom), then limits the box to 0..maxWidth by 0..maxHeight.
	 */
	public void expand(float leftRatio, float topRatio, float rightRatio, float bottomRatio, float maxWidth, float maxHeight) {
		float l = Math.max(0, left - leftRatio * width);
		float t = Math.max(0, top - topRatio * height);
		float r = Math.min(maxWidth, right() + rightRatio * width);
		float b = Math.min(maxHeight, bottom() + bottomRatio * height);
		left = l;
		top = t;
		width = r - l;
		height = b - t;
	}

	public void toRect(RectF r) {
		r.set(left, top, right(), bottom());
	}

	public void toRectF(RectF r) {
		toRect(r);
	}

	/** Rounds each edge to the nearest pixel. */
	public void toRect(Rect r) {
		r.set(Math.round(left), Math.round(top), Math.round(right()), Math.round(bottom()));
	}

	public void copyTo(Rect r) {
		toRect(r);
	}
}
