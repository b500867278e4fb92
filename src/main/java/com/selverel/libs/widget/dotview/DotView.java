package com.selverel.libs.widget.dotview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.geom.MatrixUtils;
import com.selverel.geom.Point2d;
import com.selverel.geom.Point2f;
import com.selverel.libs.gesture.touch.GestureDetector;
import com.selverel.libs.gesture.TouchList;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.math.FacePoint;
import com.selverel.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * A {@link ScrollZoomView} subclass which draws strokes of dots joined by paths and lets the user drag the dots.
 */
public class DotView extends ScrollZoomView {
    private final static String TAG = "DotView";

    /**
     * A callback which can be used to build arbitrary-shaped paths out of dots and corresponding strokes.
     * 
     */
    public static interface PathBuilder {

        public abstract boolean buildPath(DotView view, int strokeSel, DotEvent stroke, Path path);
    }

    /**
     * A callback which can be used to track changes to dots and to strokes, for the purpose of keeping actual model
     * shapes in sync with those being drawn in the dotview.
     * 
     */
    public static interface GestureListener {
        public abstract void onGestureStart(Point2f dotPoint, Point2f touchPoint);
        public abstract void onGestureEnd(Point2f dotPoint, Point2f touchPoint);
        public abstract void onReset();
    }

    boolean pendingFlag = false;

    /**
     * Optional callback used to generate the paths between dots. If null, or if it returns false, the default path
     * of the stroke is used.
     */
    public PathBuilder pathBuilder;

    /**
     * Optional callback used to detect changes to paths and dots.
     */
    private GestureListener gestureListener;

    /**
     * If true, a line will be drawn between the currently selected dot and the current touch point. If false, only
     * the selected dot will be drawn. Default value is true.
     */
    public boolean showDragLine = true;
    
    /**
     * If false and no dot is selected, a touch will only select the nearest dot within a narrow radius. If true
     * then no matter how far away the user taps, the nearest dot will be selected.
     */
    public boolean unlimitedSearch = true;

    /**
     * If true, the points of every stroke are rebuilt when updatePaths() is called.
     */
    public boolean recomputePaths = true;
    
    /**
     * Whether to scale the open path strokes to compensate for the current zoom. Default value is false.
     */
    public boolean scaleStrokes = false;
    
    /**
     * If true, clamp the selected dot to the bounds of the view after every gesture event.
     */
    public boolean clampToBounds = false;

    /**
     * The view matrix, its inverse, and scratch points used to map dots to view coordinates.
     */
    Matrix viewMatrix = new Matrix(), inverseMatrix = new Matrix();
    Point2f scratchA = new Point2f(), scratchB = new Point2f();

    /**
     * Paint for stroking normal (non-selected) dots.
     */
    Paint normalStrokePaint = new Paint();

    /**
     * Paint for stroking selected dots.
     */
    Paint selectedStrokePaint = new Paint();

    /**
     * Paint for drawing inside normal (non-selected) dots.
     */
    Paint normalFillPaint = new Paint();

    /**
     * Paint for drawing inside selected dots.
     */
    Paint selectedFillPaint = new Paint();

    /**
     * Paint for stroking closed paths.
     */
    Paint closedPathPaint = new Paint();

    /**
     * Paint for filling inside closed paths.
     */
    Paint closedFillPaint = new Paint();

    /**
     * Paint used to draw open paths.
     */
    Paint openPathPaint = new Paint();

    /**
     * Paint for drawing the dragline between the touch point and the selected dot.
     */
    Paint dragLinePaint = new Paint();
    
    /**
     * The strokes of dots to be drawn and manipulated in the view.
     */
    public ArrayList<DotEvent> strokes = new ArrayList<>();

    /**
     * The currently selected dot, if any.
     */
    DotSelection selection = new DotSelection();

    Point2f dragOrigin = new Point2f();

    public boolean touchPending = false;

    /**
     * Touches mapped through the inverse view matrix, used to reset the selection.
     */
    TouchList gestureTracker = new TouchList();
    Point2f touchPoint = new Point2f();

    public DotView(Context context) {
        super(context);
        initView();
    }

