/*
 * Strokes a fixed set of rectangles as 2 dp red outlines. The Bounds array is converted to RectFs
 * once in the constructor. draw uses those coordinates as they are, independent of getBounds, and
 * setAlpha and setColorFilter go to the shared outline paint.
 */
package com.selverel.makeup.base.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.selverel.math.Bounds;
import com.selverel.utils.DisplayUtils;

public class RectOutlineDrawable extends Drawable {

  RectF[] outlines;
  Paint outlinePaint;

  public RectOutlineDrawable(Bounds[] source) {
    super();

    // Creates one RectF per source entry; an empty array yields a drawable that draws nothing.
    outlines = new RectF[source.length];
    for (int i = 0; i < source.length; i++) {
      outlines[i] = new RectF();
      source[i].toRectF(outlines[i]);
    }

    outlinePaint = new Paint();
    outlinePaint.setAntiAlias(true);
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeWidth(DisplayUtils.dpToPx( 2));
    outlinePaint.setColor(Color.RED);
  }

  @Override
  public void draw(Canvas canvas) {
    if (outlines.length > 0) {
      for (RectF r : outlines) {
        canvas.drawRect(r, outlinePaint);
      }
    }
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
    outlinePaint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    outlinePaint.setColorFilter(cf);
  }
}
