/*
 * FrameLayout that measures its children within an optional maximum width and height. setMaxSize
 * stores the limits and requests a new layout, and onMeasure narrows both incoming specs with
 * clampMeasureSpec before normal measuring.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SizeView extends FrameLayout {
	/**
	 * Integer.MAX_VALUE means no limit, and then clampMeasureSpec leaves UNSPECIFIED specs as they
	 * are.
	 */
	int maxWidth = Integer.MAX_VALUE;
	int maxHeight = Integer.MAX_VALUE;
	
	public SizeView(Context context) {
		this(context, null);
	}
	public SizeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public SizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMaxSize(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		requestLayout();
	}
	
	/**
	 * EXACTLY specs pass through untouched. AT_MOST becomes AT_MOST of the smaller size,
	 * e.g. AT_MOST 800 with max 500 gives AT_MOST 500. UNSPECIFIED becomes AT_MOST max.
	 */
	public static int clampMeasureSpec(int measureSpec, int max) {
		if(MeasureSpec.getMode(measureSpec)==MeasureSpec.EXACTLY) return measureSpec;
		if(MeasureSpec.getMode(measureSpec)==MeasureSpec.UNSPECIFIED)
			return max==Integer.MAX_VALUE ? measureSpec : MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
		return MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(measureSpec), max), MeasureSpec.AT_MOST);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An EXACTLY size from the parent wins over either limit.
		super.onMeasure(clampMeasureSpec(widthMeasureSpec, maxWidth), clampMeasureSpec(heightMeasureSpec, maxHeight));
	}
}
