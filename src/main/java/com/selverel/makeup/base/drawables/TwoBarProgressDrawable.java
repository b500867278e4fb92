/*
 * Draws two horizontal bars whose opacity follows the displayed progress from ProgressBase. Their
 * right edges are 40% and 80% of bounds.right, not of the width, so they differ from those
 * fractions of the width when bounds.left is not zero.
 */
package com.selverel.makeup.base.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.selverel.libs.graphics.ProgressBase;

public class TwoBarProgressDrawable extends ProgressBase {

  // RGB only; the alpha byte comes from the displayed progress
  int barColor = 0xFF0000;
  int barThickness = 5;

  Rect barRect = new Rect();
  Paint barPaint = new Paint();

 
  
  @Override
  public void draw(Canvas canvas) {
    updateProgress();
    double displayedProgress = getDisplayedProgress();

    // A progress of 0.5 gives alpha 127, so the paint color becomes 0x7FFF0000.
    int alpha = (int) (255 * displayedProgress);
    barPaint.setColor(barColor | (alpha << 24));

    // top, left side
    barRect.set(getBounds().left, getBounds().top, (int) (getBounds().right * 0.4),
            getBounds().top + barThickness);
    canvas.drawRect(barRect, barPaint);

    // bottom
    barRect.set(getBounds().left, getBounds().bottom - barThickness,
            (int) (getBounds().right * 0.8), getBounds().bottom);
    canvas.drawRect(barRect, barPaint);

    setRunning(false);
  }
}
