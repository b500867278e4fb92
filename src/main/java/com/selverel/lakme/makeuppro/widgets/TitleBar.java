/*
 * Title bar built entirely in code as a FrameLayout. A SmartTextView fills the whole bar, and an
 * ImageView added after it sits at the right edge above the text. initViews runs from every
 * constructor. The public setters later supply the icon drawable and its click handler, the title
 * text and its style, and the size ratios that SmartTextView receives.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selverel.libs.widget.SmartTextView;

public class TitleBar extends FrameLayout
{
    ImageView iconView;
    SmartTextView titleText;

    public TitleBar(Context context)
    {
        super(context);
        initViews();
    }

    public TitleBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    void initViews()
    {
        iconView = new ImageView(getContext());
        // Full bar height with wrap-content width. Together with adjustViewBounds and FIT_CENTER,
        // the icon scales to the bar height and keeps its aspect ratio.
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iconParams.gravity = Gravity.RIGHT;
        iconView.setLayoutParams(iconParams);
        iconView.setAdjustViewBounds(true);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        titleText = new SmartTextView(getContext());
        titleText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleText.setRatios(0.9f, 0.5f);

        addView(titleText);
        // Added last, so it is drawn above the title text and gets touches at the right edge
        // first.
        addView(iconView);
    }

    public void setIcon(Drawable iconDrawable, final View.OnClickListener listener, int padding)
    {
        iconView.setImageDrawable(iconDrawable);
        iconView.setOnClickListener(listener);
        iconView.setPadding(padding, padding, padding, padding);
    }

    public void setTitle(int resId, int color, Typeface font, int horizontalPadding, int verticalPadding, int gravity)
    {
        titleText.setText(resId);
        // color is a color resource id that is resolved here, not an ARGB value.
        titleText.setTextColor(getResources().getColor(color));
        titleText.setTypeface(font);
        titleText.setGravity(gravity);
        // The padding is set on the bar itself, so it insets both the title and the icon.
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    public void setTextScale(float maxwidth, float maxheight)
    {
        titleText.setRatios(maxwidth, maxheight);
    }

    public void setTextSize(int textSize)
    {
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
