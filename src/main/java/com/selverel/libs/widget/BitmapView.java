/*
 * Shows a Drawable under the scroll and zoom transform and keeps the view in step with its
 * content. A callback set on the drawable turns its invalidations into a content resize, a bounds
 * fit and a redraw, and runs its scheduled work on a Handler. An optional external Lock guards the
 * drawable while it is swapped, read or drawn, and drawing falls back to the view's drawing cache
 * when the lock is busy. cacheToBitmap can freeze the view into a private snapshot, which replaces
 * drawing and disables touch until clearCache. An optional items controller is drawn last.
 */
package com.selverel.libs.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;

import com.selverel.libs.overlay.DrawableItemsController;

public class BitmapView extends ScrollZoomView {
	boolean initialized = false;
	
	static String TAG = "BitmapView";
	
	public static double defaultZoom = 1.5;
	
	Drawable drawable;
	Handler handler;
	Drawable.Callback callback;
	Matrix transform = new Matrix();
	/**
	 * Set when the transform or the drawable changes and cleared after a full draw; a clean view
	 * may reuse the drawing cache.
	 */
	boolean dirty;
	Paint paint;
	
	/**
	 * Null means no locking: lock and unlock do nothing, and tryLock always succeeds.
	 */
	Lock lock = null;

	/**
	 * The snapshot filled by cacheToBitmap; the cached flag tells onDraw to show it instead of the
	 * drawable.
	 */
	Bitmap cacheBitmap = null;
	boolean cached = false;

	/**
	 * Re-entry guard for the drawable callback, whose own work can invalidate the drawable again.
	 */
	boolean invalidating = false;

	DrawableItemsController itemsController;
	
	public BitmapView(Context context) {
		super(context);
		init();
	}
	
	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	void init() {
		handler = new Handler();
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}
	
	
	@Override
	public void onTransformChanged(Matrix matrix) {
		super.onTransformChanged(matrix);
		transform.set(matrix);
		dirty = true;
	}
	
	
	
	public boolean drawCached(Canvas canvas) {
		if(isDrawingCacheEnabled()) {
			Bitmap bmp = getDrawingCache();
			if(bmp != null) {
				canvas.drawBitmap(bmp, 0, 0, null);
				
				return true;
			}
		} 
		
		return false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(isInEditMode()) {
			canvas.drawRGB(250, 55, 55);
			return;
		} 
		
		if(cached) {
			// The snapshot is drawn at view coordinates without the transform, because it was
			// rendered with the transform already applied.
			canvas.drawBitmap(cacheBitmap, 0, 0, null);			
		} else {
			if(isDrawingCacheEnabled() && !dirty && drawCached(canvas)) {
				return;
			}
			
			if(drawable != null) {
				boolean lockSuccess = false;
								
				// we try to lock the bitmap, but if that fails then we draw the cache instead
				if(!tryLockDrawing()) {
					if(drawCached(canvas)) {
						return;
					}
					lockSuccess = false;
				} else {
					lockSuccess = true;
				}
				
				if(!lockSuccess) {
					lockDrawing();
				}
				
				final int restoreCount = canvas.save();
				canvas.concat(transform);
				drawable.draw(canvas);
				canvas.restoreToCount(restoreCount);
				
				// The dirty flag is cleared while the lock is still held.
				dirty = false; 
				unlockDrawing();
			} 
		}
		// The early returns above skip this overlay.
		if(itemsController != null) {
			itemsController.draw(canvas);
		}
	}

	/** Items drawn over the drawable, under the same transform. */
	public void setItemsController(DrawableItemsController controller) {
		itemsController = controller;
		invalidate();
	}
	
