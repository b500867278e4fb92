/*
 * Frame holding one full-size ImageView whose picture follows the frame's selected state.
 * setImages wraps the two drawables in a StateListDrawable, and the image view copies the parent's
 * drawable state, so calling setSelected on this frame switches between the two pictures. hide
 * uses INVISIBLE, so the indicator keeps its layout space.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class TurningImageIndicator extends FrameLayout
{
	ImageView imageView;
	TextView textView;
	boolean turned;
	int limit = 99;
	int index = 0;
	int position;

	public TurningImageIndicator(Context context)
	{
		super(context);
		initViews();
	}

	public TurningImageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	public TurningImageIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews();
	}

	void initViews()
	{
		imageView = new ImageView(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Without this, the child would never see the selected state set on the frame, and the
		// selected drawable would never appear.
		imageView.setDuplicateParentStateEnabled(true);
		addView(imageView);
	}

	public void setImages(Drawable normal, Drawable selected, int padding)
	{
		int p = padding;
		StateListDrawable arrowState = new StateListDrawable();
		arrowState.addState(new int[] {android.R.attr.state_selected}, selected);
		// The empty state set matches every state, so it has to come after the selected entry,
		// because StateListDrawable uses the first entry that matches.
		arrowState.addState(new int[0], normal);
		imageView.setImageDrawable(arrowState);
		imageView.setPadding(p, p, p, p);
	}

   public void hide()
   {
      setVisibility(INVISIBLE);
   }

   public void show()
   {
      setVisibility(VISIBLE);
   }

   public boolean isVisible()
   {
      return getVisibility() == VISIBLE;
   }
}
