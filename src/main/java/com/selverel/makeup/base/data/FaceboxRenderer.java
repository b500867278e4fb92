/*
 * Paints white, blurred feature shapes from a FacePoints2 into a bitmap the size of a face box,
 * and crops background images to that same box. setBounds must succeed before render or drawImage
 * does anything, and markDirty forces another setBounds. render draws both eye shapes first,
 * because their heights set the brow stroke width, then the brows and the mouth. Each step refills
 * the shared faceRect and facePath and resets the shared matrix. render returns a new bitmap,
 * while drawImage keeps its crop in the field that getBitmap returns.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.bitmap.BitmapLoader;

public class FaceboxRenderer {

    private final String TAG = FaceboxRenderer.class.getSimpleName();

    /**
     * Shared by the eye and mouth draws; each of them replaces the blur mask filter before
     * drawing, so no blur carries over between steps.
     */
    Paint fillPaint = new Paint();

    Paint strokePaint;
    Path facePath;
    RectF faceRect;
    Matrix transform;
    /**
     * Holds the drawImage crop, not render output; it is null until drawImage runs and again after
     * recycle.
     */
    Bitmap bitmap;
    Canvas canvas;

    Rect bounds;

    /**
     * Starts true and stays true until setBounds gets a valid array; render and drawImage refuse
     * to work while it is set.
     */
    boolean dirty;

    public FaceboxRenderer() {
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        facePath = new Path();
        faceRect = new RectF();
        transform = new Matrix();

        bitmap = null;
        canvas = null;

        bounds = new Rect();

        dirty = true;
    }

    /**
     * Null arrays and arrays not of length four are ignored, which keeps the old box and the dirty
     * flag; {100, 80, 300, 330} gives a 200 by 250 box.
     */
    public void setBounds(int[] bounds) {
        if (bounds == null || bounds.length != 4) return;
        this.bounds.left = bounds[0];
        this.bounds.top = bounds[1];
        this.bounds.right = bounds[2];
        this.bounds.bottom = bounds[3];
        dirty = false;
    }

    /**
     * <p>Draws blurred feature region masks into a new bitmap the size of
     * the face box.</p>
     *
     * @param fp face points to draw from
     * @return the new bitmap, or null when there are no points, the face box
     * is outdated or empty
     */
    public Bitmap render(FacePoints2 fp) {
        if (fp == null || dirty) return null;
        int w = bounds.width();
        int h = bounds.height();

        if (w == 0 || h == 0) return null;
        Bitmap bitmap = BitmapLoader.createBitmap(w, h, Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // Eye heights of 20 and 24 sum to 44 and halve to a 22 pixel brow stroke.
        float height = 0;

        height += drawCheekBlur(canvas, fp, true);
        height += drawCheekBlur(canvas, fp, false);
        height /= 2f;
        drawStroke(canvas, fp, height, true);
        drawStroke(canvas, fp, height, false);
        drawJawBlur(canvas, fp);

        return bitmap;
    }

    /**
     * Returns the live Rect, so caller edits change the box that later draws use; when dirty it
     * only logs.
     */
    public Rect getBounds() {
        if (dirty) Log.w(TAG, "Facebox needs to be updated.");
        return bounds;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /*
  draw strokes
   */
    private void drawStroke(Canvas canvas, FacePoints2 fp, float height, boolean left) {
        fp.fillBrowBounds(faceRect, left);
        fp.buildBrowPath(facePath, left);
        transform.reset();
        // Scales the brow path 10 percent wider about its own centre, then moves it from image to
        // box coordinates.
        transform.postTranslate(-faceRect.centerX(), -faceRect.centerY());
        transform.postScale(1.1f, 1.0f);
        transform.postTranslate(faceRect.centerX(), faceRect.centerY());
        transform.postTranslate(-bounds.left, -bounds.top);
        facePath.transform(transform);

        float strokeWidth = height / 1.0f;
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setMaskFilter(new BlurMaskFilter(strokeWidth / 4f, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(facePath, strokePaint);
    }

    /*
    draw cheek blur
     */
    private float drawCheekBlur(Canvas canvas, FacePoints2 fp, boolean left) {

        fp.fillEyeBounds(faceRect, left);
        fp.buildEyePath(facePath, left);
        // Shifts the pivot by a fifth of the box width, to +x for the left side and -x for the
        // right: a 50 by 20 box centred at (200, 150) scales about (210, 150) on the left.
        float changeWidth = 0f;
        float x = faceRect.centerX();
        float y = faceRect.centerY();
        float dx = faceRect.width() / 5f;
        changeWidth += left ? dx : -dx;
        x += changeWidth;

        transform.reset();
        transform.postTranslate(-x, -y);
        transform.postScale(1.4f, 1.8f);
        transform.postTranslate(x, y);
        transform.postTranslate(-bounds.left, -bounds.top);
        facePath.transform(transform);

        // A 50 by 20 box gives a blur radius of 20/6, about 3.3, and the unscaled height 20 is
        // returned.
        float blurStrength = Math.min(faceRect.width(), faceRect.height()) / 6f;
        fillPaint.setMaskFilter(new BlurMaskFilter(blurStrength, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(facePath, fillPaint);
        return faceRect.height();
    }

    private void drawJawBlur(Canvas canvas, FacePoints2 fp) {
        fp.fillMouthBounds(faceRect);
        fp.buildMouthPath(facePath);
        transform.reset();
        transform.postTranslate(-faceRect.centerX(), -faceRect.centerY());
        transform.postScale(1.1f, 1.1f);
        transform.postTranslate(faceRect.centerX(), faceRect.centerY());
        transform.postTranslate(-bounds.left, -bounds.top);
        facePath.transform(transform);

        float blurStrength = Math.min(faceRect.width(), faceRect.height()) / 8f;
        fillPaint.setMaskFilter(new BlurMaskFilter(blurStrength, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(facePath, fillPaint);
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = null;
        canvas = null;
    }

    public void drawImage(Bitmap background) {
        if (dirty) {
            Log.w(TAG, "Facebox needs to be updated.");
            return;
        }
        int width = bounds.width();
        int height = bounds.height();
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = BitmapLoader.createBitmap(width, height, Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        // Drawing at the negated box corner puts image pixel (left, top) at (0, 0); a box starting
        // at (100, 80) draws the image at (-100, -80).
        canvas.drawBitmap(background, -bounds.left, -bounds.top, null);
    }

    public void markDirty() {
        dirty = true;
    }
}
