/*
 * Recognizes a pinch-style scale gesture from multi-touch input. Each TouchList passed to
 * handleTouch is appended to touches. On a first touch, a restart or another finger going down,
 * updateInitialSpan records the centroid of the active points and their mean distance from it as
 * the baseline. On later moves with two or more points, updateCurrentSpan measures that distance
 * again and sets scale to current over initial. Listeners get onGestureUpdate when scale moves
 * more than EPSILON away from 1, and onGestureEnd whenever the baseline is rebuilt. Both span
 * methods use tempPoint as scratch and read touches, so touches must be filled first.
 */
package com.selverel.libs.gesture;

import android.view.MotionEvent;

import com.selverel.math.FacePoint;

// scale gesture recognizer
public class TouchGestureRecognizer
{	
    private static final String TAG = "TouchMSRGesture";
    
	/**
	 * Gets a copy of touches after a finger lifts and after each move that clears the threshold;
	 * end and reset clear it.
	 */
	TouchList pastTouches = new TouchList();	// last observed touches
	TouchList touches = new TouchList();	// all points currently on screen
	
	/**
	 * After updateInitialSpan this holds the mean of the active points, not a sum, and it is the
	 * center every update reports; updateCurrentSpan changes it only to zero it when no point is
	 * active.
	 */
	FacePoint centroidSum = new FacePoint();
	FacePoint currentSum = new FacePoint();
	double initialSpan;
	double currentSpan;
	/**
	 * Smallest absolute value of scale - 1 that handleTouch treats as a change worth reporting.
	 */
	public double EPSILON = 0.0000000001f;
	
	/**
	 * Both spans must reach this value, or scale is forced to 1 and no update is sent; the default
	 * 4 equals setThreshold(16).
	 */
	double threshold = 1 * 4;
	double scale = 1.0;
		
	public static final int STATE_NONE = 0;
	public static final int STATE_CHANGED = 1;
	public static final int STATE_BEGAN = 2;
	int phase = STATE_NONE;
	
	/**
	 * Set by both span methods when at least one point is active and cleared when none is;
	 * handleTouch reports scale only while it is true.
	 */
	boolean active = false;		// true if zooming
	boolean enabled = false;	// true if we'd like to recognize the gesture
	
	FacePoint tempPoint = new FacePoint();	// reused when reading touch points
	
	// gesture recognizer event model
	//------------------------------------
	// (double scale, FacePoint center)
	public interface GestureUpdateListener
	{
		public void onGestureUpdate(TouchGestureRecognizer sender, double scale, FacePoint center);
	}
	public interface GestureEndListener
	{
		public void onGestureEnd(TouchGestureRecognizer sender);
	}
	
	GestureUpdateListener updateListener;
	GestureEndListener endListener;
	
	
	// access
	//--------------------
	public void setEnabled(boolean e)
	{
		enabled = e;
		touches.setEnabled(enabled);
		pastTouches.setEnabled(enabled);
	}
	
	public double getScaleChange()
	{
		// Relative change from the baseline: spans 5 then 10 give 10/5 - 1 = 1, and 5 then 4 give
		// -0.2; with initialSpan 0 the double division yields Infinity or NaN instead of throwing.
		return ((currentSpan / initialSpan) - 1.0);
	}
	
	public double getAbsScaleChange()
	{
		//Absolute value
		double deltaScale = getScaleChange();
		if (deltaScale < 0)
		{
			deltaScale = -deltaScale;
		}
		return deltaScale;
	}
	
	public void setThreshold(double thres)
	{
		// Stores a quarter of the argument, so setThreshold(40) gives a minimum span of 10.
		threshold = thres / 4;
	}
	
	public void setUpdateListener(GestureUpdateListener listener)
	{
		updateListener = listener;
	}
	
	public void setEndListener(GestureEndListener listener)
	{
		endListener = listener;
	}
	
	
	// signaling
	//----------------
	public void notifyEnd()
	{
		if (endListener != null)
			endListener.onGestureEnd(this);
	}
	
	public void notifyUpdate()
	{
		if (updateListener != null)
			updateListener.onGestureUpdate(this, scale, centroidSum);
	}
	
	
	// reset, cleanup
	//----------------
	public void end()
	{
		// end gesture
		touches.clear();
		pastTouches.clear();
		
		{
		scale = 1.0;
		// Because scale was just set to 1, only a span that moved from the baseline triggers this;
		// the final update then reports scale 1, but only if an update phase was in progress.
		if (currentSpan != initialSpan || scale != 1.0f)	{
			currentSpan = initialSpan;
			if (phase == STATE_CHANGED)
				notifyUpdate();
		}
		}
				
		phase = STATE_NONE;
	}
	
	/**
	 * Unlike end, keeps spans and scale as they are and notifies nobody.
	 */
	public void reset()
	{
		// reset touches
		touches.clear();
		pastTouches.clear();
		
		phase = STATE_NONE;		
	}
	
