/*
 * Draws nothing itself: drawing it only clips the canvas to a rounded rectangle matching the
 * bounds. That clip limits whatever is drawn on the same canvas afterwards until it is restored.
 * onBoundsChange rebuilds the path, and draw applies it.
 */
package com.selverel.makeup.base.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedClipDrawable extends Drawable {

  float radiusRatio;
  Path clipPath;
  int failureCount;

  public RoundedClipDrawable(float radiusRatio) {
    super();

    this.radiusRatio = radiusRatio;
    this.clipPath = new Path();
    this.failureCount = 0;
  }

  @Override
  public void draw(Canvas canvas) {
    // stop trying to clip after the second failure
    if (failureCount <= 1) {
      try {
        canvas.clipPath(clipPath);
      } catch (UnsupportedOperationException e) {
        // Only UnsupportedOperationException is counted, and logFailure runs only on the second
        // one, so it is called at most once.
        failureCount += 1;
        if (failureCount == 2) {
          logFailure(e);
        }
      }
    }
  }

  static void logFailure(Throwable e) {
  }

  @Override
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter cf) {}

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);

    bounds = getBounds();
    // The radius scales with the shorter side and is at least 3 px. A ratio of 0.1 on 200x80 gives
    // 8, while on 20x20 it gives 2, which is raised to 3.
    float radius = radiusRatio * (float) Math.min(bounds.width(), bounds.height());
    if (radius < 3) radius = 3;

    clipPath.rewind();
    clipPath.addRoundRect(new RectF(bounds), radius, radius, Path.Direction.CW);
  }
}
