/*
 * SeekBar turned on its side. Measure and size callbacks swap width and height before they reach
 * SeekBar, and onDraw rotates the canvas so the horizontal bar draws vertically. Touch handling
 * maps the finger's Y position to progress, with the top as max, and reports changes to a listener
 * kept in this class.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
	
	public VerticalSeekBar(Context context) {
		super(context);
	}
	
	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}	   
	
	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// Rotating by -90 moves the drawing out of view; shifting by -height along the rotated x
		// axis brings x from 0 to height back onto screen y from height to 0.
		c.translate(-getHeight(), 0);
		
		super.onDraw(c);
	}
	
	private OnSeekBarChangeListener listener;
	private int lastProgress=0;
	
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// The listener is not passed to super, so SeekBar fires no callbacks to it; only the
		// notify methods below do.
		this.listener = l;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if (!isEnabled()) return false;
	    switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			notifyStartTracking();
			setPressed(true);
			setSelected(true);
		    break;
		case MotionEvent.ACTION_MOVE:
			super.onTouchEvent(event);
			// TODO: check Y before progress
			int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
			if (progress < 0){progress = 0;}
			if (progress > getMax()) {progress = getMax();}
			setProgress(progress);
			// lastProgress stops repeat callbacks while the computed progress stays the same.
			if (progress!=lastProgress) {
				lastProgress=progress;
				notifyProgress(progress, true);
			}
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			setPressed(true);
			setSelected(true);
			break;
	
		case MotionEvent.ACTION_UP:
			notifyStopTracking();
			setPressed(false);
			setSelected(false);
			break;
	
		case MotionEvent.ACTION_CANCEL:
			super.onTouchEvent(event);
			notifyStopTracking();
			setPressed(false);
			setSelected(false);
    		break;
	    }
	
	    return true;
	}
	
	public synchronized void updateProgress(int progress)
	{
		setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if(progress!=lastProgress) {
			lastProgress=progress;
			notifyProgress(progress, true);
		}
	}

	void notifyProgress(int progress, boolean fromTouch) {
		if(listener!=null) listener.onProgressChanged(this, progress, fromTouch);
	}

	void notifyStartTracking() {
		if(listener!=null) listener.onStartTrackingTouch(this);
	}
	
	void notifyStopTracking() {
		if(listener!=null) listener.onStopTrackingTouch(this);
	}
	
    /**
     * @param fraction Sets the progress on the seekbar as a fraction 0 to 1. 
     */
    public void setProgressFraction(double fraction) {
    	// Rounds to the nearest step: max 100 and fraction 0.256 give 26. It reports through
    	// updateProgress with fromTouch true.
    	updateProgress( (int) Math.round(getMax()*fraction) );
    }

    /**
     * @return Gets the progress on the seekbar as a fraction 0 to 1. 
     */
    public double getProgressFraction() {
    	double max=getMax();
    	double progress=getProgress();
    	// With max 0 this double division yields NaN or infinity rather than throwing.
    	return progress/max;
    }
    
	public synchronized void setMaximum(int maximum ){setMax(maximum);}
	public synchronized int getMaximum() {return getMax();}

	/**
	 * Re-runs onSizeChanged with the current size.
	 */
	public void refreshLayout() {
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