	/**
	 * Set fields used to keep track of spans emanating from the center.
	 */
	public void updateInitialSpan()
	{
		int pCount;
		FacePoint p = tempPoint;
			
		pCount = touches.getCount();
		centroidSum.setZero();
		int activePtCount = 0;
		// centroid sum
		for(int i=0; i<pCount; i++)
		{
			if(touches.isActive(i)) {
				activePtCount ++;
				touches.getPoint(i, p);
				centroidSum.add(p);
			}
		}
		// The zero-count case is undone further down, once both loops have run.
		centroidSum.divide(activePtCount);
		// initial span		
		initialSpan = 0.0;
		for(int i=0; i<pCount; i++)
		{
			if(touches.isActive(i)) {
				touches.getPoint(i, p);
				// Uses the centroid just computed, so the first loop must finish before this one.
				p.subtract(centroidSum);
				initialSpan+=p.length();
			}
		}
		// Mean distance from the center: touches at (0,0) and (10,0) have center (5,0) and
		// distances 5 and 5, so initialSpan is 5.
		if(activePtCount>0)
			initialSpan/=activePtCount;
		else
			initialSpan = 0.0;
		currentSpan = initialSpan;
		scale = 1.0;
		active = true;
		// With no active points the baseline is zeroed and the recognizer is marked inactive.
		if(activePtCount==0){
			centroidSum.setZero();
			initialSpan = currentSpan = 0.0;
			scale = 1;
			active = false;
		}
	}
	
	
	public void updateCurrentSpan()
	{
		int pCount;
		FacePoint p = tempPoint;
		pCount = touches.getCount();
		currentSum.setZero();
		int activePtCount = 0;
		
		// current center
		for(int i=0; i<pCount; i++)
		{
			if(touches.isActive(i)) {
				activePtCount ++;
				touches.getPoint(i, p);			
				currentSum.add(p);
			}
		}
		// Center of the current points, used only for the span; listeners still get centroidSum.
		currentSum.divide(activePtCount);
		// current span
		currentSpan = 0.0;
		
		for(int i=0; i<pCount; i++)
		{
			if(touches.isActive(i))
			{
				touches.getPoint(i, p);
				p.subtract(currentSum);
				currentSpan+=p.length();
			}
		}
		if(activePtCount>0)
			currentSpan/=activePtCount;
		else
			currentSpan = 0.0;
		
		// Example: after a baseline of 5, points at (0,0) and (20,0) give currentSpan 10 and scale
		// 2 with the default threshold 4; if the fingers close to a span of 3, scale drops back to
		// 1.
		if (currentSpan < threshold || initialSpan < threshold)
		{	
			scale = 1;
		}
		else
		{	
			scale = (currentSpan / initialSpan);
		}
		
		active = true;
		if(activePtCount==0){
			centroidSum.setZero();
			initialSpan = currentSpan = 0.0;
			scale = 1;
			active = false;
		}
	}
	
	// lifecycle
	//--------------------
	public boolean handleTouch(TouchList t)
	{
		boolean newTouch = true;
		
		// A cancel ends the gesture, but the event is still appended and processed below.
		if(t.getAction() == MotionEvent.ACTION_CANCEL)
			end();

		boolean needsReset = false;
		// An idle list is restarted only while enabled, and any restart forces a new baseline.
		if(touches.isIdle() && enabled){
			touches.restart();
			needsReset = true;
		}
		
		// append new touch
		touches.append(t);
		if(touches.needsReset())
			needsReset = true;

		// update initial span, center
		if(t.getAction()==MotionEvent.ACTION_DOWN || needsReset == true){
			// On a restart listeners hear onGestureEnd twice, once here and once just after.
			if(needsReset)
				notifyEnd();
			updateInitialSpan();
			notifyEnd();
			phase = STATE_BEGAN;
		}

		// The list went idle after this event, so the gesture ends, and returning false tells the
		// caller the touch was not kept.
		if(touches.isIdle()){
			if(phase != STATE_NONE)
				end();
			newTouch = false;
		}
		else
		{
			// restart from the current touches when another finger goes down
			if(touches.getAction() == MotionEvent.ACTION_POINTER_DOWN){
				notifyEnd();
				updateInitialSpan();
			}
			// make sure we have 2 or more touches
			if(touches.getCount()>1)
			{
				// A finger lifting while two or more remain rebuilds the baseline from the
				// remaining points, so the scale does not jump.
				if(touches.getAction() == MotionEvent.ACTION_POINTER_UP||touches.getAction() == MotionEvent.ACTION_UP){
					if (touches.getCount() >= 2)
					{
						// restart from the remaining touches
						notifyEnd();
						updateInitialSpan();
					}
					else
					{
						reset();
					}
					// reset move, for next run
					pastTouches.copyFrom(touches);
				}
				else
				{
					// all other updates
					updateCurrentSpan();

					// notify update
					phase = STATE_CHANGED;

					// call update handlers
					if(phase==STATE_CHANGED && currentSpan < threshold ==false && initialSpan < threshold ==false)
					{	
					
						// Updates fire only while both spans clear the threshold; an inactive
						// recognizer just snapshots the touches.
						if (active == false)
						{
							pastTouches.copyFrom(touches);
						}
						
						else 		
						{
							double change = scale - 1;
							if (change < 0) change = -change;
							// Tiny changes are dropped, but pastTouches is still refreshed.
							if (change > EPSILON )
							{			
								notifyUpdate();
							}
							pastTouches.copyFrom(touches);
						}
					}
				}
			}	
		}
		return newTouch;
	}
}
