/*
 * Draws a white box with a thin grey outline, inset inside the drawable's bounds, with a
 * triangular pointer on one side whose tip touches that side of the bounds. draw picks one of four
 * path builders from the current edge. Each builder rebuilds the single shared Path from the
 * bounds and the fractional fields, and draw then fills and strokes it. setEdge changes which side
 * carries the pointer and where along that side the tip sits, then asks the host to redraw.
 */
package com.selverel.lakme.makeuppro.layout.tutorial;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.selverel.math.MathUtils;

public class EdgeArrowDrawable extends Drawable
{


    /**
     * Fraction of the bounds width trimmed from every side to get the box; it is taken from the
     * width even for the top and bottom sides.
     */
    float inset = 0.1f;

    float cornerRatio = 0.1f;

    /**
     * Fraction along the chosen edge, measured from the bounds' left or top, where the tip sits;
     * 0.6 on a top edge 200 wide puts the tip at left + 120.
     */
    float position = 0.6f;

    /**
     * Base width as a fraction of the edge length (width for top and bottom, height for left and
     * right); half of it is laid out on each side of the base centre.
     */
    float arrowWidth = 0.1f;

    /**
     * Only feeds the clamp bounds for the base centre, as a fraction of the same edge length; the
     * tip always reaches the bounds edge itself.
     */
    float arrowHeight = 0.1f;

    public enum Edge { LEFT_EDGE, TOP_EDGE, RIGHT_EDGE, BOTTOM_EDGE }

    Edge edge = Edge.TOP_EDGE;

    Paint fillPaint;
    Paint strokePaint;

    /**
     * Reused across draws; each build method resets it first, so no segments from an earlier shape
     * remain.
     */
    Path path;

    public EdgeArrowDrawable()
    {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xFF7E7E7E);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a one-pixel hairline, whatever the canvas scale.
        strokePaint.setStrokeWidth(0F);

