package com.selverel.libs.widget.dotview;

import android.graphics.Path;

import com.selverel.geom.Point2d;
import com.selverel.geom.Point2f;

/**
 * One stroke of a DotView: the dots the user drags (points), the positions they were last
 * rebuilt from (basePoints), and the path drawn through them, closed or open.
 */
public class DotEvent {
    public Point2d[] points;
    public Point2d[] basePoints;
    public final boolean closed;
    public final Path path = new Path();

    public DotEvent(Point2f[] src, int start, int count, boolean closed) {
        this.closed = closed;
        points = new Point2d[count];
        for (int i = 0; i < count; i++)
            points[i] = new Point2d().setFrom(src[start + i]);
        basePoints = new Point2d[count];
        rebuildPoints();
    }

    public DotEvent(Point2d[] src, int start, int count, boolean closed) {
        this.closed = closed;
        points = new Point2d[count];
        for (int i = 0; i < count; i++) {
            points[i] = new Point2d();
            points[i].x = src[start + i].x;
            points[i].y = src[start + i].y;
        }
        basePoints = new Point2d[count];
        rebuildPoints();
    }

    /** Takes the current dot positions as the base points. */
    public void rebuildPoints() {
        for (int i = 0; i < points.length; i++) {
            if (basePoints[i] == null)
                basePoints[i] = new Point2d();
            basePoints[i].x = points[i].x;
            basePoints[i].y = points[i].y;
        }
    }

    /** Appends straight lines through the dots to the path. */
    public void applyDefaultPath() {
        for (int i = 0; i < points.length; i++) {
            if (i == 0)
                path.moveTo((float) points[i].x, (float) points[i].y);
            else
                path.lineTo((float) points[i].x, (float) points[i].y);
        }
    }

    public void resetPath() {
        path.rewind();
        applyDefaultPath();
    }

    public void finishPath() {
        if (closed)
            path.close();
    }

    /** Builds the default path if none was built yet. */
    public void prepare() {
        if (path.isEmpty()) {
            resetPath();
            finishPath();
        }
    }

    public int nearestIndex(Point2f at) {
        int best = 0;
        for (int i = 1; i < points.length; i++)
            if (points[i].distanceSquaredTo(at) < points[best].distanceSquaredTo(at))
                best = i;
        return best;
    }

    public void scale(double s) {
        for (Point2d[] array : new Point2d[][] { points, basePoints })
            for (Point2d p : array) {
                p.x *= s;
                p.y *= s;
            }
    }
}
