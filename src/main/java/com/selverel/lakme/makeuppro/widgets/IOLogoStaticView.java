/*
 * Draws one logo Drawable scaled to 70% of the view's width, keeps its aspect ratio and centers
 * it. The constructors that take a parent pad the view, add it full-size to the floating
 * FrameLayout found from that parent, and load the logo from a path either as SVG or as a bitmap.
 * setLogo installs a callback that routes the drawable's scheduling and invalidation through this
 * view's Handler, and layoutLogo recomputes the bounds on each size change. Every draw calls
 * raiseToFront so the view stays above its siblings.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.widget.FloatingLayout;
import com.selverel.libs.widget.logoview.LogoDrawable;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.FileUtils;

import java.io.IOException;

/**
 * A view that draws a logo drawable scaled and centered within its bounds,
 * and keeps itself on top of its parent.
 * @see #raiseToFront()
 */
public class IOLogoStaticView extends View {

	private static final String TAG = "IOLogoView";

	public boolean visible = true;
	boolean layoutPending = false;
	/**
	 * Fraction of the view width the logo takes before the height limit applies.
	 */
	double scale = 0.7;
	boolean loaded = false;
	
	Drawable logoDrawable;
	Drawable.Callback drawableCallback;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the view.
	 */
	Handler handler;

	public IOLogoStaticView(Context context) {
		this(context, null, 0);
	}

	public IOLogoStaticView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IOLogoStaticView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		
		handler = new Handler();
	}

	public IOLogoStaticView(Context context, View parent) {
		this(context, parent, (String) null);
	}
	
	public IOLogoStaticView(Context context, View parent, String logoPath) {
		this(context);
		int pad = DisplayUtils.dpToPixel(5);
		setPadding(pad, pad, pad, pad);
		
		FrameLayout frame = FloatingLayout.findFloatingParent(parent);
		frame.addView(this);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// A path with an svg extension, in any letter case, goes straight to LogoDrawable; any
		// other path is decoded as an RGB_565 bitmap at a size chosen from the screen size. A
		// failed load is only logged and leaves the view without a logo.
		if (!TextUtils.isEmpty(logoPath)) {
			if (FileUtils.getExtension(logoPath).equalsIgnoreCase("svg")) {
				setLogo(new LogoDrawable(logoPath));
			} else {
			
				try {
					
					int sizeToLoad = BitmapLoader.getLoadSize(DisplayUtils.getScreenSize());
					
					Bitmap bm = BitmapLoader.loadBitmap(logoPath, Bitmap.Config.RGB_565, false, sizeToLoad);
					setLogo(new LogoDrawable(context.getResources(), bm));
				} catch (IOException e) {
					Log.e(TAG, "Could not find" + logoPath);
				}
			}
		}
	}
		
	public void setLogo(LogoDrawable logo)
	{
		// Detaching the old drawable stops it from scheduling work on, or invalidating, this view
		// after it has been replaced.
		if(logoDrawable != null)
			logoDrawable.setCallback(null);
		logoDrawable = logo;
		
		drawableCallback = new Drawable.Callback() {
			
			@Override
			public void unscheduleDrawable(Drawable who, Runnable what) {
				handler.removeCallbacks(what, who);
				
			}
			
			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when) {
				// The drawable is used as the token, so unscheduleDrawable removes only that
				// drawable's runnables.
				handler.postAtTime(what, who, when);
				
			}
			
			@Override
			public void invalidateDrawable(Drawable who) {
				// postInvalidate lets the drawable request a redraw from any thread.
				IOLogoStaticView.this.postInvalidate();
				
			}
		};
		logoDrawable.setCallback(drawableCallback);
	
		layoutPending = false;

		layoutLogo();
		invalidate();



		
	}
	

	public void layoutLogo() { 
		if (logoDrawable != null) {
			// A 200 by 100 logo (ratio 2) in a 400 by 200 view with 10 px top and bottom padding
			// gets w 280 and h 140, fits under the 180 limit, and lands at (60, 30). With a view
			// height of 100 the limit is 80, so h becomes 80, w becomes 160, and the logo goes at
			// (120, 10).
			double aratio = (double)logoDrawable.getIntrinsicWidth() / (double)logoDrawable.getIntrinsicHeight();
			
			int w = (int)((double)getWidth() * scale);
			int h = (int)Math.round((double)w / aratio);
			
			int padding = getPaddingTop() + getPaddingBottom();
			
			if (h > getHeight() - padding) {
				h = getHeight() - padding;
				w = (int)Math.round(aratio * h);
			}
			
			// Centering uses the full width and height, so padding only limits the height and does
			// not shift the logo.
			int x = (getWidth() - w) / 2;
			int y = (getHeight() - h) / 2;
			
			logoDrawable.setBounds(x, y, x + w, y + h);
			invalidate();
		}}		
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		layoutLogo();
	}

	/**
	 * Keeps this view topmost among its siblings. In a FrameLayout, higher
	 * child indices are drawn on top, so if this view is not the last child
	 * of its parent, a call that brings it to the front is posted.
	 */
	public void raiseToFront() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			if (parent.getChildAt(parent.getChildCount() - 1) != this) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						bringToFront();
						invalidate();
					}
				});
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// A background must be set, because its alpha is forced to fully opaque on every draw.
		getBackground().setAlpha(255);
		if (logoDrawable != null)
			logoDrawable.draw(canvas);
		raiseToFront();
	}

}