        path = new Path();

    }

    /**
     * Stores the side and the tip fraction, then calls invalidateSelf so the host redraws with the
     * new pointer.
     */
    public void setEdge(Edge edge, float position)
    {
        MathUtils.clamp(position, 1.0F, 0.0F);

        this.edge = edge;
        this.position = position;

        invalidateSelf();
    }

    /**
     * Unlike setEdge, this does not invalidate, so the new inset only shows on the next draw.
     */
    public void setInset(float inset)
    {
        MathUtils.clamp(inset, 0.5F, 0.0F);

        this.inset = inset;
    }

    public void setCornerRatio(float ratio)
    {
        MathUtils.clamp(ratio, 0.5F, 0.0F);

        this.cornerRatio = ratio;
    }


    @Override
    public void draw(Canvas canvas)
    {
        Rect r = getBounds();


        // The path is rebuilt on every draw from the current bounds, so a change of bounds needs
        // no extra step before drawing.
        switch (edge)
        {
            case TOP_EDGE:
                buildTopPath(r);
                break;
            case BOTTOM_EDGE:
                buildBottomPath(r);
                break;
            case LEFT_EDGE:
                buildLeftPath(r);
                break;
            case RIGHT_EDGE:
                buildRightPath(r);
                break;
        }

        // The fill goes first and the stroke second on the same path, so the grey outline lies on
        // top of the white body.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);

    }

    /**
     * Worked example with bounds (0,0)-(200,100) and the default fields: w=200, b=20, aw=10,
     * ah=20, so the box runs from (20,20) to (180,80), the tip is at (120,0) and the base spans
     * x=110 to 130 on y=20.
     */
    void buildTopPath(Rect r)
    {
        final int w  = r.right - r.left;
        final int h = r.bottom - r.top;
        final int m = (int) ((w - h) * 0.5);
        final int b = (int) ((r.right - r.left) * inset);
        final int aw = (int) (arrowWidth * w * 0.5);
        final int ah = (int) (arrowHeight * w);

        final int y0 = r.top + b ;
        final int y1 = r.bottom - b;
        final int x0 = r.left + b;
        final int x1 = r.right - b;

        final int ty = r.top;
        final int tx = r.left + (int) (w * position);
        // In the example, 120 already lies between the bounds 30 and 150. If the clamp moves abx,
        // only the base shifts; the tip stays at tx, so the pointer slants.
        final int abx = MathUtils.clamp(tx, ah + aw, x1 - ah - aw);


        path.reset();
        // The outline runs along the top edge with the pointer cut into it, then down the right
        // side, across the bottom and closes up the left side.
        path.moveTo(x0, y0);

        // arrow
        path.lineTo(abx - aw, y0);
        path.lineTo(tx, ty);
        path.lineTo(abx + aw, y0);

        path.lineTo(x1, y0);

        // box
        path.lineTo(x1, y1);
        path.lineTo(x0, y1);
        path.close();

    }

    /**
     * The same scheme turned sideways: pointer sizes come from the height, the tip lies on r.left
     * at the position fraction down the height, and the pointer is cut into the left side on the
     * way back up after the box's other three sides.
     */
    void buildLeftPath(Rect r)
    {
        final int w  = r.right - r.left;
        final int h = r.bottom - r.top;
        final int m = (int) ((w - h) * 0.5);
        final int b = (int) ((r.right - r.left) * inset);
        final int aw = (int) (arrowWidth * h * 0.5);
        final int ah = (int) (arrowHeight * h);

        final int y0 = r.top + b;
        final int y1 = r.bottom - b;
        final int x0 = r.left + b;
        final int x1 = r.right - b;

        final int tx = r.left;
        final int ty = r.top + (int) (h * position);
        final int aby = MathUtils.clamp(ty, ah + aw, y1 - ah - aw);

        path.reset();
        path.moveTo(x0, y0);

        // box
        path.lineTo(x1, y0);
        path.lineTo(x1, y1);
        path.lineTo(x0, y1);
        path.lineTo(x0, aby + aw);

        // arrow
        path.lineTo(tx, ty);
        path.lineTo(x0, aby - aw);

        path.close();

    }


    /**
     * The pointer sits on the bottom side, which is traced from right to left, so the base point
     * at abx + aw comes before the tip.
     */
    void buildBottomPath(Rect r)
    {
        final int w  = r.right - r.left;
        final int h = r.bottom - r.top;
        final int m = (int) ((w - h) * 0.5);
        final int b = (int) ((r.right - r.left) * inset);

        // arrow height and width
        final int aw = (int) (arrowWidth * w * 0.5);
        final int ah = (int) (arrowHeight * w);

        // box top, bottom, left, rigth
        final int y0 = r.top + b;
        final int y1 = r.bottom - b;
        final int x0 = r.left + b;
        final int x1 = r.right - b;

        // arrow tip y and x
        final int ty = r.bottom;
        final int tx = r.left + (int) (w * position);
        final int abx = MathUtils.clamp(tx, ah + aw, x1 - ah - aw);


        path.reset();
        path.moveTo(x0, y0);

        // box
        path.lineTo(x1, y0);
        path.lineTo(x1, y1);

        // arrow
        path.lineTo(abx + aw, y1);
        path.lineTo(tx, ty);
        path.lineTo(abx - aw, y1);

        // box
        path.lineTo(x0, y1);
        path.close();

    }

    /**
     * The pointer is cut into the right side on the way down, between aby - aw and aby + aw, and
     * its tip sits on r.right.
     */
    void buildRightPath(Rect r)
    {
        final int w  = r.right - r.left;
        final int h = r.bottom - r.top;
        final int m = (int) ((w - h) * 0.5);
        final int b = (int) ((r.right - r.left) * inset);
        final int aw = (int) (arrowWidth * h * 0.5);
        final int ah = (int) (arrowHeight * h);

        final int y0 = r.top + b;
        final int y1 = r.bottom - b;
        final int x0 = r.left + b;
        final int x1 = r.right - b;

        final int tx = r.right;
        final int ty = r.top + (int) (h * position);
        final int aby = MathUtils.clamp(ty, ah + aw, y1 - ah - aw);

        path.reset();
        path.moveTo(x0, y0);

        // box
        path.lineTo(x1, y0);
        path.lineTo(x1, aby - aw);

        // arrow
        path.lineTo(tx, ty);
        path.lineTo(x1, aby + aw);

        // box
        path.lineTo(x1, y1);
        path.lineTo(x0, y1);

        path.close();

    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter ( ColorFilter cf)
    {
    }

    @Override
    public int getOpacity ()
    {
        return PixelFormat.UNKNOWN;
    }

}
