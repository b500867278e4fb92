/*
 * A horizontal pager. Each child added with addItem is stretched to this view's width in
 * onMeasure, so page i starts at x = width × i, and move smooth-scrolls to that page and reports
 * it to OnPageChangeListener. Touch positions feed a FlingTracker. When the finger lifts, a fast
 * fling or a drag past a third of the width turns the page; otherwise the view snaps back to the
 * current page. currentIndex is -1 while the view is empty and is clamped to the item range, so
 * paging stops at either end instead of wrapping.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.selverel.math.FlingTracker;
import com.selverel.utils.DisplayUtils;

import java.util.ArrayList;

public class LoopScrollView extends HorizontalScrollView
{
	public enum Direction {PREVIOUS, CURRENT, NEXT}
	public interface OnPageChangeListener
	{
		public void onPageChanged(LoopScrollView v, int index);
	}

	static final String TAG = LoopScrollView.class.getSimpleName();

	OnPageChangeListener listener;

	LinearLayout content;
	ArrayList<View> items;
	int currentIndex;
	int offset;
	int nextIndex;
	/**
	 * Compared against the velocity after onTouchEvent multiplies it by 1000 and divides it by the
	 * display density.
	 */
	final double flingThreshold = 3;
	final double snapDistance = 80;
	final double minDrag = 20;
    /**
     * The negated x of the latest DOWN or MOVE seen in onInterceptTouchEvent; on finger up, the
     * drag distance is measured from here.
     */
    double touchStartX = 0;

	protected FlingTracker velocityTracker;

	public LoopScrollView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		initLayout();
	}

	public LoopScrollView(Context context)
	{
		super(context);
		initLayout();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initLayout()
	{
		currentIndex = -1;

		velocityTracker = new FlingTracker();

		// LinearLayout
		content = new LinearLayout(this.getContext());
		// The content wraps its width so it can grow wider than this view and be scrolled.
		content.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
												 ViewGroup.LayoutParams.MATCH_PARENT));
		content.setOrientation(LinearLayout.HORIZONTAL);

		addView(content);

		setFadingEdgeLength(0);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);

		// The overscroll mode is only set on API 9 and up.
		if (DisplayUtils.sdkVersion() >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}

		items = new ArrayList<View>();
		nextIndex = -1;
		offset = 1;
	}

	public int getItemCount()
	{
		return content.getChildCount();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener)
	{
		this.listener = listener;
	}

	public void addItem(View v)
	{
		content.addView(v);
		items.add(v);

		// The first item added makes both indices 0; later items leave them unchanged.
		if (nextIndex < 0) nextIndex = 0;
		if (currentIndex < 0) currentIndex = 0;
	}

	public void removeAllItems()
	{
		content.removeAllViews();
		items.clear();
		currentIndex = -1;

		// The listener hears -1, meaning there is no page.
		if (listener != null) listener.onPageChanged(this, currentIndex);
	}

	public void removeItem(View v)
	{
		content.removeView(v);
		items.remove(v);

		// adjust currentIndex
		int maxIndex = content.getChildCount() - 1;

		// Clamps only when the current page is now past the end. For example, on page 2 of 3,
		// removing an item moves to page 1. Removing the last item leaves -1.
		if (currentIndex > maxIndex) currentIndex = maxIndex;

		if (listener != null) listener.onPageChanged(this, currentIndex);
	}

	public View getCurrentView()
	{
		return (currentIndex < 0) ? null : content.getChildAt(currentIndex);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * CURRENT leaves the index alone and just snaps back to it. For example, with width 1080 and 3
	 * pages, NEXT from page 2 tries index 3, is clamped back to 2, and scrolls to 2160.
	 */
	public void move(final Direction d)
	{
		if (currentIndex < 0) return;

		int maxIndex = content.getChildCount() - 1;

		if (d == Direction.NEXT)
		{
			currentIndex++;
			nextIndex = getIndexAhead(1);
		}
		else if (d == Direction.PREVIOUS)
		{
			currentIndex--;
			nextIndex = getIndexBehind(1);
		}

		if (currentIndex > maxIndex) currentIndex = maxIndex;
		else if (currentIndex < 0) currentIndex = 0;

		int xPos = this.getWidth() * currentIndex;

		smoothScrollTo(xPos, 0);

		if (listener != null) listener.onPageChanged(this, currentIndex);
	}

	public void scrollToStart()
	{
		if (currentIndex < 0) return;

		currentIndex = 0;

		smoothScrollTo(0, 0);

		if (listener != null) listener.onPageChanged(this, currentIndex);

	}

	boolean isAtEnd()
	{
		return currentIndex == items.size()-1-offset;
	}

	boolean isAtStart()
	{
		return currentIndex == 0 + offset;
	}

	int getIndexAhead(int n)
	{
		if (n < 0) n = 0;
		// Wraps modulo the item count; for example, nextIndex 2, n 1 and 3 items give 0.
		return items.isEmpty() ? -1 : (nextIndex + n) % items.size();
	}

	int getIndexBehind(int n)
	{
		if (n < 0) n = 0;

		if (items.isEmpty()) return -1;

		// Wraps below zero. For example, currentIndex 0, n 1 and 3 items: -1 becomes 3 - 1 % 3 =
		// 2.
		int moduloValue = currentIndex - n;

		if (moduloValue < 0) {
			int tempIndex = Math.abs(currentIndex - n);
			moduloValue = items.size() - tempIndex % items.size();
		}

		return moduloValue;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measures twice: the first pass finds this view's width, and after every child's width is
		// set to it, the second pass measures the children at page width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int parentWidth = this.getMeasuredWidth();

		// resize so each item occupies entirety of this view
		for (int idx = 0; idx < content.getChildCount(); ++idx)
		{
			View v = content.getChildAt(idx);

			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.width = parentWidth;
		}

		// measure again with the new item widths
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Positions are recorded here as well as in onTouchEvent, because child views may consume
		// events before onTouchEvent sees them. Negating x makes a leftward drag a positive
		// movement, which means NEXT.
		int action = event.getActionMasked();
		boolean rstatus;

		if (action == MotionEvent.ACTION_DOWN) {
			velocityTracker.reset();
		}

		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)
		{
			double position = -event.getX();
			double time = SystemClock.elapsedRealtime();
            touchStartX = -event.getX();
			velocityTracker.addMovement(time, position);
		}

		rstatus = super.onInterceptTouchEvent(event);

		return rstatus;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean rstatus;

		// The scroll view handles the event first so content follows the finger. On ACTION_UP the
		// page snap below replaces its own fling.
		rstatus = super.onTouchEvent(event);

		int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN)
		{
			velocityTracker.reset();
		}

		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)
		{
			double position = -event.getX();
			double time = SystemClock.elapsedRealtime();
			velocityTracker.addMovement(time, position);
		}
		else if (action == MotionEvent.ACTION_CANCEL)
		{
			velocityTracker.reset();
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			double position = -event.getX();
			double time = SystemClock.elapsedRealtime();
			velocityTracker.addMovement(time, position);

			// Assuming FlingTracker reports per millisecond: 0.01 × 1000 = 10, and divided by
			// density 2 gives 5, which is at least 3, so it counts as a fling.
			double vX = velocityTracker.getVelocity();
			vX *= 1000; // multiplying by 1000 to adjust the units of time (millis).
			vX /= DisplayUtils.getDensity(); // convert away from pixels
			double distance = velocityTracker.getPosition(-1) - touchStartX;
            // For example, width 900 gives a threshold of 300, so a slow 350 px leftward drag
            // still turns to NEXT.
            int thres = this.getWidth() / 3;
            Log.d(TAG, "distance = " + distance + " thres = " + thres);

			if (Math.abs(vX) >= flingThreshold){
				if(vX > 0)
					move(Direction.NEXT);
				else
					move(Direction.PREVIOUS);
			} else if (Math.abs(distance) >= thres) {
                if(distance > 0) {
                    move(Direction.NEXT);
                } else {
                    move(Direction.PREVIOUS);
                }
            } else {
				move(Direction.CURRENT);
			}
			velocityTracker.reset();
			// The UP event is always reported as consumed.
			rstatus = true;
		}
		return rstatus;
	}
}
