/*
 * Draws a horizontal row of page-indicator dots centered in the view, with one dot marked as
 * selected. The navigation methods keep the selected index inside the dot range and end in
 * refresh(), which triggers a redraw. onDraw places dotCount dots dotStep pixels apart and paints
 * each one as a filled circle with one of two Paints, or with a Drawable when one is set for that
 * state. onMeasure asks for a 400 by 20 pixel area plus padding when the parent leaves room.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class DrawableScrollBubble extends View {

	/**
	 * Upper bound applied by setDotCount; any larger count is cut to 12.
	 */
	final int maxDots = 12;
	final int dotColor = 0x7f7f7f7f;
	final int selectedDotColor = Color.WHITE;
	
	final int defaultWidth = 400;
	final int defaultHeight = 20;
	final int defaultRadius = 5;
	final int defaultSpacing = 20;
	
	int dotRadius;
	int dotCount;
	int dotSpacing;
	int selectedIndex;
	
	int selectedColor;
	int defaultColor;
	/**
	 * Center-to-center distance between neighbouring dots, made of the diameter plus the gap; with
	 * the defaults it is 5*2 + 20 = 30, and it must be recomputed whenever the radius or spacing
	 * changes.
	 */
	int dotStep;
	
	private Paint dimPaint;
	private Paint selectedPaint;
	
	Drawable selectedDrawable;
	Drawable unselectedDrawable;
	
	public DrawableScrollBubble(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init() {
		dotRadius = defaultRadius;
		dotCount = 1;
		dotSpacing = defaultSpacing;
		selectedIndex = 0;
		
		selectedColor = selectedDotColor;
		defaultColor = dotColor;
		
		dotStep = dotRadius * 2 + dotSpacing;
		
		dimPaint = new Paint();
		dimPaint.setAntiAlias(true);
		dimPaint.setColor(dotColor);

		selectedPaint = new Paint();
		selectedPaint.setAntiAlias(true);
		selectedPaint.setColor(selectedDotColor);
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void selectPrevious() {
		if (selectedIndex > 0) {
			selectedIndex--;
		}
		refresh();
		
	}
	
	public void selectNext() {
		if (selectedIndex < dotCount - 1) {
			selectedIndex++;
		}
		refresh();
	}
	
	/**
	 * Out-of-range indices are clamped, not rejected: with 4 dots, -2 becomes 0 and 9 becomes 3.
	 */
	public void setSelectedIndex(int index) {
		if (index < 0) {
			index = 0;
		} else if (index > dotCount - 1) {
			index = dotCount - 1;
		}
		selectedIndex = index;
		refresh();
	}
	
	public void setDotCount(int count) {
		dotCount = count > maxDots ? maxDots : count;
	}
	
	/**
	 * size is a diameter and is halved with integer division, so an odd size loses a pixel: 11
	 * gives radius 5, and with spacing 8 the step is 18.
	 */
	public void setDotSize(int size, int spacing) {
		dotRadius = size / 2;
		dotSpacing = spacing;
		dotStep = dotRadius * 2 + dotSpacing;
	}
	
	/**
	 * Clearing both drawables sends onDraw back to circles, so the new colors are what get painted
	 * on the next draw.
	 */
	public void setColors(int selectedColor, int defaultColor) {
		selectedPaint.setColor(selectedColor);
		dimPaint.setColor(defaultColor);
		selectedDrawable = null;
		unselectedDrawable = null;
	}
	
	public void setDrawables(Drawable selected, Drawable unselected) {
		selectedDrawable = selected;
		unselectedDrawable = unselected;
		
	}
	
	public void refresh() {		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
        
        int cx = width / 2;
        int cy = height / 2;
        
        // Despite its name, this is true when dotCount is odd; in that case the middle dot sits
        // exactly on cx.
        boolean even = dotCount % 2 == 1 ? true : false;
        int start = dotCount / 2;
        // With cx 200 and step 30, three dots give start 1 and startX 170, so the dots sit at 170,
        // 200 and 230. Four dots give start 2 and startX 155, so they run from 155 to 245, and the
        // half-step shift keeps an even row centered.
        int startX = even ? cx - dotStep * start : (cx - dotStep * start) + dotStep / 2;
        
        for (int i = 0; i < dotCount; i++) {
        	int x = startX + i * dotStep;
        	if (i == selectedIndex) {
        		
        		// A null drawable for a state falls back to that state's Paint, so drawables and
        		// plain colors can be mixed between the two states.
        		if (selectedDrawable == null) {
        			canvas.drawCircle((float)x, (float)cy, dotRadius, selectedPaint);
        		} else {
        			selectedDrawable.setBounds(createBounds(x, cy, dotRadius * 2, dotRadius * 2));
        			selectedDrawable.draw(canvas);
        		}
        	} else {
        		if (unselectedDrawable == null) {
        			canvas.drawCircle((float)x, (float)cy, dotRadius, dimPaint);
        		} else {
        			unselectedDrawable.setBounds(createBounds(x, cy, dotRadius * 2, dotRadius * 2));
        			unselectedDrawable.draw(canvas);
        		}
        	}
        }
	}
	
	/**
	 * Returns a rectangle of the given size centered on (x, y); for radius 5, the 10 by 10 box
	 * spans x-5 to x+5.
	 */
	protected Rect createBounds(int x, int y, int width, int height) {
		int w = (int)(width * 0.5);
		int h = (int)(height * 0.5);
		
		return new Rect(x - w, y - h, x + w, y + h);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width;
        // The preferred size is the fixed default plus padding. EXACTLY uses the parent's size,
        // AT_MOST caps the preference at that size, and any other mode takes the preference
        // unchanged.
        int desiredWidth = defaultWidth + getPaddingLeft() + getPaddingRight();
        
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }
 
        //Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;
        
        int desiredHeight = defaultHeight + getPaddingTop() + getPaddingBottom();
        
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }
 
        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }
	
}