	boolean rotateBitmap(){
		Matrix m = new Matrix();
		// A quarter turn clockwise; the filter flag smooths the resampled pixels.
		m.postRotate(90);
		
		Bitmap oldbit = getCurrentBitmap(); 
		if (oldbit != null){
			try {
				setBitmap(Bitmap.createBitmap(oldbit, 0, 0, oldbit.getWidth(), oldbit.getHeight(),m,true));
				return true;
			} catch (OutOfMemoryError e) {
			}
		}else{
			try {
				Toast toast = Toast.makeText(this.getContext(), this.getContext().getString(R.string.picture_error), Toast.LENGTH_SHORT);
				toast.show();
				return false;
			} catch (OutOfMemoryError e) {
			}
		}
		
		// out of memory: retry with a downsampled copy
		try {
			// Downsampling by 2 halves each side, leaving a quarter of the pixels, and the
			// rotation is then retried on the smaller bitmap.
			decodeDownsampled(2);
			return rotateBitmap();
		} catch (IOException exception) {
			Log.d(TAG,exception.getMessage());
		}
		
		return false;
		
	}
	
	void decodeDownsampled(int scaleDown) throws IOException {
		
		Bitmap bit = getCurrentBitmap();
		
		Log.d(TAG,"scaleDown = " + scaleDown);
		BitmapFactory.Options scaled = null;
		FileInputStream is = null;
		// The current bitmap is written as a JPEG at quality 75 to the private file
		// "resizingTheFace" and decoded back at a reduced size.
		FileOutputStream fos = getContext().openFileOutput("resizingTheFace", Context.MODE_PRIVATE);
		bit.compress(Bitmap.CompressFormat.JPEG, 75, fos);
		fos.close();
		
		is = getContext().openFileInput("resizingTheFace");
		scaled =  new BitmapFactory.Options();
		scaled.inPreferredConfig = Bitmap.Config.ARGB_8888;
		scaled.inSampleSize = scaleDown;
		try {
			setBitmap(BitmapFactory.decodeStream(is, null, scaled));
			is.close();
		} catch (OutOfMemoryError er) {
			Log.d(TAG, "handled OutOfMemoryError: " + er.getMessage());
			is.close();	
			System.gc();
			// Each failure doubles the factor, 2 then 4 then 8, until decoding fits in memory.
			scaleDown *=2;
			decodeDownsampled(scaleDown);
		}
	}

	
	@Override
	public void onAttachedToWindow() {
		if(isInEditMode()) {
			return;
		}
	}
	
	public void setDrawable(Drawable d) {
		lockDrawing();
		setDrawableInternal(d);
		if(d == null) {
			unlockDrawing();
		} else {
			// The content size follows the drawable's intrinsic size, and the zoom is reset to fit
			// it.
			setContentSize(d.getIntrinsicWidth(), d.getIntrinsicHeight());		
			resetZoom();
			unlockDrawing();
		}
	}
	
