/*
 * TextView that can size its text from its own size: setRatios sets the fractions, and
 * onSizeChanged turns them into a pixel text size.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class SmartTextView extends TextView {
	/**
	 * -1 marks a ratio as unset, so onSizeChanged falls back to the current text size for that
	 * axis.
	 */
	float ratioWidth, ratioHeight;
	
	public SmartTextView(Context context) {
		super(context);
		resetRatios();
	}

	public SmartTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetRatios();
	}

	private void resetRatios() {
		ratioWidth = -1;
		ratioHeight = -1;
	}

	public void setRatios(float w, float h) {
		ratioWidth = w;
		ratioHeight = h;
	}
	
	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		resetRatios();		// text size set from outside - using style? reset our ratio
	}
	
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		resetRatios();		// text size set from outside - using style? reset our ratio
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int maxW=w - getPaddingLeft() - getPaddingRight();
		int maxH=h - getPaddingTop() - getPaddingBottom();
		// Each ratio above zero gives a candidate size. With zero padding, width 200 and
		// ratioWidth 0.1 give 20, and height 50 with ratioHeight 0.5 gives 25, so 20 px is
		// applied.
		float textW = ratioWidth > 0 && maxW > 0 ? maxW*ratioWidth : getTextSize(); 
		float textH = ratioHeight > 0 && maxH > 0 ? ratioHeight*h : getTextSize();

		setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(textW, textH));
	}
}
