/*
 * A Drawable that owns a bitmap and a canvas drawing into it. allocate must be called before
 * handleTouch can paint; until then, handleTouch returns false and draw paints nothing.
 * handleTouch takes points already in bitmap coordinates: a touch-down paints a dot and starts a
 * Path, each move paints a line from the last point, and with settings.filled, lifting the finger
 * closes the path and fills it. draw stretches the whole bitmap over the drawable's bounds.
 */
package com.selverel.libs.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.selverel.math.FacePoint;

/**
 * Paints touch strokes into a bitmap and draws that bitmap. A stroke is a line of the brush
 * width; with settings.filled its outline is filled when the finger lifts.
 */
public class BitmapRenderer extends Drawable {
    public BitmapPaintView.BrushSettings settings = new BitmapPaintView.BrushSettings();
    public Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    public Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Applied to both paints at the start of each handleTouch call, so a change reaches the next
     * sample; null paints normally.
     */
    public Xfermode xfermode;
    public Bitmap bitmap;

    Canvas bitmapCanvas;
    final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Path path = new Path();
    /**
     * The previous sample, recorded after every action, even one that painted nothing.
     */
    float lastX, lastY;
    boolean stroking;
    /**
     * Set on each handleTouch call for that sample alone; allocate and clear also set it.
     */
    boolean changed;

    public BitmapRenderer() {
        applySettings(settings);
    }

    public void allocate(int width, int height, Bitmap.Config config) {
        // createBitmap throws for a width or height of 0, so each size is raised to at least 1.
        bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
        // The new canvas draws into the new bitmap; the earlier bitmap and its strokes are no
        // longer used.
        bitmapCanvas = new Canvas(bitmap);
        changed = true;
    }

    public void clear() {
        if (bitmap != null) {
            // Erases the pixels only; the stroke path and stroking state stay as they are.
            bitmap.eraseColor(Color.TRANSPARENT);
            changed = true;
            invalidateSelf();
        }
    }

    /** Brush colour and width from the settings: brushPaint strokes, strokePaint fills. */
    public void applySettings(BitmapPaintView.BrushSettings s) {
        settings = s;
        brushPaint.setColor(s.color);
        // The round cap makes the drawPoint at touch-down a round dot as wide as the brush.
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(s.width);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(s.color);
        strokePaint.setStyle(Paint.Style.FILL);
    }

    /** Feeds one touch sample in bitmap coordinates; true when the bitmap was painted. */
    public boolean handleTouch(FacePoint p, int action) {
        // Cleared first, so the return value reflects only this sample.
        changed = false;
        if (bitmapCanvas == null) {
            return false;
        }
        brushPaint.setXfermode(xfermode);
        strokePaint.setXfermode(xfermode);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(p.x, p.y);
                stroking = true;
                // The dot leaves a mark even when the finger is lifted without moving.
                bitmapCanvas.drawPoint(p.x, p.y, brushPaint);
                changed = true;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Moves and lifts with no touch-down before them paint nothing.
                if (!stroking) {
                    break;
                }
                // A sample at the same point as the last one adds no zero-length segment, but a
                // lift there still fills the path.
                if (p.x != lastX || p.y != lastY) {
                    path.lineTo(p.x, p.y);
                    bitmapCanvas.drawLine(lastX, lastY, p.x, p.y, brushPaint);
                    changed = true;
                }
                if (action == MotionEvent.ACTION_UP) {
                    if (settings.filled) {
                        // Closing joins the last point back to the first, so the fill covers the
                        // area the stroke encloses.
                        path.close();
                        bitmapCanvas.drawPath(path, strokePaint);
                        changed = true;
                    }
                    stroking = false;
                }
                break;
            default:
                // Cancel and any other action end the stroke without a fill.
                stroking = false;
                break;
        }
        lastX = p.x;
        lastY = p.y;
        if (changed) {
            invalidateSelf();
        }
        return changed;
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            // A null source rect uses the whole bitmap, scaled to the bounds.
            canvas.drawBitmap(bitmap, null, getBounds(), bitmapPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells callers the drawable has no intrinsic width until allocate.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent because the bitmap starts transparent and strokes cover only part of it.
        return PixelFormat.TRANSLUCENT;
    }
}
