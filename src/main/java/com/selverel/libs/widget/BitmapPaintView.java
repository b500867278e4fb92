/*
 * Paints onto a bitmap owned by a BitmapRenderer engine, inside a view that can scroll and zoom.
 * Touches are mapped through the inverse of the current view transform into bitmap coordinates.
 * Single-finger gestures that start on the bitmap go to the engine as strokes; multi-finger,
 * outside or cancelled gestures go to the scroll and zoom handling. Brush setters write into the
 * settings object shared with the engine and then re-apply it. initPaint must create the engine
 * before other methods run; in the layout editor the engine stays null.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selverel.math.FacePoint;

public class BitmapPaintView extends ScrollZoomView {
	BitmapRenderer engine;
	float blurRadius;	
	/**
	 * False after the last allocation ran out of memory; bounds and content size are still set to
	 * the requested size.
	 */
	boolean ready = true;
	public BrushSettings settings;
	public BitmapPaintListener listener;
	boolean eraseMode = false;
	boolean showBitmap = true;
	/**
	 * Kept in step by onTransformChanged: transform maps bitmap coordinates to view coordinates
	 * for drawing, and inverseTransform maps touches back.
	 */
	Matrix transform = new Matrix();
	Matrix inverseTransform = new Matrix();
	Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	
	public boolean lockTouch = false;
	boolean passThrough = false;
	boolean showCircle = false;
	FacePoint touchPoint = new FacePoint();
	FacePoint previousPoint = new FacePoint();
	/**
	 * A reused scratch pair for point mapping, so touch handling allocates nothing per event.
	 */
	float[] mapBuffer = new float[2];
	Paint paint = new Paint();
	
	public BitmapPaintView(Context context) {
		super(context);
		initPaint();
	}
	
	public BitmapPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	public void setColor(int color) {
		settings.color = color;
		refreshBitmap();
	}
	
	public void setFillEnabled(boolean fill) {
		settings.filled = fill;
		refreshBitmap();
	}
	
	public void setWidth(int width) {
		settings.width = width;
		refreshBitmap();
	}
	
	public void clear() {
		engine.clear();
	}
	
	public void fitToBitmap() {
		resizeBitmap(engine.getIntrinsicWidth(), engine.getIntrinsicHeight());
	}
	
	void initPaint() {
		if(isInEditMode()) {
			return;
		}
		
		engine = new BitmapRenderer();

		setBackgroundDrawable(null);
		// This is the same object as the engine's settings, so edits to it reach the engine once
		// refreshBitmap re-applies them.
		settings = engine.settings;
		

		paint.setAntiAlias(true);
		paint.setColor(0xFFCCCCCC);
		paint.setStyle(Paint.Style.STROKE);
		// A stroke width of 0 draws a one pixel hairline at any zoom.
		paint.setStrokeWidth(0); 

	}
	
	public void resizeBitmap(int w, int h) {
		allocateBitmap(w, h, bitmapConfig);
	}
	
	public void allocateBitmap(int w, int h, Bitmap.Config config) {
		try {
		
			// The config is stored before allocating, so a later resizeBitmap reuses it even if
			// this allocation fails.
			bitmapConfig = config;
			engine.allocate(w, h, config);
			
			ready = true;
			
		} catch (OutOfMemoryError oom) {
			ready = false;
		}
		
		engine.setBounds(0, 0, w, h);
		
		setContentSize(w, h);
		invalidate();
	}
	
	public void setEraseMode(boolean erase) {
		if(erase) {
			// SRC writes the brush pixels, alpha included, over the destination instead of
			// blending with it. Antialiasing and dither are switched off so the edges stay hard.
			engine.xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
			engine.brushPaint.setAntiAlias(false);
			engine.brushPaint.setDither(false);
		} else {
			engine.xfermode = null;
			engine.brushPaint.setAntiAlias(true);
			engine.brushPaint.setDither(true);
		}
		eraseMode = erase;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void drawBitmap(Canvas canvas) {
		engine.draw(canvas);
	}
	
	public void setBlurRadius(float r) {
		blurRadius = r;
		if(blurRadius > 0) {
			engine.brushPaint.setMaskFilter(new BlurMaskFilter(blurRadius,  BlurMaskFilter.Blur.NORMAL));
		} else {
			engine.strokePaint.setMaskFilter(null);
			engine.brushPaint.setMaskFilter(null);
		}
	} 
	
	public void setShowBitmap(boolean show) {
		showBitmap = show;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		if(isInEditMode()) return;
		
		final int restoreCount = canvas.save();
		
		// Drawing happens in bitmap coordinates, and the brush cursor below is placed with the
		// same transform.
		canvas.concat(transform);
			
		if(showBitmap) {
			if(blurRadius > 0) {
				
			}
			engine.draw(canvas);		
			if(blurRadius > 0) {
				
			}
		}
		
		if(showCircle) {
			// The cursor diameter is the brush width plus the blur radius; for example, width 15
			// and blur 5 give a radius of 10 bitmap pixels.
			canvas.drawCircle(touchPoint.x, touchPoint.y, (engine.settings.width + blurRadius)/2, paint);
		}
		
		canvas.restoreToCount(restoreCount);
	}
	
	public void refreshBitmap() {
		engine.applySettings(engine.settings);
	}
	
	public Bitmap getBitmap() {
		return engine.bitmap;
	}

	public void mapHistoricalPoint(FacePoint p, MotionEvent event, int idx) {
		mapBuffer[0] = event.getHistoricalX(idx);
		mapBuffer[1] = event.getHistoricalY(idx);
		
		inverseTransform.mapPoints(mapBuffer);
		
		p.x = mapBuffer[0];
		p.y = mapBuffer[1]; 
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		
		if(!isTouchEnabled()) return false;
		
		int action = event.getActionMasked();
		
		mapBuffer[0] = event.getX();
		mapBuffer[1] = event.getY();
		
		// Example: with the view zoomed to 2 and no scroll, a touch at view (100, 50) maps to
		// bitmap (50, 25).
		inverseTransform.mapPoints(mapBuffer);
		
		touchPoint.x = mapBuffer[0];
		touchPoint.y = mapBuffer[1]; 
		
		// multi-touch and touches outside the bitmap go to scrolling/zooming
		if(event.getPointerCount() >= 2) {
			passThrough = true;
		} else if(event.getPointerCount() == 1 && action == MotionEvent.ACTION_DOWN) {
			if(lockTouch) {
				// A locked view paints even when the gesture starts outside the bitmap.
				passThrough = false; 
			} else {
				if(touchPoint.x < 0 || touchPoint.y < 0 || touchPoint.x >= getContentWidth() || touchPoint.y >= getContentHeight()) {
					passThrough = true;
				} else {				
					passThrough = false;
				}
			}
			showCircle = true;
		}
		
		if(action == MotionEvent.ACTION_CANCEL) {
			passThrough = true;
		}
		
		
		if(passThrough) {
			showCircle = false;
			
			ret = super.onTouchEvent(event);
		} else {
			if(action == MotionEvent.ACTION_UP) {
				showCircle = false;
			}
			
			if(event.getHistorySize() > 0) {
				int historySize = event.getHistorySize();
				// Batched historical points are replayed in order before the current one, so fast
				// strokes keep every sampled position.
				for(int h=0; h<historySize; h++) {
					mapHistoricalPoint(touchPoint, event, h);
					
					boolean didChange = engine.handleTouch(touchPoint, action);
					
					ret |= didChange; 
				}
			}
			
			boolean didChange = engine.handleTouch(touchPoint, action);
			ret |= didChange;
			
			if(engine.isChanged()) {
				if(listener != null) listener.onPaintChanged(this);
				invalidate();
			}
			
			// Painting gestures are always consumed so the stroke keeps receiving move events.
			ret = true;
		}
		
		return ret;
	}
	
	public static class BrushSettings {
		public boolean filled = false;
		public float width = 15;
		public int color = Color.WHITE;
	}

	public interface BitmapPaintListener {
		public void onPaintChanged(BitmapPaintView v);
	}
	
	@Override
	public void onTransformChanged(Matrix m) {
		super.onTransformChanged(m);
		
		// The inverse is taken from the new matrix before that matrix is stored.
		m.invert(inverseTransform);
		
		transform.set(m);
	}
	

}
