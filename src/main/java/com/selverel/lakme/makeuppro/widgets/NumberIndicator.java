/*
 * A badge that draws a count label centred over an icon in a frame. setValue, increment and
 * decrement all bound the value with MathUtils.clamp to 0..99, refresh the label and then
 * visibility. With hideWhenZero set, the badge is hidden at 0, using INVISIBLE so it keeps its
 * layout space.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.math.MathUtils;

public class NumberIndicator extends FrameLayout
{
	ImageView icon;
	TextView label;
	int value;
	int maxValue = 99;
	int minValue = 0;

	boolean hideWhenZero;

	public NumberIndicator(Context context)
	{
		super(context);
		initViews();
	}

	public NumberIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	public NumberIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews();
	}
	
	void initViews()
	{
		icon = new ImageView(getContext());
		LayoutParams iconParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		icon.setLayoutParams(iconParams);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		label = new TextView(getContext());
		LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		label.setLayoutParams(labelParams);
		label.setGravity(Gravity.CENTER);
		
		icon.setDuplicateParentStateEnabled(true);
		label.setDuplicateParentStateEnabled(true);
		
		addView(icon);
		addView(label);
		
		// A new indicator starts at 0 and hidden, and its label stays empty until the value first
		// changes.
		value = 0;
		hideWhenZero = true;
		updateVisibility();
	}

	public void setIcon(Drawable iconImage, int padding)
	{
		icon.setImageDrawable(iconImage);
		icon.setPadding(padding, padding, padding, padding);
	}

	public void setLabelStyle(int labelSizePixels, int labelColorRes, Typeface labelTypeface)
	{
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSizePixels);
		label.setTextColor(getContext().getResources().getColor(labelColorRes));
		label.setTypeface(labelTypeface);		
	}
	
    public void setValue(int v) 
    {
        // Bounded to minValue..maxValue before display; setting a value that ends up as 0 also
        // hides the badge.
        value = MathUtils.clamp(v, minValue, maxValue);
        updateLabel();
        updateVisibility();
    }
    
    public int getValue() 
    {
        return value;
    }
    
    public void increment() 
    {
        // At 99, the incremented value is brought back to 99 by the clamp; likewise decrement
        // cannot go below 0.
        value += 1;
        value = MathUtils.clamp(value, minValue, maxValue);
        updateLabel();
        updateVisibility();
    }

    public void decrement() 
    {
        value -= 1;
        value = MathUtils.clamp(value, minValue, maxValue);
        updateLabel();
        updateVisibility();
    }
    
    protected void updateLabel() 
    {
    	label.setText(String.valueOf(value));
    }

    protected void updateVisibility() 
    {
        // Visibility is checked first, so setVisibility is called only when it actually changes.
        if (value == 0 && hideWhenZero) 
        {
            if (isIndicatorVisible())
                hide();
        } 
        else 
        {
            if ( ! isIndicatorVisible())
                show();
        }
    }
    
    public void hide()
    {
    	// INVISIBLE rather than GONE keeps the badge's space, so surrounding layout does not shift
    	// when the count reaches 0.
    	setVisibility(View.INVISIBLE);
    }
    
    public void show()
    {
    	setVisibility(View.VISIBLE);    		
    }
    
    public boolean isIndicatorVisible()
    {
    	return getVisibility() == View.VISIBLE;
    }
}
