/*
 * Shows one of two bitmaps, a before image and an after image, in the same zoomable view, and
 * switches between them. The view hands a single composite drawable to its BitmapView parent once,
 * then routes every image change through that drawable. The composite owns both slots and an
 * integer mode that says which slot is drawn. Each visibility query first drops slots whose
 * bitmaps were recycled and then repairs the mode. Parent methods that would replace or expose the
 * composite drawable throw instead.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.selverel.libs.drawable.DrawableCallback;

public class BeforeAfterView extends BitmapView {
	
	/**
	 * The composite is held for the whole life of the view. It is created by this field
	 * initializer, which runs after the parent constructor returns and before the constructor body
	 * below.
	 */
	BeforeAfterDrawable drawables = new BeforeAfterDrawable();
	
	public BeforeAfterView(Context context) {
		this(context, null);
	}

	public BeforeAfterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// override BitmapView Drawable and add our own.
		super.setDrawable(drawables);
	}
	
	@Override
	@Deprecated
	public void setDrawable(Drawable d) {
		throw new RuntimeException("should not use this method");
	}
	
	public void setBeforeBitmap(Bitmap bmp) {
		drawables.setBeforeBitmap(getResources(), bmp);		
	}
	
	public void setAfterBitmap(Bitmap bmp) {
		drawables.setAfterBitmap(getResources(), bmp);
		// Only a new after image resets the zoom; a new before image keeps the current view.
		resetZoom();
	}
	
	public void clearBitmaps() {
		// The before slot is cleared first, so when the after slot empties both slots are null and
		// the mode falls to MODE_NONE.
		setBeforeBitmap((Bitmap)null);
		setAfterBitmap((Bitmap)null);
	}
	
	public void setAfterShown(boolean value) {
		drawables.setAfterShown(value);
	}
	
	public Bitmap getBeforeBitmap() {
		return getBitmapFromDrawable(drawables.beforeDrawable);
	}
	
	public Bitmap getAfterBitmap() {
		return getBitmapFromDrawable(drawables.afterDrawable);
	}
	
	@Override
	@Deprecated
	public Drawable getDrawable() {
		throw new RuntimeException("should not use this method");
	}

	@Override
	@Deprecated
	public Bitmap getCurrentBitmap() {
		throw new RuntimeException("should not use this method");
	}
	
	public boolean isAfterVisible() {
		return drawables.isAfterVisible();
	}
	
	public boolean isBeforeVisible() {
		return drawables.isBeforeVisible();
	}
	
	public boolean toggleBeforeAfter() {
		// When only the after slot is filled, setAfterShown(false) still yields MODE_AFTER, so the
		// toggle stays on the after image and returns true.
		if(isBeforeVisible()) {
			setAfterShown(true);
		} else {
			setAfterShown(false);
		}
		return isAfterVisible();
	}
	
	
	/**
	 * Draws one slot at a time: the mode picks either the after drawable or the before drawable,
	 * never both, and MODE_NONE draws nothing.
	 */
	static class BeforeAfterDrawable extends Drawable {
		/*
		 * new mode system
		 */
		public final static int MODE_NONE		= 0;
		public final static int MODE_BEFORE 	= 1;
		public final static int MODE_AFTER 		= 2;
		
		static private final String TAG = "BeforeAfterDrawable";
		
		Drawable beforeDrawable;
		Drawable afterDrawable;
		
		int mode = MODE_NONE;
		
		/**
		 * Set as the callback of each child drawable while it sits in a slot, and removed from it
		 * when the slot is replaced.
		 */
		DrawableCallback callback = new DrawableCallback(this);
		
		@Override
		public void draw(Canvas canvas) {
			
			// The mode falls back by direct assignment, without invalidating, because drawing is
			// already under way.
			if(afterDrawable == null && mode == MODE_AFTER) {
				mode = MODE_BEFORE;
			}
			
			// Both checks call refreshMode, so a recycled bitmap is dropped here before it can be
			// drawn.
			if(isAfterVisible()) {
				afterDrawable.draw(canvas);
			}
			
			if(isBeforeVisible()) {
				beforeDrawable.draw(canvas);
			}
		}

		@Override
		public int getOpacity() {
			return 0;
		}

		@Override
		public void setAlpha(int alpha) {
			
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			
		}
		
		@Override
		public void onBoundsChange(Rect bounds) {
			// The children share the composite's bounds, and the invalidation asks the host to
			// redraw at the new size.
			if(beforeDrawable != null) {
				beforeDrawable.setBounds(bounds);
			}
			
			if(afterDrawable != null) {
				afterDrawable.setBounds(bounds);
			}
			
			invalidateSelf();
		}
		
		@Override
		public int getIntrinsicWidth () {
			// The result is the largest of the before drawable's intrinsic width, its raw bitmap
			// width and the after drawable's intrinsic width, or -1 when both slots are empty.
			// Example: a before BitmapDrawable density-scaled to 540 over a 1080 pixel bitmap,
			// with an 800 wide after image, gives 1080.
			int intrinsicWidth = -1;
			
			if(beforeDrawable != null) {
				intrinsicWidth = beforeDrawable.getIntrinsicWidth();
				Bitmap bmp = BitmapView.getBitmapFromDrawable(beforeDrawable);
				if(bmp != null) {
					if(bmp.getWidth() > intrinsicWidth) {
						intrinsicWidth = bmp.getWidth();
					}
				}

			}
			
			if(afterDrawable != null) {
				int afterWidth = afterDrawable.getIntrinsicWidth();
				if(afterWidth > intrinsicWidth) {
					intrinsicWidth = afterWidth;
				}
			}
			
			return intrinsicWidth;
		}
		
		@Override
		public int getIntrinsicHeight () {
			// Same rule as the width: the before intrinsic height, the raw before bitmap height
			// and the after intrinsic height, largest wins, and -1 when both slots are empty.
			int intrinsicHeight = -1;
			
			if(beforeDrawable != null) {
				intrinsicHeight = beforeDrawable.getIntrinsicHeight();
				Bitmap bmp = BitmapView.getBitmapFromDrawable(beforeDrawable);
				if(bmp != null) {
					if(bmp.getHeight() > intrinsicHeight) {
						intrinsicHeight = bmp.getHeight();
					}
				}
			}
			
			if(afterDrawable != null) {
				int afterHeight = afterDrawable.getIntrinsicHeight();
				if(afterHeight > intrinsicHeight) {
					intrinsicHeight = afterHeight;
				}
			}
			
			return intrinsicHeight;
		}
		
		// drops recycled bitmaps and falls back to a mode that can still be drawn
		public void refreshMode() {
			if(afterDrawable != null) {
				Bitmap bmp = BitmapView.getBitmapFromDrawable(afterDrawable);
				
				if(bmp != null && bmp.isRecycled()) {
					// Null resources are fine here because a null bitmap only clears the slot.
					setAfterBitmap(null, null);
				}
			}
			
			if(beforeDrawable != null) {
				Bitmap bmp = BitmapView.getBitmapFromDrawable(beforeDrawable);
				
				if(bmp != null && bmp.isRecycled()) {
					setBeforeBitmap(null, null);
				}
			}
			
			// Both branches call setAfterShown(false), which picks MODE_BEFORE, MODE_AFTER when only
			// the after slot is filled, or MODE_NONE once both slots are empty.
			if(afterDrawable == null && mode == MODE_AFTER) {
				setAfterShown(false);
			}

						
			if(beforeDrawable == null && mode == MODE_BEFORE) {
				setAfterShown(false);
			}
		}
		
		public boolean isBeforeVisible() {
			refreshMode();
			return mode == MODE_BEFORE;
		}
		
		public boolean isAfterVisible() {
			refreshMode();
			return mode == MODE_AFTER;
		}
		
		/**
		 * Detaches the old drawable's callback so it can no longer invalidate this drawable. A
		 * null bitmap only clears the slot. With no after image, or while nothing is shown, the
		 * mode is forced to MODE_BEFORE so the new bitmap shows.
		 */
		public void setBeforeBitmap(Resources resources, Bitmap bmp) {
			
			boolean removed = false;
			
			if(beforeDrawable != null) {
				beforeDrawable.setCallback(null);
				beforeDrawable = null;
				
				removed = true;
			} 
			
			if(bmp == null) {
				if(removed && isBeforeVisible()) {
					invalidateSelf();
				}
			} else {
				// Bounds are copied from the composite so the new image lines up with the after
				// image without waiting for a bounds change.
				beforeDrawable = new BitmapDrawable(resources, bmp);
				beforeDrawable.setBounds(getBounds());
				beforeDrawable.setCallback(callback);
				
				if(afterDrawable == null || mode == MODE_NONE) {
					setAfterShown(false);
				}
				
				invalidateSelf();
			}
		}
		
		public void setAfterBitmap(Resources resources, Bitmap bmp) {
			// Detaching first stops the old drawable from invalidating this composite once it is
			// replaced.
			if(afterDrawable != null) {
				afterDrawable.setCallback(null);
				afterDrawable = null;
			} 
			
			if(bmp == null) {
				// Clearing the slot lets setAfterShown move the mode off MODE_AFTER, to
				// MODE_BEFORE or MODE_NONE.
				setAfterShown(false);
			} else {
				afterDrawable = new BitmapDrawable(resources, bmp);
				afterDrawable.setBounds(getBounds());
				afterDrawable.setCallback(callback);
				
				invalidateSelf();
			}
		}
		
		/**
		 * MODE_AFTER needs an after drawable and is also used when only the after slot is filled,
		 * MODE_NONE means both slots are empty, and anything else is MODE_BEFORE. It invalidates
		 * only when the mode actually changes.
		 */
		public void setAfterShown(boolean value) {
			// Trace: with the after slot filled and the before slot empty, false still gives
			// MODE_AFTER. With both filled, true gives MODE_AFTER and false gives MODE_BEFORE.
			// With the after slot empty it gives MODE_BEFORE, which the next check turns into
			// MODE_NONE when the before slot is empty too.
			int val = (afterDrawable == null ? false : (value || beforeDrawable == null)) ? MODE_AFTER : MODE_BEFORE;
			if(beforeDrawable == null && afterDrawable == null) {
				val = MODE_NONE;
			}
			
			if(val != mode) {
				mode = val;
				invalidateSelf();
			}
		}
	}
}
