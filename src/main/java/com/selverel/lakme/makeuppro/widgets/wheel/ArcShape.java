package com.selverel.lakme.makeuppro.widgets.wheel;

import android.graphics.Path;
import android.graphics.RectF;
import com.selverel.math.FacePoint;

/**
 * Ring segment centred on the origin, between two radii and two angles. The wheel drawables build
 * their paths and matrices from it in the same coordinates.
 */
public class ArcShape {

	// angles are in radians

	public double startAngle = 0.;
	public double endAngle = 0.;
	public double innerRadius = 0.;
	public double outerRadius = 0.;

	private RectF arcBounds = new RectF();

	/**
	 * Brings an angle into the range 0 to 2π, keeping 2π itself. For example, -π/2 becomes 3π/2.
	 * Each loop pass removes one turn, so the input must be finite.
	 */
	public static double normalizeAngle(double radians) {
		while (radians > Math.PI * 2.)
			radians -= Math.PI * 2.;
		while (radians < 0.)
			radians += Math.PI * 2.;
		return radians;
	}

	/**
	 * Copies only the four geometry fields; the arcBounds scratch rect stays per instance.
	 */
	public void copyFrom(ArcShape other) {
		this.startAngle = other.startAngle;
		this.endAngle = other.endAngle;
		this.innerRadius = other.innerRadius;
		this.outerRadius = other.outerRadius;
	}

	/**
	 * minRadius and maxRadius map to innerRadius and outerRadius. Neither order nor angle range is
	 * checked.
	 */
	public void set(double startAngle, double endAngle, double minRadius,
			double maxRadius) {
		this.startAngle = startAngle;
		this.endAngle = endAngle;
		this.innerRadius = minRadius;
		this.outerRadius = maxRadius;
	}

	/**
	 * Outline runs as radial edge at the start, outer arc forward, radial edge at the end, then
	 * inner arc back. rewind clears the path but keeps its storage for reuse.
	 */
	public void buildPath(Path path) {
		path.rewind();
		// line from min radius to max radius
		path.moveTo((float) (Math.cos(startAngle) * innerRadius),
				(float) (Math.sin(startAngle) * innerRadius));
		path.lineTo((float) (Math.cos(startAngle) * outerRadius),
				(float) (Math.sin(startAngle) * outerRadius));

		// arc on max radius
		float startAngleDeg = (float) (startAngle * (180. / Math.PI));

		// generally, should be positive, but can be negative when we are close
		// to wrapping
		float sweepAngleDeg = (float) (sweepAngle() * (180. / Math.PI));

		// bounds of the full circle at this radius
		arcBounds.left = (float) (Math.cos(Math.PI) * outerRadius);
		// sin(3π/2)·r is -r, so the rect is (-r, -r, r, r), the square around the full circle at
		// this radius.
		arcBounds.top = (float) (Math.sin(3 * Math.PI / 2) * outerRadius);
		arcBounds.right = (float) (Math.cos(0) * outerRadius);
		arcBounds.bottom = (float) (Math.sin(Math.PI / 2) * outerRadius);

		path.arcTo(arcBounds, startAngleDeg, sweepAngleDeg);

		// line from max radius to min radius
		path.lineTo((float) (Math.cos(endAngle) * innerRadius),
				(float) (Math.sin(endAngle) * innerRadius));
		// With an inner radius near zero the inner arc would be degenerate, so the segment closes
		// as a wedge.
		if (Math.abs(innerRadius) > .0001) {
			// arc on min radius
			float endAngleDeg = (float) (endAngle * (180. / Math.PI));
			// arc on min radius, going back towards the start angle
			// generally, should be negative, but can be positive when we are
			// close to wrapping
			sweepAngleDeg = -(float) (sweepAngle() * (180. / Math.PI));

			arcBounds.left = (float) (Math.cos(Math.PI) * innerRadius);
			arcBounds.top = (float) (Math.sin(3 * Math.PI / 2) * innerRadius);
			arcBounds.right = (float) (Math.cos(0) * innerRadius);
			arcBounds.bottom = (float) (Math.sin(Math.PI / 2) * innerRadius);

			path.arcTo(arcBounds, endAngleDeg, sweepAngleDeg);
		}
		path.close();
	}

