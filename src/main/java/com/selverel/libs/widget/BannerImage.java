/*
 * Displays one drawable scaled to fit inside the padded view area, and sizes the view to the
 * drawable's aspect ratio. The drawable comes from the src XML attribute (an SVG through
 * SvgLoader, otherwise a bitmap through BitmapLoader) or from the setters, and all of these funnel
 * into setDrawable. onMeasure picks a size within the measure spec and the maxWidth/maxHeight
 * caps, and records in resizeWidth/resizeHeight which dimensions were fixed. updateBounds runs on
 * drawable and size changes and reads those flags to stretch the fitted drawable bounds along a
 * fixed axis. A Drawable.Callback wired to the view's handler lets animated drawables schedule
 * frames and trigger redraws.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.graphics.AspectSizer;
import com.selverel.libs.graphics.ProgressBase;
import com.selverel.libs.svg.SvgLoader;
import com.selverel.utils.AppContext;

import java.util.Locale;

public class BannerImage extends View
{
	/**
	 * The shown drawable; when it is null, nothing is drawn and measurement falls back to the
	 * default View behaviour.
	 */
	private Drawable drawable = null;
	Matrix matrix = new Matrix();
	RectF imageRect = new RectF();
	RectF viewRect = new RectF();
	/**
	 * Intrinsic size of the current drawable: -1 until one is set and 0 after clearing;
	 * updateBounds maps this rectangle.
	 */
	int imageWidth = -1, imageHeight = -1;
	/**
	 * Caps applied in onMeasure on top of the measure spec; MAX_VALUE means no cap.
	 */
	int maxHeight = Integer.MAX_VALUE;
	int maxWidth = Integer.MAX_VALUE;
	Drawable.Callback callback;
	/**
	 * Set by onMeasure: true for a dimension whose measure spec was EXACTLY, which tells
	 * updateBounds to stretch the drawable across that whole axis.
	 */
	boolean resizeWidth = false, resizeHeight = false;
	/**
	 * When set, onMeasure lowers the larger of the two limits to the smaller, so both dimensions
	 * share one limit.
	 */
	public boolean uniformMax = false;	
	private static final String TAG = "BannerImage";
	public BannerImage(Context context)
	{
		super(context);
		init();
	}

	public BannerImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// init must run before applyAttributes: it creates the callback that setDrawable attaches,
		// and it turns on the AppContext edit mode that selects the SVG placeholder.
		init();
		applyAttributes(attrs);
	}

	public BannerImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
		applyAttributes(attrs);
	}
	/**
	 * Only the src attribute is handled. Names ending in .svg (case-insensitive) are loaded
	 * through SvgLoader, or in layout preview become a translucent green placeholder with aspect
	 * 1. Any other name is loaded as a bitmap. Any load failure or null result throws a
	 * RuntimeException, so a bad src fails inflation.
	 */
	public void applyAttributes(AttributeSet attrs)
	{
        TypedArray a =
            getContext().obtainStyledAttributes(attrs, R.styleable.BannerImage);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++)
        {
            int attr = a.getIndex(i);
            if(attr == R.styleable.BannerImage_src)
            {
            	String filename = a.getString(attr);
            	if(filename.toLowerCase(Locale.US).endsWith(".svg") )
            	{
            		Drawable svgDrawable;
            		try
            		{
            			if(AppContext.isEditMode())
            			{
	            			AspectSizer sizer = new AspectSizer();
	            			sizer.set(1, 1, 1.0);
	            			svgDrawable = ProgressBase.createDrawable(sizer, new ColorDrawable(0x2f00ff00));
            			}
            			else
            			{
            				svgDrawable = SvgLoader.loadDrawable(filename);
            			}
            		}
            		catch(Throwable t)
            		{
            			throw new RuntimeException("could not load: "+ filename, t);
            		}
            		if(svgDrawable==null)
            		{
            			throw new RuntimeException("could not load: "+ filename);
            		}
            		this.setDrawable(svgDrawable);
            	}
            	else
            	{
            		android.graphics.Bitmap bitmap;
            		bitmap = BitmapLoader.loadBitmap(filename);
            		if(bitmap==null)
            		{
            			throw new RuntimeException("could not load: "+ filename);
            		}
            		this.setImageBitmap(bitmap);
            	}        	
        	}
        }
        a.recycle();        
	}
	/**
	 * Registers edit mode and the context with AppContext for the layout preview, then builds the
	 * callback handed to each drawable.
	 */
	void init()
	{
		if(isInEditMode())
		{
			AppContext.setEditMode(true);
			AppContext.setContext(getContext());
		}
		
		callback = new Drawable.Callback()
		{
			
			@Override
			public void unscheduleDrawable(Drawable who, Runnable what)
			{
				if(getHandler() != null)
				{
					getHandler().removeCallbacks(what);
				}
				
			}
			
			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when)
			{
				if(getHandler() != null)
				{
					// Posting with the drawable as the token ties the frame runnable to it.
					// Without a handler (the view is not attached), the request is dropped.
					getHandler().postAtTime(what, who, when );
				}
				
			}
			
			@Override
			public void invalidateDrawable(Drawable who)
			{
				invalidate();
				
			}
		};
	}
	
	public void setImageResource(int res)
	{
		this.setDrawable(getResources().getDrawable(res));
	}

	public void setImageBitmap(android.graphics.Bitmap bitmap)
	{
		if(bitmap==null)
		{
			setDrawable((Drawable)null);
		}
		else
		{
			setDrawable(new BitmapDrawable(getResources(), bitmap));
		}
	}
	
	public Drawable getDrawable()
	{
		return drawable;
	}
	/**
	 * Forwards pressed and focused state so that stateful drawables change their appearance.
	 */
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		if(drawable != null)
		{
			int[] state = getDrawableState();
			drawable.setState(state);
		}
	}
	/**
	 * Detaches the previous drawable first so its pending frames and invalidations no longer reach
	 * this view. Clearing sets the image size to 0. A new drawable takes its intrinsic size, and
	 * layout is requested only when that size differs from the previous one, because onMeasure's
	 * aspect depends on it. A drawable with no positive intrinsic size (a ColorDrawable reports
	 * -1) is rejected with a RuntimeException.
	 */
	public void setDrawable(Drawable drawable)
	{
		boolean resized = false;
		if(this.drawable != null)
		{
			this.unscheduleDrawable(this.drawable);
			this.drawable.setCallback(null);
		}
		this.drawable = drawable;
		if(this.drawable == null)
		{
			imageWidth = 0;
			imageHeight = 0;
			invalidate();
			updateBounds();
		}
		else
		{
			drawable.setCallback(this.callback);
			if(imageWidth != drawable.getIntrinsicWidth() || imageHeight != drawable.getIntrinsicHeight())
			{
				imageWidth = drawable.getIntrinsicWidth();
				imageHeight = drawable.getIntrinsicHeight();
				resized = true;
			}
			if(imageWidth <= 0 || imageHeight <= 0)
			{
				throw new RuntimeException("BannerImage is not for drawables with indeterminate sizes");
			}
			updateBounds();
			if(resized)
			{
				requestLayout();
			}
			invalidate();
		}
		
	}
	/**
	 * Negative caps throw, while 0 is accepted; any change requests a new layout.
	 */
	public void setMaxWidth(int width)
	{
		if(width < 0)
		{
			throw new RuntimeException("invalid max width: "+ width);
		}
		maxWidth = width;
		requestLayout();
	}
	public void setMaxHeight(int height)
	{
		if(height < 0)
		{
			throw new RuntimeException("invalid max height: "+ height);
		}
		maxHeight  = height;
		requestLayout();
	}
	
	@Override
	public void invalidateDrawable(Drawable drawable)
	{
		if(drawable == this.drawable)
		{
			invalidate();
		}
		else
		{
			super.invalidateDrawable(drawable);
		}
	}
	float[] mappedPoints = new float[8];
	
	/**
	 * Fits the image rectangle into the padded view rectangle, centred with the aspect preserved,
	 * and maps its corners to get the drawable bounds. Example: a 200x100 image in a 400x400 view
	 * with no padding scales by 2 to (0,100)-(400,300). If only the height spec was exact, the
	 * vertical edges become the view's 0 and 400, giving (0,0)-(400,400). If both specs were
	 * exact, the edges are floored and ceiled outward before rounding.
	 */
	void updateBounds()
	{
		matrix.reset();
		if(drawable != null)
		{
			drawable.setBounds(0, 0, imageWidth, imageHeight);
			imageRect.set(0, 0, imageWidth, imageHeight);
			viewRect.set(this.getPaddingLeft(), this.getPaddingTop(), this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom());
			matrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
			mappedPoints[0] = 0;
			mappedPoints[1] = 0;
			mappedPoints[2] = imageWidth;
			mappedPoints[3] = imageHeight;
			matrix.mapPoints(mappedPoints);
			if(resizeWidth && !resizeHeight)
			{
				mappedPoints[0] = viewRect.left;
				mappedPoints[2] = viewRect.right;
			}
			if(resizeHeight && !resizeWidth)
			{
				mappedPoints[1] = viewRect.top;
				mappedPoints[3] = viewRect.bottom;
			}
			if(resizeWidth && resizeHeight)
			{
				mappedPoints[0] = (float)Math.floor(mappedPoints[0]);
				mappedPoints[1] = (float)Math.floor(mappedPoints[1]);
				mappedPoints[2] = (float)Math.ceil(mappedPoints[2]);
				mappedPoints[3] = (float)Math.ceil(mappedPoints[3]);
			}
			drawable.setBounds(Math.round(mappedPoints[0]), Math.round(mappedPoints[1]), Math.round(mappedPoints[2]), Math.round(mappedPoints[3])); 

		}
	}
	
	/**
	 * Recomputes the bounds for the new size; onDraw draws with the bounds set there and does not
	 * recompute them.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		updateBounds();
		
	}
	
	String rectToString(Rect r)
	{
		return "rect ("+ r.left +","+ r.top + " - "+ r.right +","+ r.bottom;
	}
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(drawable != null)
		{
			drawable.draw(canvas);
		}
		
	}
	/**
	 * Works from aspect = intrinsic height / intrinsic width. A dimension whose mode is not
	 * EXACTLY is resizable, AT_MOST or EXACTLY sizes become the limits, and maxWidth/maxHeight
	 * tighten them. Example: a 200x100 drawable (aspect 0.5), no padding, width AT_MOST 400,
	 * height AT_MOST 1000. Both are resizable, so the size starts at 401x1001. That is too tall,
	 * so height clamps to 1000 and width becomes 2000. That is too wide, so width clamps to 400
	 * and height becomes 200, giving 400x200.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int ow = MeasureSpec.getSize(widthMeasureSpec);
		if(drawable == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			float aspect = (float)drawable.getIntrinsicHeight() / (float)drawable.getIntrinsicWidth();
			int vw = ow - getPaddingLeft() - getPaddingRight();
			int widthMax = Integer.MAX_VALUE, heightMax = Integer.MAX_VALUE;
			int oh = MeasureSpec.getSize(heightMeasureSpec);

			boolean widthResizable = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY; 
			boolean heightResizable = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY; 
			if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			{
				heightMax = oh;
			}
			if(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			{
				widthMax = ow;
			}
			widthMax = Math.min(widthMax, maxWidth);
			heightMax = Math.min(heightMax, maxHeight);
			if(uniformMax)
			{
				if(heightMax > widthMax)
				{
					heightMax = widthMax;
				}
				if(widthMax > heightMax)
				{
					widthMax = heightMax;
				}
			}
			if(heightResizable)
			{
				// A resizable height starts from the available width multiplied by the aspect.
				oh = Math.round(vw * aspect) + getPaddingTop() + getPaddingBottom();
			}
			else
			{
				oh = MeasureSpec.getSize(heightMeasureSpec);
			}
			if(!widthResizable && !heightResizable)
			{
				//both dimensions are fixed by the measure spec
				ow = MeasureSpec.getSize(widthMeasureSpec);
				oh = MeasureSpec.getSize(heightMeasureSpec);
			}
			else
			{
				if(widthResizable && heightResizable)
				{
					if(widthMax == Integer.MAX_VALUE && heightMax == Integer.MAX_VALUE)
					{
						//only image scaling required, screen size limits are unbounded
						ow = drawable.getIntrinsicWidth();
						oh = drawable.getIntrinsicHeight();
					}
					else
					{
						//asking for nothing ends us up with 0 size really quickly
						//fake it with bounds on w/h
						ow = widthMax + 1; 
						oh = heightMax + 1;
					}
				}
				if(heightResizable)
				{
					if(oh > heightMax)
					{
						if(widthResizable)
						{
							//too tall: shrink the width to keep the aspect at the max height
							ow = Math.round(((heightMax - getPaddingTop() - getPaddingBottom()) / aspect) + getPaddingLeft() + getPaddingRight());
							oh = heightMax;
						}
						else
						{
							//width is fixed, so only the height is clamped
							oh = heightMax;
						}
					}
				}
				if(widthResizable && ow > widthMax)
				{
					if(heightResizable)
					{
						oh = Math.round(((widthMax - getPaddingLeft() - getPaddingRight()) * aspect) + getPaddingTop() + getPaddingBottom());
						ow = widthMax;
					}
					else
					{
						ow = widthMax;
					}
				}
				// With a fixed height, the width follows from the height so that the aspect holds.
				if(widthResizable && !heightResizable)
				{
					ow = Math.round(((oh - getPaddingTop() - getPaddingBottom()) / aspect) + getPaddingLeft() + getPaddingRight());
				}
				if(heightResizable && !widthResizable)
				{
					oh = Math.round(((ow - getPaddingLeft() - getPaddingRight()) * aspect) + getPaddingTop() + getPaddingBottom());
				}
			}
			
			// Recorded for updateBounds, which applies it when the size changes.
			resizeWidth = !widthResizable;
			resizeHeight = !heightResizable;
			// Final clamp so that neither dimension exceeds its limit.
			if(ow > widthMax)
			{
				ow = widthMax;
			}
			if(oh > heightMax) oh = heightMax;
			if(ow > widthMax) throw new RuntimeException("Width is bigger than max "+ ow +" > "+ widthMax +" resize = "+ widthResizable );
			if(oh > heightMax) throw new RuntimeException("height is bigger than max "+ oh +" > "+ heightMax +" resize = "+ widthResizable );
			setMeasuredDimension(ow, oh);
		}
		
	}

	
	
}
