/*
 * Draws a bitmap scaled to fit its bounds, centered horizontally and resting on the bottom edge,
 * optionally as a dark translucent silhouette. draw recomputes the layout from the current bounds
 * on every call, then places the image shifted down by a fifth of the bounds height unless
 * alignTop is set. fillBounds stretches the image to the full bounds instead.
 */
package com.selverel.makeup.base.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class PenDrawable extends Drawable {

  private Paint shadowPaint;
  private Bitmap bitmap;
  private int offsetX, offsetY, drawWidth, drawHeight;
  public boolean shadowEnabled = false;
  public boolean alignTop = false;
  public boolean fillBounds = false;

  private int shadowOffset;
  private double shadowPercent = 20;

  public PenDrawable(Bitmap source) {
    this.bitmap = source;
    this.shadowPaint = new Paint();

    // SRC_ATOP keeps the bitmap's alpha but replaces its colors with translucent black, which
    // turns the image into a shadow shape.
    ColorFilter shadowFilter = new PorterDuffColorFilter(
            Color.argb(0x96, 0x00, 0x00, 0x00),
            PorterDuff.Mode.SRC_ATOP);
    shadowPaint.setColorFilter(shadowFilter);
  }

  @Override
  public void draw(Canvas canvas) {
    updateLayout();

    // A null paint draws the bitmap in its own colors. The downward shift depends only on
    // alignTop, not on shadowEnabled.
    Paint paint = shadowEnabled ? shadowPaint : null;

    int x1 = offsetX;
    int y1 = offsetY + shadowOffset;
    if (alignTop) y1 = offsetY;
    Rect rect = new Rect(x1, y1, x1 + drawWidth, y1 + drawHeight);

    canvas.drawBitmap(bitmap, null, rect, paint);
  }

  private void updateLayout() {
    double bmWidth = bitmap.getWidth();
    double bmHeight = bitmap.getHeight();
    double bmRatio = bmWidth / bmHeight;

    Rect bounds = getBounds();
    int boundsWidth = bounds.width();
    int boundsHeight = bounds.height();

    // Bounds under 10 px in either direction throw, so draw must not run before bounds are set.
    if (boundsHeight < 10) throw new IllegalArgumentException(
            "Height of PenDrawable must be larger than 10 px.");
    if (boundsWidth < 10) throw new IllegalArgumentException(
            "Width of PenDrawable must be larger than 10 px.");

    // Fits the height first and falls back to fitting the width. A 100x200 bitmap in 300x100
    // bounds gets 50x100, offsetX 125, offsetY 0 and shadowOffset 20, giving the rectangle (125,
    // 20, 175, 120). Offsets count from 0, not from bounds.left and bounds.top.
    int drawWidth = (int) (bmRatio * boundsHeight);
    int drawHeight = boundsHeight;
    if (drawWidth > boundsWidth) {
      drawWidth = boundsWidth;
      drawHeight = (int) (boundsWidth / bmRatio);
    }

    if (fillBounds) {
      drawWidth = boundsWidth;
      drawHeight = boundsHeight;
    }

    this.drawWidth = drawWidth;
    this.drawHeight = drawHeight;

    this.offsetX = (boundsWidth / 2) - (drawWidth / 2);
    this.offsetY = (boundsHeight - drawHeight);

    this.shadowOffset = (int) ((shadowPercent / 100) * boundsHeight);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter cf) {}
}