	// builds a path that closely approximates the arc using N segments along
	// the edges
	public void buildSegmentedPath(Path path, int degree) {
		// Clamped to 2..64. At least 2 keeps degree - 1 non-zero in the t division below.
		if (degree < 2)
			degree = 2;

		int max_degree = 64;

		if (degree > max_degree)
			degree = max_degree;

		// Starts at the inner start corner. With a near-zero inner radius this is the origin and
		// the inner loop is skipped.
		path.moveTo((float) (innerRadius * Math.cos(startAngle)),
				(float) (innerRadius * Math.sin(startAngle)));

		if (Math.abs(innerRadius) > .0001) {
			// Inner edge goes start to end, with t running from 0 to 1 inclusive. For degree 3, t
			// is 0, 0.5, 1.
			for (int i = 0; i < degree; i++) {
				double t = (double) i / (degree - 1);
				double theta = (endAngle * t) + (startAngle * (1. - t));
				path.lineTo((float) (innerRadius * Math.cos(theta)),
						(float) (innerRadius * Math.sin(theta)));
			}
		}

		// Outer edge goes end to start so the outline does not cross itself. close() then joins
		// back to the inner start corner.
		for (int i = 0; i < degree; i++) {
			double t = (double) i / (degree - 1);
			double theta = (endAngle * (1. - t)) + (startAngle * t);
			path.lineTo((float) (outerRadius * Math.cos(theta)),
					(float) (outerRadius * Math.sin(theta)));
		}

		path.close();
	}

	/**
	 * z component of the 2D cross product; its sign gives the winding of the two vectors.
	 */
	double cross(double x1, double y1, double x2, double y2) {
		return x1 * y2 - y1 * x2;
	}

	// centroid of the quad spanned by the arc's four corners, computed as two
	// area-weighted triangles
	public void computeCentroid(FacePoint resultPt) {

		// With zero sweep or equal radii both triangle areas are 0, so the divisions at the end
		// give NaN.
		double totalArea = 0.;
		double pc_x = 0.;
		double pc_y = 0.;

		{
			// first triangle: min start, max start, max end

			double p0x = Math.cos(startAngle) * innerRadius;
			double p0y = Math.sin(startAngle) * innerRadius;

			double p1x = Math.cos(startAngle) * outerRadius;
			double p1y = Math.sin(startAngle) * outerRadius;

			double p2x = Math.cos(endAngle) * outerRadius;
			double p2y = Math.sin(endAngle) * outerRadius;

			double area = 0.5
					* cross(p1x - p0x, p1y - p0y, p2x - p0x, p2y - p0y);

			// Absolute area, so the result does not depend on whether the sweep is positive or
			// negative.
			if (area < 0.)
				area *= -1.;

			// Area is half the cross product of two edges
			// Centroid is (a+b+c)/3

			// add this triangle weighted by its area
			totalArea += area;
			pc_x += (p0x + p1x + p2x) * area / 3.;
			pc_y += (p0y + p1y + p2y) * area / 3.;
		}

		{
			// second triangle: min start, max end, min end

			double p0x = Math.cos(startAngle) * innerRadius;
			double p0y = Math.sin(startAngle) * innerRadius;

			double p1x = Math.cos(endAngle) * outerRadius;
			double p1y = Math.sin(endAngle) * outerRadius;

			double p2x = Math.cos(endAngle) * innerRadius;
			double p2y = Math.sin(endAngle) * innerRadius;

			double area = 0.5
					* cross(p1x - p0x, p1y - p0y, p2x - p0x, p2y - p0y);

			if (area < 0.)
				area *= -1.;

			// add it to the current centroid
			totalArea += area;
			pc_x += (p0x + p1x + p2x) * area / 3.;
			pc_y += (p0y + p1y + p2y) * area / 3.;
		}

		// Turns the area-weighted sums into the weighted mean of the two triangle centroids.
		pc_x /= totalArea;
		pc_y /= totalArea;

		resultPt.x = (float) (pc_x);
		resultPt.y = (float) (pc_y);
	}

	/**
	 * Not wrapped. For start 6.1 and end 0.1, the result is -6.0.
	 */
	public double sweepAngle() {
		return endAngle - startAngle;
	}

	/**
	 * Straight distance between the outer endpoints, 2·r·sin(sweep/2). For sweep π/2 and r 100,
	 * about 141.4.
	 */
	public double chordLength() {
		return Math.sin(sweepAngle() / 2.) * outerRadius * 2.;
	}

	public double arcLength() {
		return sweepAngle() * outerRadius;
	}

	public double thickness() {
		return outerRadius - innerRadius;
	}

	/**
	 * Plain average of the two angles, not wrapped; with a wrapped arc it can land on the opposite
	 * side.
	 */
	public double midAngle() {
		return sweepAngle() / 2. + startAngle;
	}

}
