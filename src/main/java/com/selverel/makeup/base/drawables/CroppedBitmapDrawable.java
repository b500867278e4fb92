/*
 * Draws a chosen rectangle of a bitmap at its own pixel size, optionally over a background color.
 * Each constructor goes through initialize, which checks the bitmap, builds a filtering paint and
 * lets setSourceRect fill both rectangles. draw maps sourceRect onto destRect, which starts at the
 * canvas origin rather than following getBounds.
 */
package com.selverel.makeup.base.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CroppedBitmapDrawable extends Drawable {

  private Paint paint;

  Bitmap bitmap;
  Rect sourceRect;
  Rect destRect;
  int backgroundColor;

  public CroppedBitmapDrawable(Bitmap source, RectF srcRect) {

    // Each edge is cast to int, which drops the fraction toward zero, so (10.7, 3.2, 50.9, 40.5)
    // becomes (10, 3, 50, 40).
    Rect rect = new Rect();
    rect.left = (int) srcRect.left;
    rect.top = (int) srcRect.top;
    rect.right = (int) srcRect.right;
    rect.bottom = (int) srcRect.bottom;

    initialize(source, rect);
  }

  public CroppedBitmapDrawable(Bitmap source, Rect srcRect) {
    initialize(source, srcRect);
  }

  public CroppedBitmapDrawable(Bitmap source) {
    initialize(source, null);
  }

  private void initialize(Bitmap source, Rect srcRect) {
    if (source == null) throw new RuntimeException("Bitmap is null.");
    if (source.isRecycled()) throw new RuntimeException("Bitmap is recycled.");

    // The bitmap must be assigned before setSourceRect runs, because a null rectangle reads the
    // bitmap's size.
    bitmap = source;

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);

    sourceRect = new Rect();
    destRect = new Rect();

    setSourceRect(srcRect);

    backgroundColor = 0x00000000;
  }

  public void setBackgroundColor(int color) {
    this.backgroundColor = color;
  }

  /**
   * Copies the edges instead of keeping the caller's Rect, and null selects the whole bitmap. The
   * destination takes the same size at (0, 0), so a 40x30 crop draws 1:1 into (0, 0, 40, 30).
   */
  public void setSourceRect(Rect srcRect) {
    if (srcRect == null) {
      sourceRect.left = 0;
      sourceRect.top = 0;
      sourceRect.right = bitmap.getWidth();
      sourceRect.bottom = bitmap.getHeight();
    } else {
      sourceRect.left = srcRect.left;
      sourceRect.top = srcRect.top;
      sourceRect.right = srcRect.right;
      sourceRect.bottom = srcRect.bottom;
    }

    destRect.left = 0;
    destRect.top = 0;
    destRect.right = sourceRect.width();
    destRect.bottom = sourceRect.height();
  }

  @Override
  public int getIntrinsicWidth() {
    return sourceRect.width();
  }

  @Override
  public int getIntrinsicHeight() {
    return sourceRect.height();
  }

  @Override
  public void draw(Canvas canvas) {
    // drawColor fills the canvas's whole clip, not only destRect; it is skipped when the top alpha
    // byte is zero, as with the default color.
    int alpha = (backgroundColor >>> 24) & 0xff;
    if (alpha > 0) canvas.drawColor(backgroundColor);

    canvas.drawBitmap(bitmap, sourceRect, destRect, paint);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter cf) {}
}