    public DotView(Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void initView() {
        // Edit mode returns before any device or drawing setup.
        if (isInEditMode())
            return;

        setBackgroundDrawable(null);
        // setLayerType exists only from Honeycomb on, so older devices skip it.
        if (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        initRadii();
        setDrawingCacheEnabled(false);
        setZoomMode(2);

        maxDegree = 6;
        resetPaints();
    }

    public void setPaints(Paint normalStroke, Paint selectedStroke, Paint normalFill, Paint selectedFill,
            Paint closedPath, Paint closedFill, Paint openPath, Paint dragLine) {
        this.normalStrokePaint = normalStroke;
        this.selectedStrokePaint = selectedStroke;
        this.normalFillPaint = normalFill;
        this.selectedFillPaint = selectedFill;
        this.closedPathPaint = closedPath;
        this.closedFillPaint = closedFill;
        this.openPathPaint = openPath;
        this.dragLinePaint = dragLine;
    }

    public void resetPaints() {
        normalStrokePaint.setStyle(Paint.Style.STROKE);
        normalStrokePaint.setColor(0xFF00FF00);
        normalStrokePaint.setStrokeWidth(0);
        normalStrokePaint.setAntiAlias(true);

        selectedStrokePaint.setStyle(Paint.Style.STROKE);
        selectedStrokePaint.setColor(0xFFFF0000);
        selectedStrokePaint.setStrokeWidth(0);
        selectedStrokePaint.setAntiAlias(true);

        // The fill paints are left null, so dots are drawn as outlines only. drawDot skips any
        // null paint, and setPaints may pass null for any of them.
        normalFillPaint = null;
        selectedFillPaint = null;

        closedPathPaint.setStyle(Paint.Style.STROKE);
        closedPathPaint.setColor(0xFF00FF00);
        closedPathPaint.setStrokeWidth(0);
        closedPathPaint.setAntiAlias(true);

        closedFillPaint.setStyle(Paint.Style.FILL);
        closedFillPaint.setColor(0x32AAF8FF);
        closedFillPaint.setStrokeWidth(0);
        closedFillPaint.setAntiAlias(true);

        openPathPaint.setStyle(Paint.Style.STROKE);
        openPathPaint.setColor(0x5F00FFFF);
        openPathPaint.setStrokeWidth(9);
        openPathPaint.setStrokeCap(Paint.Cap.ROUND);

        dragLinePaint.setStyle(Paint.Style.FILL);
        dragLinePaint.setColor(0x30FFFF00);
        dragLinePaint.setStrokeWidth(0);
        dragLinePaint.setAntiAlias(true);
    }

    public void setOpenPathStrokeWidth(float width) {
        // A null open-path paint only logs an error here, so the width is not stored anywhere.
        if (openPathPaint == null)
            Log.e(TAG, "OpenPaint is null.");
        else
            openPathPaint.setStrokeWidth(width);
    }

    /**
     * Set the GestureListener used be callbacks at various points in the gesture.
     */
    public void setGestureListener(GestureListener listener) {
        this.gestureListener = listener;
    }

    /**
     * Remove all dots and all strokes from the view and reset the selected dot(s) if any.
     */
    public void clearStrokes() {
        // The listener is told first. The emptied tracker then drops the selection before the
        // strokes that hold the selected dot are removed.
        if (gestureListener != null)
            gestureListener.onReset();
        gestureTracker.clear();
        selection.handleGesture(gestureTracker);
        strokes.clear();
    }

    /**
     * Rebuild all of the paths in this view using the default path.
     */
    public void refreshAll() {
        for (int i = 0; i < strokes.size(); i++)
            refreshStroke(i);
    }

    /**
     * Rebuild the path at the given stroke selector using the default path builder.
     */
    public void refreshStroke(int strokeSel) {
        strokes.get(strokeSel).resetPath();
        strokes.get(strokeSel).finishPath();
    }

    /**
     * Add a new stroke comprised of the given points to this view.
     */
    public void addStroke(Point2f[] offsetStroke, boolean closed) {
        addStrokeRange(offsetStroke, 0, offsetStroke.length, closed);
    }

    /**
     * Add a new stroke to this view, using the given points.
     */
    public void addStrokeRange(Point2f[] offsetStroke, int start, int count, boolean closed) {
        DotEvent newStroke = new DotEvent(offsetStroke, start, count, closed);
        // Each added stroke rebuilds the paths of all strokes, not only the new one.
        strokes.add(newStroke);
        updatePaths();
    }
    
    public void addPointStroke(Point2d[] points, int start, int count, boolean closed) {
        DotEvent newStroke = new DotEvent(points, start, count, closed);
        strokes.add(newStroke);
        updatePaths();
    }

    public void drawStroke(Canvas canvas, DotEvent stroke, int strokeSel) {
        stroke.prepare();
        if (!stroke.closed) {
            if (openPathPaint != null) {
                if (scaleStrokes){
                    float strokeWidth = openPathPaint.getStrokeWidth();
                    // The width is divided by the zoom for this one draw and restored right after,
                    // because the paint is shared. Without the restore it would shrink again on
                    // every frame. For example, width 9 at zoom 3 is drawn as 3 dot units, which
                    // is 9 px on screen. A width of 0 stays 0, which Android draws as a hairline.
                    float h = getZoomScale();
                    openPathPaint.setStrokeWidth(strokeWidth/h);
                    canvas.drawPath(stroke.path, openPathPaint);
    
                    openPathPaint.setStrokeWidth(strokeWidth);
                }else{
                    canvas.drawPath(stroke.path, openPathPaint);
                }
            }
        } else {
            if (closedFillPaint != null)
                canvas.drawPath(stroke.path, closedFillPaint);
            
            if (closedPathPaint != null) {                
                // The closed outline is always zoom-compensated, whatever scaleStrokes says. It
                // uses the same divide-then-restore pattern as the open path.
                float strokeWidth = closedPathPaint.getStrokeWidth();
                float h = getZoomScale();
                closedPathPaint.setStrokeWidth(strokeWidth/h);
                canvas.drawPath(stroke.path, closedPathPaint);
                closedPathPaint.setStrokeWidth(strokeWidth);                          
            }
        }

        drawStrokeDots(canvas, stroke, strokeSel);
    }

    private void drawStrokeDots(Canvas canvas, DotEvent stroke, int strokeSel){
        for (int i = 0; i < stroke.points.length; i++) {
            Point2d curDot = stroke.points[i];
            // The selection is matched by object identity, so the selected dot must be the very
            // instance stored in stroke.points. findNearestDotAt returns elements of that array,
            // which keeps this true.
            drawDot(canvas, stroke, strokeSel, i, selection.selectedDot == curDot);
        }
    }
    
    public double getScaledRadius() {
        return scaledRadius;
    }

    /**
     * This is the normal stroke width in dot units, matching what drawDot uses.
     */
    public float getScaledStrokeWidth() {
        return normalStrokePaint.getStrokeWidth() / getZoomScale();
    }

    public void drawDot(Canvas canvas, DotEvent stroke, int strokeSel, int pointSel, boolean selected) {
        float h = getZoomScale();
        Point2d curDot = stroke.points[pointSel];

        if (selected) {
            if (selectedFillPaint != null)
                canvas.drawCircle((float) curDot.x, (float) curDot.y, scaledSelectedRadius, selectedFillPaint);
            if (selectedStrokePaint != null){
                float strokeWidth = selectedStrokePaint.getStrokeWidth();
                selectedStrokePaint.setStrokeWidth(strokeWidth/h);
                canvas.drawCircle((float) curDot.x, (float) curDot.y, scaledSelectedRadius, selectedStrokePaint);
                selectedStrokePaint.setStrokeWidth(strokeWidth);
            }
        } else {
            if (normalFillPaint != null)
                canvas.drawCircle((float) curDot.x, (float) curDot.y, scaledRadius, normalFillPaint);
            if (normalStrokePaint != null){
                float strokeWidth = normalStrokePaint.getStrokeWidth();
                normalStrokePaint.setStrokeWidth(strokeWidth/h);
                canvas.drawCircle((float) curDot.x, (float) curDot.y, scaledRadius, normalStrokePaint);                    
                normalStrokePaint.setStrokeWidth(strokeWidth);
            }
        }
    }

    public Point2d[] getStrokePoints(int strokeSel) {
        // This is the live array, so changing these points moves the dots directly.
        return strokes.get(strokeSel).points;
    }

    public int getStrokeCount() {
        return strokes.size();
    }

    /**
     * Draws all of the dots, strokes, and the drag line.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Everything below is drawn in dot coordinates, so radii and stroke widths are divided by
        // the zoom to keep a constant on-screen size: a 10 px normal radius at zoom 2 becomes 5
        // dot units, which the matrix draws back as 10 px.
        canvas.concat(viewMatrix);
        float h = getZoomScale();
        scaledSelectedRadius = selectedRadius / h;
        scaledRadius = normalRadius / h;

        for (int i = 0; i < strokes.size(); i++) {
            drawStroke(canvas, strokes.get(i), i);
        }
        
        // Draw the drag line
        Point2d selectedDot = selection.selectedDot;
        if (showDragLine && dragLinePaint != null && selectedDot != null) {
            // The drag line is as wide as the selected dot's diameter, already in dot units.
            dragLinePaint.setStrokeWidth(scaledSelectedRadius * 2);
            canvas.drawLine(dragOrigin.x, dragOrigin.y, (float) selectedDot.x, (float) selectedDot.y, dragLinePaint);
        }
    }

    /**
     * Scale the dots of every stroke by the given factor and rebuild the paths.
     * 
     * @param scale Scale factor.
     */
    public void rescaleStrokes(double scale) {
        for (int i = 0; i < strokes.size(); i++)
            strokes.get(i).scale(scale);
        updatePaths();
    }

    /**
     * Return the zoom scale of the view matrix.
     * 
     * @return Zoom scale.
     */
    public float getZoomScale() {
        return MatrixUtils.getScale(viewMatrix, 4);
    }

    float normalRadius, selectedRadius, scaledRadius, scaledSelectedRadius;
    double hitRadius;
        
    public void initRadii() {
        normalRadius = DeviceUtils.toPixels(5);
        selectedRadius = DeviceUtils.toPixels(7);

        scaledRadius = normalRadius;
        scaledSelectedRadius = selectedRadius;
        // The hit radius is six selected radii. setSelectedRadius keeps the same ratio.
        hitRadius = selectedRadius * 6;
    }

    /**
     * Return the pixel size of the small radius used to display normal dots.
     * 
     * @return Radius in pixels.
     */
    public float getNormalRadius() {
        return normalRadius;
    }

    /**
     * Return the pixel size of the large radius used to display selected dots.
     * 
     * @return Radius in pixels.
     */
    public float getSelectedRadius() {
        return selectedRadius;
    }

    /**
     * Set the radius used to display normal dots.
     * 
     * @param r, radius in pixels.
     */
    public void setNormalRadius(float r) {
        normalRadius = r;
        // The scaled radius is reset to the raw value until the next onDraw divides it by the zoom
        // again.
        scaledRadius = normalRadius;
    }

    /**
     * Set the radius used to display selected dots.
     * 
     * @param r, radius in pixels.
     */
    public void setSelectedRadius(float r) {
        selectedRadius = r;
        scaledSelectedRadius = selectedRadius;
        hitRadius = selectedRadius * 6;
    }

    /**
     * Returns the rectangular region occupied by all the dots in this view, in dot coordinates.
     * 
     * @return The bounds for all of the dots on this view.
     */
    public RectF getBounds() {
        return fillBounds(new RectF());
    }

    /**
     * Fill out the boundaries for all of the dots in this view, in dot coordinates.
     * 
     * @param bounds Return value.
     * @return The input object for easy streaking.
     */
    public RectF fillBounds(RectF bounds) {
        if (strokes.size() == 0) {
            bounds.set(0, 0, 0, 0);
            return bounds;
        }

        // The bounds are seeded from the first base point, not from zero, so the origin is not
        // included unless a dot lies there. The first stroke must hold at least one base point.
        // Top is the smallest y, since these are dot coordinates.
        bounds.left = (float) strokes.get(0).basePoints[0].x;
        bounds.right = bounds.left;
        bounds.top = (float) strokes.get(0).basePoints[0].y;
        bounds.bottom = bounds.top;

        for (int i = 0; i < strokes.size(); i++) {
            Point2d[] stroke = strokes.get(i).basePoints;
            for (int j = 0; j < stroke.length; j++) {
                Point2d point = stroke[j];

                if (bounds.left > point.x)
                    bounds.left = (float) point.x;
                if (bounds.right < point.x)
                    bounds.right = (float) point.x;
                if (point.y < bounds.top)
                    bounds.top = (float) point.y;
                if (point.y > bounds.bottom)
                    bounds.bottom = (float) point.y;
            }
        }

        return bounds;
    }

    public RectF getStrokeBounds(int strokeSel){
        return fillStrokeBounds(new RectF(), strokeSel);
    }
    
    public RectF fillStrokeBounds(RectF bounds, int strokeSel) {
        // strokeSel must index a stroke with at least one base point.
        Point2d[] stroke = strokes.get(strokeSel).basePoints;
        bounds.left = (float) stroke[0].x;
        bounds.right = bounds.left;
        bounds.top = (float) stroke[0].y;
        bounds.bottom = bounds.top;

        for (int j = 0; j < stroke.length; j++) {
            Point2d point = stroke[j];

            if (bounds.left > point.x)
                bounds.left = (float) point.x;
            if (bounds.right < point.x)
                bounds.right = (float) point.x;
            if (point.y < bounds.top)
                bounds.top = (float) point.y;
            if (point.y > bounds.bottom)
                bounds.bottom = (float) point.y;
        }

        return bounds;
    }

    /**
     * Rebuild all the paths between points in this view.
     */
    public void updatePaths() {
        for (int i = 0; i < strokes.size(); i++) {
            boolean pathBuilt = false;
            DotEvent stroke = strokes.get(i);

            // Points are rebuilt before the builder runs, so a custom builder sees the current dot
            // positions.
            if (recomputePaths) {
                stroke.rebuildPoints();
            }
            
            if (pathBuilder != null) {
                Path path = stroke.path;
                // The path is rewound and finished even if the builder returns false. In that case
                // refreshStroke below replaces it with the default path.
                path.rewind();
                pathBuilt = pathBuilder.buildPath(this, i, stroke, path);
                stroke.finishPath();
            }

            if (!pathBuilt) {
                refreshStroke(i);
            }
        }
    }

    /**
     * Reset the gesture state and the current selection, then rebuild all the paths.
     */
    public void reloadStrokes() {
        if (gestureListener != null)
            gestureListener.onReset();
        gestureTracker.clear();
        // This resets the selection like clearStrokes does, but keeps the strokes and rebuilds
        // their paths.
        selection.handleGesture(gestureTracker);
        updatePaths();
        invalidate();
    }

    /**
     * Selects and drags the dot nearest to the touches.
     */
    @Override
    public boolean onGesture(TouchList touches) {
        SETUP:{
            // Pass touches through to the superclass in case any of the other controls are functional.
            super.onGesture(touches);

            // Multi-touch gestures reset the current selection:
            if (touches.size() >= 2) {
                if (gestureListener != null)
                    gestureListener.onReset();
                // The touches are added and then cleared, so the selection receives an empty
                // tracker. It then drops the dot the same way it does at the end of a gesture.
                gestureTracker.add(touches);
                gestureTracker.clear();
                selection.handleGesture(gestureTracker);
                updatePaths();
                invalidate();
                break SETUP;
            }

            // Find the closest dot:
            touches.get(0, touchPoint);
            Point2d newSelection = findNearestDotAt(touchPoint);

            // If we are not on a dot, reset any selection, or let the gesture propagate when nothing is selected:
            if (newSelection == null) {
                if (selection.selectedDot != null) {
                    if (gestureListener != null)
                        gestureListener.onReset();
                    gestureTracker.add(touches);
                    gestureTracker.clear();
                    selection.handleGesture(gestureTracker);
                    updatePaths();
                    invalidate();
                } else return false;
            } else {
                // Select the new nearest point:
                if (touches.getPhase() == 0){
                    selection.setSelectedDot(newSelection);
                 
                    if (gestureListener != null) {
                        // The touch and the dot are copied into scratch points before mapping. The
                        // mapping by viewMatrix then gives the listener view coordinates without
                        // moving the real dot or touchPoint. The dot is passed first, then the
                        // touch.
                        scratchA.setFrom(touchPoint);
                        scratchB.setFrom(selection.selectedDot);

                        MatrixUtils.transform(viewMatrix, scratchA);
                        MatrixUtils.transform(viewMatrix, scratchB);

                        gestureListener.onGestureStart(scratchB, scratchA);
                    }                    
                }

                // touchPoint is treated as dot coordinates. It is drawn under viewMatrix as the
                // drag line's origin and is mapped by viewMatrix only for the listener.
                dragOrigin.setFrom(touchPoint);
                selection.handleGesture(touches);

                if (clampToBounds && selection.selectedDot != null){                    
                    // The clamp limits are the view's pixel size minus one, mapped into dot
                    // coordinates through the inverse view matrix.
                    RectF visible = new RectF(0, 0, getViewWidth()-1, getViewHeight()-1);
                    inverseMatrix.mapRect(visible);
                    selection.selectedDot.clampToBounds(visible.left, visible.top, visible.right, visible.bottom);
                }
                
                if (touches.getPhase() == 2 && gestureListener != null
                        && selection.selectedDot != null) {
                    scratchA.setFrom(touchPoint);
                    scratchB.setFrom(selection.selectedDot);

                    MatrixUtils.transform(viewMatrix, scratchA);
                    MatrixUtils.transform(viewMatrix, scratchB);
                    
                    gestureListener.onGestureEnd(scratchB, scratchA);
                }

                // On this phase the dot is deselected and the listener reset, after handleGesture
                // has already moved it.
                if (touches.getPhase() == 1) {
                    selection.selectedDot = null;
                   
                    if (gestureListener != null){
                        gestureListener.onReset();
                    }
                }

                updatePaths();
                invalidate();
           }
        }
        return true;
    }

    /**
     * Find the nearest point on all the strokes to the given point, by brute force.
     */
    public Point2d findNearestDot(Point2d src) {
        return findNearestDotAt(new Point2f(src));
    }

    /**
     * Find the nearest point on all the strokes to the given point, by brute force.
     */
    public Point2d findNearestDotAt(Point2f at) {
        double leastDistance = Double.MAX_VALUE;
        if (!unlimitedSearch && selection.selectedDot == null) {
            // The hit radius is in view pixels and is converted to dot units. For example, a 14 px
            // selected radius gives an 84 px hitRadius, which is 42 units at zoom 2. Once a dot is
            // selected, the search is unlimited again.
            leastDistance = hitRadius / getZoomScale();
        }
        Point2d result = null;

        // Find closest point on each stroke:
        for (int i = 0; i < strokes.size(); i++) {
            Point2d at_i = strokes.get(i).points[strokes.get(i).nearestIndex(at)];
            double newDistance = Math.sqrt(at_i.distanceSquaredTo(at));
            // The comparison is strict, so on a tie the earlier stroke wins. With no strokes, or
            // nothing within the limit, the result is null.
            if (newDistance < leastDistance) {
                leastDistance = newDistance;
                result = at_i;
            }
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled or no strokes, the event is not consumed and passes to views
        // underneath. Multi-touch events are handled by the superclass but reported as unconsumed.
        if (!isTouchEnabled() || strokes.size() == 0)
            return false;

        super.onTouchEvent(event);

        return event.getPointerCount() < 2;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (isInEditMode())
            return;
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        invalidate();
    }

    /**
     * Redraw the view when its content size changes and there are strokes to draw.
     */
    @Override
    public void onContentSizeChanged(int deltaX, int deltaY) {
        super.onContentSizeChanged(deltaX, deltaY);

        if (strokes.size() != 0)
            invalidate();
    }

    /**
     * Keeps the view matrix and its inverse in sync, and maps the tracked touches through the inverse.
     */
    @Override
    public void onMatrixChanged(Matrix matrix) {
        super.onMatrixChanged(matrix);
        viewMatrix.set(matrix);
        // The inverse is recomputed on every matrix change so that tracked touches stay in dot
        // coordinates.
        viewMatrix.invert(inverseMatrix);
        gestureTracker.transform(inverseMatrix);
    }

    /**
     * Adds count face points from start as one stroke.
     */
    public void addDotGroup(FacePoint[] points, int start, int count, boolean closed) {
        Point2f[] stroke = new Point2f[count];
        for (int i = 0; i < count; i++) {
            stroke[i] = new Point2f();
            stroke[i].x = points[start + i].x;
            stroke[i].y = points[start + i].y;
        }
        addStrokeRange(stroke, 0, count, closed);
    }

    /**
     * The dots of a stroke as x, y pairs, rounded to whole pixels.
     */
    public int[] getDotGroup(int strokeSel) {
        Point2d[] points = getStrokePoints(strokeSel);
        int[] xy = new int[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            xy[2 * i] = (int) Math.round(points[i].x);
            xy[2 * i + 1] = (int) Math.round(points[i].y);
        }
        return xy;
    }

    /**
     * Puts a dot being dragged back where the drag began and drops it.
     */
    public void cancelDrag() {
        if (gestureListener != null)
            gestureListener.onReset();
        if (selection.selectedDot != null)
            selection.clearSelection();
        invalidate();
    }

    /**
     * Sizes the dots after a feature of the image (radius in image pixels): at the fitting zoom a
     * dot is no larger than the feature.
     */
    public void setDotScale(float imageRadius) {
        float fit = imageRadius * getBaseScale();
        setNormalRadius(Math.min(DeviceUtils.toPixels(5), fit));
        setSelectedRadius(Math.min(DeviceUtils.toPixels(7), fit * 1.4f));
    }

    /**
     * Tracks the currently selected dot in a DotView and moves it while the gesture drags.
     * 
     * @see DotView
     * 
     */
    public static class DotSelection implements GestureDetector.PressListener, GestureDetector.ReleaseListener {
        /**
         * The currently selected dot object, or NULL if there is none.
         */
        Point2d selectedDot;

        /**
         * The position of the selected dot before the current drag.
         */
        Point2f anchorPoint;

        Point2f startPoint;

        Point2f lastPoint;

        Point2f deltaPoint;

        boolean armed;

        /**
         * Whether a dot is currently selected.
         */
        boolean hasSelection;

        Point2f scratchPoint = new Point2f();
        Point2f tempPoint = new Point2f();

        GestureDetector gestureDetector;
        int moveCount;

        public DotSelection() {
            anchorPoint = new Point2f();
            startPoint = new Point2f();
            lastPoint = new Point2f();
            deltaPoint = new Point2f();
            armed = false;
            hasSelection = false;
            
            gestureDetector = new GestureDetector();
            gestureDetector.setPressListener(this);
            gestureDetector.setReleaseListener(this);
            gestureDetector.setEnabled(false);
        }

        /**
         * Does not check the given dot for validity!
         */
        public void setSelectedDot(Point2d dot) {
            // The anchor is captured here, so later presses move the dot relative to where it was
            // selected.
            selectedDot = dot;
            anchorPoint.setFrom(selectedDot);
            moveCount = 0;
            hasSelection = true;
        }

        public Point2d getSelectedDot() {
            return selectedDot;
        }
        
        public void handleGesture(TouchList touches){
            gestureDetector.process(touches);
            
            // When a finished touch list arrives with a dot still selected, the dot is put back at
            // its anchor and deselected.
            if (touches.isFinished() && selectedDot != null) {
                selectedDot.setFrom(anchorPoint);
                selectedDot = null;
            }
        }

        @Override
        public void onPress(GestureDetector source, Point2f newPoint) {
            // newPoint is applied as an offset from the anchor, not as an absolute position. An
            // anchor of (10,20) with newPoint (3,-2) puts the dot at (13,18).
            selectedDot.setFrom(anchorPoint);
            selectedDot.add(newPoint);
        }

        @Override
        public void onRelease(GestureDetector source) {            
            // This commits the dragged position as the new anchor. A later finished gesture
            // restores the dot to this anchor rather than to where the drag began.
            anchorPoint.setFrom(selectedDot);
        }
        
        /**
         * A dot must be selected. The detector is cancelled and the dot returned to its anchor
         * before it is dropped.
         */
        public void clearSelection() {
            gestureDetector.cancel();
            selectedDot.setFrom(anchorPoint);
            selectedDot = null;
            hasSelection = false;            
        }

        /**
         * Unlike clearSelection, this drops the dot where it is, without restoring its anchor.
         */
        public void reset() {
            selectedDot = null;
            hasSelection = false;
        }
    }

}
