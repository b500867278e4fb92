/*
 * Animates a row of dots that light up one after another from left to right, then all go dark and
 * start again. Each draw derives the lit index from the time elapsed on clock and lays the dots
 * out evenly across the bounds. It ends with invalidateSelf, so frames keep being requested for as
 * long as the drawable is drawn. The shape, count and period setters do not invalidate, so their
 * changes appear on the next of those frames.
 */
package com.selverel.makeup.base.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.selverel.utils.FrameTimer;

public class DotsIndicatorDrawable extends Drawable {

  private static final String TAG = DotsIndicatorDrawable.class.getSimpleName();

  public enum Shape {
    CIRCLE, RECTANGLE
  };

  FrameTimer clock = new FrameTimer();

  int dotCount = 10;
  int activeIndex = -1;
  Shape shape = Shape.RECTANGLE;
  double spacingRatio = 0.2;
  Paint paint;
  int inactiveColor, activeColor;
  long periodMillis;

  public DotsIndicatorDrawable() {
    super();
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    inactiveColor = Color.DKGRAY;
    activeColor = Color.WHITE;
    periodMillis = 200;
  }

  /**
   * Steps once per periodMillis through dotCount + 1 phases and subtracts one, giving a range of
   * -1 to dotCount - 1. With 10 dots and 200 ms, 2500 ms gives 12 % 11 - 1 = 0, so only the first
   * dot is lit. At 0 ms the result is -1 and every dot is dark.
   */
  private void updateActiveIndex() {
    activeIndex = (int) ((clock.elapsedMillis() / periodMillis) % (dotCount + 1)) - 1;
    if (activeIndex == dotCount) {
      activeIndex--;
    }
  }

  public void setSpacingRatio(double spacing) {
    if (spacing < 0) spacing = 0;
    if (spacing > 0.5) spacing = 0.5;
    this.spacingRatio = spacing;
    invalidateSelf();
  }

  public void setColors(int lit, int unlit) {
    activeColor = lit;
    inactiveColor = unlit;
    invalidateSelf();
  }

  public void setShape(Shape shape) {
    this.shape = shape;
  }

  public void setDotCount(int count) {
    dotCount = count;
  }

  public void setPeriodMillis(long p) {
    periodMillis = p;
  }

  /**
   * One full pass through all phases, including the all-dark one: 11 x 200 = 2200 ms with the
   * defaults.
   */
  public long getCycleDuration() {
    return (dotCount + 1) * periodMillis;
  }

  public void restartClock() {
    clock.reset();
  }

  @Override
  public void draw(Canvas canvas) {
    updateActiveIndex();
    Rect bounds = this.getBounds();
    
    // dotCount must be positive because it divides the width. For 200x20 bounds, 10 dots and ratio
    // 0.2, each slot is 20 px wide, padding is 4, the circle radius is 6, and a rectangle spans 12
    // px inside its slot.
    int dotWidth = bounds.width() / dotCount;
    int h = bounds.height();
    int objectSize = Math.min(dotWidth, h);
    int paddingPixels = (int) (objectSize * spacingRatio);
    float radius = (objectSize / 2) - paddingPixels;

    paint.setColor(this.activeColor);
    for (int x = 0; x <= activeIndex; x += 1) {
      if (shape == Shape.CIRCLE) {
        canvas.drawCircle((bounds.left + (x * dotWidth) + dotWidth / 2),
            (bounds.top + h / 2), radius, paint);
      } else if (shape == Shape.RECTANGLE) {
        float left = (bounds.left + (x * dotWidth) + paddingPixels);
        float top = (bounds.top + paddingPixels);
        float right = left + dotWidth - (paddingPixels * 2);
        float bottom = top + h - (paddingPixels * 2);
        canvas.drawRect(left, top, right, bottom, paint);
      }
    }

    paint.setColor(inactiveColor);
    for (int x = activeIndex + 1; x < dotCount; x += 1) {
      if (shape == Shape.CIRCLE) {
        canvas.drawCircle((bounds.left + (x * dotWidth) + dotWidth / 2),
            (bounds.top + h / 2), radius, paint);
      } else if (shape == Shape.RECTANGLE) {
        float left = (bounds.left + (x * dotWidth) + paddingPixels);
        float top = (bounds.top + paddingPixels);
        float right = left + dotWidth - (paddingPixels * 2);
        float bottom = top + h - (paddingPixels * 2);
        canvas.drawRect(left, top, right, bottom, paint);
      }
    }

    this.invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
    Log.w(TAG, "setAlpha not used");
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    Log.w(TAG, "setAlpha not used");
  }
}
