/*
 * A transparent SurfaceView that draws the latest frame as an ARGB bitmap. The bitmap is
 * center-cropped to fill the surface, and only a rectangle given in fractions of the surface is
 * shown. drawBeforeFrame converts and draws while holding mDrawBitmapLock. Clip changes redraw
 * only if that lock is free at that moment. surfaceDestroyed clears the holder under the same
 * lock, so it waits for any draw in progress. Shared state is beforeBmp, mHolder and
 * mRelativeClipRect; the clip rectangle has its own lock.
 */
package com.selverel.libs.livefacetracking.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BeforeSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

	private static final String TAG = "BeforeSurfaceView";
	
	/**
	 * Guards only mRelativeClipRect. setRelativeClipRect releases it before trying the draw lock,
	 * so the clip lock is taken inside the draw lock and never the other way round.
	 */
	private final Object mClipRectLock = new Object();
	private SurfaceHolder mHolder;
	
	/**
	 * Fractions of the surface's width and height; the default shows the whole surface.
	 */
	private RectF mRelativeClipRect = new RectF(0,0,1,1);
	
	public enum VisibleSide {LEFT, RIGHT}; 
	private VisibleSide mVisibleSide = VisibleSide.LEFT;
	
	public BeforeSurfaceView(Context context) {
		super(context);

		init();
	}
	
	public BeforeSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public BeforeSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	private void init(){
		
		final SurfaceHolder holder = getHolder();
		holder.addCallback(this);
	}
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    // A transparent format lets the cleared parts of the surface show whatever is behind the
	    // view.
	    mHolder = holder;
		if(holder!=null)
	    	holder.setFormat(PixelFormat.TRANSPARENT);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	    mHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	    mDrawBitmapLock.lock();
	    try {
	        mHolder = null;
	    } finally {
	        mDrawBitmapLock.unlock();
	    }
	}
	
	
    /**
     * The rectangle is stored by reference, while the getter returns a copy. If another thread is
     * drawing, the redraw is skipped and the new clip shows on the next drawn frame.
     */
    public void setRelativeClipRect(RectF rect)
    {
        synchronized (mClipRectLock)
        {
            mRelativeClipRect = rect;
        }
        trySyncDrawBitmapToCanvas();
    }
    public RectF getRelativeClipRect()
    {
        synchronized (mClipRectLock)
        {
            return new RectF(mRelativeClipRect);
        }
    }
    
    public void setVisibleSide(VisibleSide side){
    	mVisibleSide = side;
    }
    
    /**
     * Clamped to 0..1. With 0.3, LEFT shows the left 30% of the width (0 to 0.3) and RIGHT shows
     * 0.3 to 1.
     */
    public void setVisibleAmount (float amount /*between 0 and 1*/){
        amount = Math.min(1, Math.max(0, amount));

        if(mVisibleSide == VisibleSide.LEFT){
        	setRelativeClipRect(new RectF(0, 0, amount, 1));
        }
        else {
        	setRelativeClipRect(new RectF(amount, 0, 1, 1));
        }
    }
	
	/**
	 * Reused across frames and recreated only when the frame size changes; written only while
	 * mDrawBitmapLock is held.
	 */
	Bitmap beforeBmp;
	
	/**
	 * A null or invalid frame is ignored, so the previous drawing stays. The nested lock in
	 * syncDrawBitmapToCanvas succeeds because ReentrantLock lets the holding thread lock again.
	 */
	public void drawBeforeFrame(FaceTrackingFrame beforeFrame){

		if(beforeFrame != null && beforeFrame.isValid()){
			mDrawBitmapLock.lock();
			try {

			if(beforeBmp == null ||
					beforeBmp.getWidth() != beforeFrame.width ||
					beforeBmp.getHeight() != beforeFrame.height){
				beforeBmp = BitmapLoader.createBitmap(beforeFrame.width, beforeFrame.height, Bitmap.Config.ARGB_8888);
			}

			BitmapConverter.ConvertRGBByteArrayToARGB8888Bitmap(beforeFrame.width, beforeFrame.height, beforeFrame.data, beforeBmp);
	    	
			syncDrawBitmapToCanvas();
			} finally {
				mDrawBitmapLock.unlock();
			}
		}
	}
	
	// Keeps drawing of the bitmap to the surface from running on several threads at once.
	Lock mDrawBitmapLock = new ReentrantLock();
	
	private void trySyncDrawBitmapToCanvas(){
		if(mDrawBitmapLock.tryLock()){
			try {
				drawBitmapToCanvas();
			} finally {
				mDrawBitmapLock.unlock();
			}
		}
	}
	
	private void syncDrawBitmapToCanvas(){
		mDrawBitmapLock.lock();
		try {
			drawBitmapToCanvas();
		} finally {
			mDrawBitmapLock.unlock();
		}
	}
	

    private void drawBitmapToCanvas()
    {
        // Local copies are used so the checks and the drawing see the same bitmap and holder.
        Bitmap bmp = beforeBmp;
        if (bmp != null)
        {
            final SurfaceHolder surfaceHolder = mHolder;

            if (surfaceHolder != null)
            {
                RectF clipRect = getRelativeClipRect();
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null)
                {
                    // The whole surface is cleared first so the area outside the clip turns
                    // transparent instead of keeping the last frame.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    Rect rectFrame = surfaceHolder.getSurfaceFrame();
                    float viewWidth = rectFrame.width();
                    float viewHeight = rectFrame.height();

                    Matrix m = getCenterCropMatrix(bmp.getWidth(), bmp.getHeight(), viewWidth, viewHeight);
                    
                    canvas.save();
                    // Fractions become pixels; for example, a clip of 0..0.3 on a 1080-wide
                    // surface keeps x from 0 to 324.
                    canvas.clipRect(Math.round(clipRect.left * viewWidth), Math.round(clipRect.top * viewHeight), Math.round(clipRect.right * viewWidth), Math.round(clipRect.bottom * viewHeight));
                    canvas.drawBitmap(bmp, m, null);
                    canvas.restore();

                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
    
    /**
     * Picks the larger of the two scales so the bitmap covers the surface, then centers it. For a
     * 640x480 source on 1080x1920: 640*1920 > 1080*480, so scale = 1920/480 = 4, scaled width
     * 2560, translateX = (1080-2560)/2 = -740, which crops 740 px on each side. A zero or negative
     * source size returns the identity matrix.
     */
    private android.graphics.Matrix getCenterCropMatrix(float srcWidth, float srcHeight, float dstWidth, float dstHeight)
    {
        float translateX = 0.0f;
        float translateY = 0.0f;

        Matrix matrix = new Matrix();

        if (srcWidth <= 0.0f || srcHeight <= 0.0f)
            return matrix;

        float scale = 0.0f;

        if (srcWidth * dstHeight > dstWidth * srcHeight)
        {
            // the source image is wider than the destination
            scale = dstHeight / srcHeight;
            translateX = (dstWidth - srcWidth * scale) * 0.5f;
        }
        else
        {
            // the source image is taller than the destination
            scale = dstWidth / srcWidth;
            translateY = (dstHeight - srcHeight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        matrix.postTranslate(Math.round(translateX), Math.round(translateY));

        return matrix;
    }
	
	/**
	 * Clears the surface but keeps beforeBmp, so a later clip change redraws the old bitmap.
	 */
	public void drawBlankFrame(){
		final SurfaceHolder surfaceHolder = mHolder;
		
		if(surfaceHolder != null){
			Canvas canvas = surfaceHolder.lockCanvas();
			if(canvas != null){
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	public void show(){
		setVisibility(VISIBLE);
	}
	
	/**
	 * Clears the surface as well as hiding the view, so no old frame remains on the surface.
	 */
	public void hide(){
		setVisibility(GONE);
		drawBlankFrame();
	}
}