	public Drawable.Callback getDrawableCallback() {
		if(callback == null) {
			callback = new Drawable.Callback() {
				
				@Override
				public void unscheduleDrawable(Drawable who, Runnable what) {
					// The drawable is passed as the token, so only its own runnables are removed.
					handler.removeCallbacks(what, who);
				}
				
				@Override
				public void scheduleDrawable(Drawable who, Runnable what, long when) {
					handler.postAtTime(what, who, when);
				}
				
				@Override
				public void invalidateDrawable(Drawable who) {
					if(!invalidating) {
						invalidating = true;
						
						// setBounds in fitDrawableBounds can invalidate the drawable again, as the
						// composite drawable does on every bounds change. The flag turns that
						// nested call into a no-op.
						setContentSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());	
						
						fitDrawableBounds();
						
						dirty = true;
						invalidate();	
						
						invalidating = false;
					}
				}
			};
		}
		return callback;
	}
	
	public void setDrawableInternal(Drawable d) {
		// Any snapshot of the old content is discarded first.
		clearCache();
		
		if(drawable != null) {
			// Detached so the old drawable no longer reaches this view.
			drawable.setCallback(null);
		}
		
		drawable = d;
		
		if(drawable != null) {
			drawable.setCallback(getDrawableCallback());			
			
			fitDrawableBounds();
		}
	}
	
	public void fitDrawableBounds() {
		Rect bounds = drawable.getBounds();
		// Bounds are reset only when they differ from the origin plus the intrinsic size, which
		// avoids a needless setBounds and the invalidation it can trigger.
		if(bounds.left != 0 || bounds.top != 0 || bounds.right != drawable.getIntrinsicWidth() || bounds.bottom != drawable.getIntrinsicHeight()) {
			Log.d(TAG, "new bounds = " + bounds + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight());			
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
	}
	
	public void setBitmap(Bitmap bmp) {
		// Passing null first clears the cache and detaches the previous drawable before the new
		// one is sized.
		setDrawable((Drawable)null);
		if(bmp != null) {
			setDrawable(new BitmapDrawable(getResources(), bmp));	
		}
	}
	
	public void lockDrawing() {
		if(lock != null) {
			lock.lock();
		}
	}
	
	public void unlockDrawing() {
		if(lock != null) {
			lock.unlock();
		}
	}
	
	public boolean tryLockDrawing() {
		if(lock != null) {
			return lock.tryLock();
		} else {
			return true;
		}
	}
	
	public void setLock(Lock l) {
		lock = l;
	}
	
	public void enableAntiAlias() {
		lockDrawing();
		if(!(drawable instanceof BitmapDrawable)) {
			unlockDrawing();
			return;
		}
		
		BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
		
		bmpDrawable.setAntiAlias(true);
		bmpDrawable.setDither(true);
		bmpDrawable.setFilterBitmap(true);
		
		unlockDrawing();
	}
	
	public void setBitmapAndInvalidate(Bitmap bmp) {
		// Unlike setDrawable, this takes no lock and keeps the current content size and zoom;
		// postInvalidate lets it be called off the UI thread.
		setDrawableInternal(new BitmapDrawable(getResources(), bmp));
		
		dirty = true;
		postInvalidate();
	}

	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		Bitmap bmp = null;
		
		if (drawable != null) {
			// any drawable exposing getBitmap() is supported, looked up by reflection
			Class clazz = drawable.getClass();
			try {
				// A failed lookup or call leaves the result null, as does a null drawable.
				Method m = clazz.getMethod("getBitmap", (Class[])null);
				bmp = (Bitmap)m.invoke(drawable);
			} catch (NoSuchMethodException e) {

			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
		return bmp;
	}
	
	public Bitmap getCurrentBitmap() {
		lockDrawing();
		Bitmap bmp = getBitmapFromDrawable(drawable);
		unlockDrawing();
		return bmp;
	}

	public Bitmap getCachedBitmap() {
		return cacheBitmap;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public Drawable getDrawable() {
		return drawable;
	}
	
	public Matrix getTransform() {
		return transform;
	}

	void ensureCacheSize(int width, int height) {
		// A zero side frees the cache and leaves it null.
		if(width == 0 || height == 0) {
			if(cacheBitmap != null) {
				cacheBitmap.recycle();
				cacheBitmap = null;
			}
			return;
		}
		
		if(cacheBitmap != null) {
			if(cacheBitmap.getWidth() == width && cacheBitmap.getHeight() == height) {
				return;
			}
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
		
		// Four bytes per pixel; for example, a 1080 by 1920 view takes 8,294,400 bytes.
		cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While frozen on a snapshot, the view ignores touches.
		if(cached) {
			return false;
		} else {
			return super.onTouchEvent(event);
		}
	}
	
	
	@SuppressLint("WrongCall")
	public void cacheToBitmap() {
		
		try {
			// Running out of memory leaves the view uncached and drawing live.
			ensureCacheSize(getWidth(), getHeight());
		} catch (OutOfMemoryError e) {
			return;
		}
				
		Canvas canvas = new Canvas(cacheBitmap);

		// Renders through the normal draw path while cached is still false, so the snapshot holds
		// the transformed drawable and the items.
		onDraw(canvas);
		
		cached = true;
	}
	
	public void clearCache() {
		cached = false;
		ensureCacheSize(0, 0);
	}
	
	public boolean isCached() {
		return cached;
	}
	
	
}
