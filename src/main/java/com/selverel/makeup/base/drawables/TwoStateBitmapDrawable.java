/*
 * Draws one of two bitmaps stretched to the bounds and switches between them on request. state
 * picks primaryBitmap or secondaryBitmap in draw, and a missing bitmap draws nothing. The show and
 * set methods invalidate only when the visible image changes. The intrinsic size comes from the
 * primary bitmap, or is -1 when there is none.
 */
package com.selverel.makeup.base.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;

public class TwoStateBitmapDrawable extends Drawable {

  Paint paint = new Paint();

  /**
   * The quality setters do not invalidate, so the change shows on the next redraw.
   */
  public void setHighQuality() {
    paint.setDither(true);
    paint.setFilterBitmap(true);
  }

  public void setLowQuality() {
    paint.setDither(false);
    paint.setFilterBitmap(false);
  }

  Bitmap primaryBitmap, secondaryBitmap;

  public TwoStateBitmapDrawable() {
    super();
    
    paint.setDither(true);
    paint.setFilterBitmap(true);
  }

  Runnable invalidateTask;
  Handler handler;

  /**
   * Posts an invalidateSelf() call through a lazily created handler.
   */
  public void postInvalidate() {
    if (invalidateTask == null) {
      invalidateTask = new Runnable() {
        @Override
        public void run() {
          invalidateSelf();
        }
      };
    }
    if (handler == null) {
      // new Handler() binds to the Looper of the thread making the first call, so that thread must
      // have one. Later posts run invalidateSelf on that thread.
      handler = new Handler();
    }
    handler.post(invalidateTask);
  }

  int state = STATE_PRIMARY;

  public static final int STATE_SECONDARY = 1;
  public static final int STATE_PRIMARY = 2;

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    Bitmap bitmap = null;

    if (state == STATE_PRIMARY) {
      bitmap = primaryBitmap;
    }

    if (state == STATE_SECONDARY) {
      bitmap = secondaryBitmap;
    }

    if (bitmap != null) canvas.drawBitmap(bitmap, null, bounds, paint);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter cf) {}
  
  @Override
  public int getIntrinsicWidth() { return primaryBitmap == null ? -1 : primaryBitmap.getWidth(); }

  @Override
  public int getIntrinsicHeight() { return primaryBitmap == null ? -1 : primaryBitmap.getHeight(); }

  public void showSecondary() {
    // Refuses to switch while no secondary bitmap is set, so toggle then stays on the primary.
    if (state == STATE_SECONDARY || secondaryBitmap == null) return;
    state = STATE_SECONDARY;
    invalidateSelf();
  }

  public void showPrimary() {
    if (state == STATE_PRIMARY) return;
    state = STATE_PRIMARY;
    invalidateSelf();
  }

  public boolean isShowingSecondary() {
    return state == STATE_SECONDARY;
  }

  public void setSecondaryBitmap(Bitmap b) {
    secondaryBitmap = b;
    if (state == STATE_SECONDARY) invalidateSelf();
  }

  public void setPrimaryBitmap(Bitmap b) {
    primaryBitmap = b;
    if (state == STATE_PRIMARY) invalidateSelf();
  }

  public Bitmap getPrimaryBitmap() { return primaryBitmap; }
  public Bitmap getSecondaryBitmap() { return secondaryBitmap; }

  public void toggle() {
    if (state == STATE_PRIMARY) {
      showSecondary();
    } else {
      showPrimary();
    }
  }

  /**
   * Recycles both bitmaps and clears the references. Afterwards draw shows nothing and the
   * intrinsic size is -1 until new bitmaps are set.
   */
  public void recycleBitmaps() {
    if (primaryBitmap != null) primaryBitmap.recycle();
    if (secondaryBitmap != null) secondaryBitmap.recycle();
    primaryBitmap = secondaryBitmap = null;
  }
}
