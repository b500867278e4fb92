package com.selverel.libs.livefacetracking.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view whose scrolling can be switched off.
 */
public class LockableScrollView extends HorizontalScrollView
{
	private boolean mScrollable = true;

	public LockableScrollView(Context context)
	{
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet atts)
	{
		super(context, atts);
	}

	public LockableScrollView(Context context, AttributeSet atts, int defaultStyle)
	{
		super(context, atts, defaultStyle);
	}

	public void setScrollingEnabled(boolean enabled)
	{
		mScrollable = enabled;
	}

	public boolean isScrollable()
	{
		return mScrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction()) {
			// Returning false on ACTION_DOWN when locked tells the framework this view does not
			// want the gesture, so its later events do not reach super.
			case MotionEvent.ACTION_DOWN:
				// if we can scroll pass the event to the superclass
				if (mScrollable)
					return super.onTouchEvent(ev);
				// only continue to handle the touch event if scrolling enabled
				return mScrollable; // mScrollable is always false at this point
			default:
				return super.onTouchEvent(ev);
		}
	}

	// Don't intercept touch events while scrolling is disabled
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returning false leaves the touches to the children while scrolling is locked.
		if (!mScrollable)
			return false;
		else
			return super.onInterceptTouchEvent(ev);
	}
}
