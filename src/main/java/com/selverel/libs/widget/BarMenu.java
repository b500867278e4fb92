/*
 * Lays out a row or column of BarButtons, keeping them in a list whose order is the logical button
 * order. A vertical bar holds the matching child views in reverse, and childIndex and
 * setOrientation keep the list and the children in step. The create*Button methods build a button
 * and give it the shared click listener, which reports the button and its tag to clickListener.
 * They then append it through addButton, which applies the current padding, aspect and spacing.
 * onMeasure repeats measurement until the content size settles, calling layoutButtons to give each
 * button an equal share; when no image sizes exist, it sizes the bar from its background's aspect.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.DisplayUtils;

import java.io.IOException;
import java.util.ArrayList;

public class BarMenu extends LinearLayout {
	public interface OnItemClickListener
	{
		public void onItemClick(BarMenu parent, BarButton b, Object tag);
	}
	
	ArrayList<BarButton> buttons;
	/**
	 * -1 means no image padding has been set, so buttons keep their own.
	 */
	int buttonPadding = -1;
	/**
	 * A non-positive value means unset; only positive values are pushed to buttons.
	 */
	float buttonAspect = -1;
	private static final String TAG = "BarMenu";
	/**
	 * Content size from the last measure pass; any change sets needsRemeasure, which keeps
	 * onMeasure looping.
	 */
	int contentWidth = -1;
	int contentHeight = -1;
	/**
	 * Set by layoutButtons when no button reports an image size, so that onMeasure derives the bar
	 * height from the background.
	 */
	boolean useBackgroundAspect = false;
	public OnItemClickListener clickListener = null; 
	/**
	 * Padding put on the top and bottom of each button in a horizontal bar, or on the left and
	 * right in a vertical one. It is read when a button is added or the orientation changes, and
	 * it is also added to the widest button in measureContentWidth.
	 */
	int buttonSpacing = DisplayUtils.dpToPx(5);
	OnClickListener buttonClickListener;
	/**
	 * Bar height in pixels; zero or less means layoutButtons copies the layout params height.
	 */
	int barHeight = -1;
	boolean needsRemeasure;
	/**
	 * Gravity given to buttons in a vertical bar; horizontalGravity is used for a horizontal one.
	 */
	int verticalGravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
	int horizontalGravity = Gravity.BOTTOM;
	/**
	 * Label padding passed to every button in layoutButtons.
	 */
	Rect padding = new Rect();
	FrameLayout wrapInFrame(View view)
	{
		return null;
	}
	public void setButtonSpacing(int buttonSpacing)
	{
		this.buttonSpacing = buttonSpacing;
	}
	public BarMenu(Context context)
	{
		super(context);
		init();
	}
	public BarMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	private void init()
	{
		buttons = new ArrayList<BarButton>();
		buttonClickListener = null;
		barHeight = -1;
		needsRemeasure = false;
		setClickable(true);
	}
	void applyPadding(View v)
	{
		int padding = buttonSpacing;
		if(this.getOrientation() == LinearLayout.HORIZONTAL)
		{
			v.setPadding(0, padding, 0, padding);
		}
		else
		{
			v.setPadding(padding, 0, padding, 0);
		}
	}
	
	/**
	 * The child view of a list index: a vertical bar holds its children last to first.
	 */
	int childIndex(int index)
	{
		return getOrientation() == LinearLayout.VERTICAL ? buttons.size() - 1 - index : index;
	}

	/**
	 * The child position is taken before the list removal, because childIndex depends on the
	 * current list size.
	 */
	public BarButton removeButton(int index)
	{
		int child = childIndex(index);
		BarButton b = buttons.remove(index);
		this.removeViewAt(child);
		return b;
	}
	
	/**
	 * Replaces the button at index, which must already exist: the old button and its view are
	 * removed, and the new one is inserted at the same list and child position. The list size ends
	 * up unchanged, so the child index computed at the start stays valid.
	 */
	public void addButton(BarButton b, int index)
	{
		int child = childIndex(index);
		BarButton oldButton = buttons.remove(index);
		this.removeViewAt(child);
		if(buttonPadding>=0) b.setImagePadding(buttonPadding);
		if(buttonAspect>0)
		{
			b.setAspect(buttonAspect);
		}
		applyPadding(b);
		LayoutParams lparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lparams.gravity = Gravity.BOTTOM;
		b.setLayoutParams(lparams);
		buttons.add(index, b);
		this.addView(b, child);
	}
	
	/**
	 * The child index is computed after adding to the list. Horizontally the view goes last;
	 * vertically size-1-(size-1) is 0, so it goes first, matching the reversed child order.
	 */
	public void addButton(BarButton b)
	{
		if(buttonPadding>=0) b.setImagePadding(buttonPadding);
		if(buttonAspect>0)
		{
			b.setAspect(buttonAspect);
		}
		applyPadding(b);
		LayoutParams lparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lparams.gravity = Gravity.BOTTOM;
		b.setLayoutParams(lparams);
		buttons.add(b);
		this.addView(b, childIndex(buttons.size() - 1));
	}
	

	public BarButton createIconButton(int id, String label)
	{
		return createIconButton(id, label, 0);
	}
	public BarButton createImageButton(String fn, String label) throws IOException
	{
		return createImageButton(fn, label, 0);
	}
	public int getButtonCount()
	{
		return buttons.size();
	}

	
	/**
	 * Creates one listener shared by all buttons. It casts the clicked view to BarButton and
	 * passes its tag to clickListener, doing nothing when no listener is set.
	 */
	public void ensureClickListener()
	{
		if(buttonClickListener == null)
		{
			buttonClickListener = new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					BarButton b = (BarButton)v;
					if(clickListener!=null)
					{
						clickListener.onItemClick(BarMenu.this, b, b.tag);
					}
				}
			};
		}
	}
	public BarButton createIconButton(int id, String label, Object tag)
	{
		ensureClickListener();
		BarButton b = new BarButton(getContext());
		// An id of 0 leaves the button without an image.
		if(id!=0)
			b.setImageResource(id);
		b.setText(label);
		b.tag = tag;
		b.setOnClickListener(buttonClickListener);
		addButton(b);
		return b;
	}
	public BarButton createDrawableButton(Drawable drawable, String label, Object tag)
	{
		ensureClickListener();
		BarButton b = new BarButton(getContext());
		b.setImageDrawable(drawable);
		b.setText(label);
		b.tag = tag;
		b.setOnClickListener(buttonClickListener);
		addButton(b);
		return b;
	}	
	public BarButton createImageButton(String fn, String label, Object tag) throws IOException
	{
		ensureClickListener();
		BarButton b = new BarButton(getContext());
		// An empty or null file name leaves the button without an image.
		if(!TextUtils.isEmpty(fn))
		{
			b.setImageBitmap(BitmapLoader.loadScaledBitmap(fn, null, false, 400*400));
		}
		b.setText(label);
		b.tag = tag;
		b.setOnClickListener(buttonClickListener);
		addButton(b);
		return b;
	}
	
	public void setBarHeight(int h)
	{
		barHeight = h;
	}
	/**
	 * Setting the current value again does nothing. Otherwise the value is pushed to every
	 * existing button, and later buttons get it in addButton.
	 */
	public void setButtonPadding(int ip)
	{
		if(buttonPadding == ip)
			return;
		
		buttonPadding = ip;
		applyToButtons();
	}

	public void setButtonAspect(float asp)
	{
		if(buttonAspect==asp) 
			return;
		buttonAspect = asp;
		applyToButtons();
	}
	
	/**
	 * Negative padding and a non-positive aspect are skipped, so they don't overwrite the buttons'
	 * own settings.
	 */
	void applyToButtons()
	{
		for(int i=0; i<buttons.size(); i++)
		{	
			if(buttonPadding>=0) buttons.get(i).setImagePadding(buttonPadding);
			if(buttonAspect>0) buttons.get(i).setAspect(buttonAspect);
		}		
	}
	/**
	 * Marks needsRemeasure only on a real change, which is what lets onMeasure's loop stop.
	 */
	void setContentWidth(int cw)
	{
		if(contentWidth != cw)
		{
			contentWidth = cw;
			needsRemeasure = true;
		}
	}
	void setContentHeight(int ch)
	{
		if(contentHeight != ch)
		{
			contentHeight = ch;
			needsRemeasure = true;
		}
	}
	/**
	 * Measures each button unconstrained (spec 0 is UNSPECIFIED with size 0), takes the widest,
	 * adds buttonSpacing and multiplies by the button count. Example: widest 80, spacing 5, 3
	 * buttons and padding 10 on each side gives 85*3+20 = 275.
	 */
	public void measureContentWidth()
	{
		int maxSize = 0;
		for(int i=0; i<buttons.size(); i++)
		{
			BarButton b = buttons.get(i);
			b.measure(0,0); 
			if(b.getMeasuredWidth() > maxSize)
			{
				maxSize = b.getMeasuredWidth();
			}
		}
		//compensate for spacing
		maxSize += buttonSpacing;
		Log.d(TAG, "max size is = "+ maxSize);
		setContentWidth((maxSize * buttons.size()) + getPaddingLeft() + getPaddingRight());		
	}
	
	/**
	 * Each pass measures normally, then records the content height and the content width. The
	 * width comes from button widths for a wrap-sized horizontal bar, otherwise from the measured
	 * width. needsRemeasure starts true, so the first pass always runs layoutButtons, which clears
	 * it. The loop ends on the first pass in which neither content size changed, after one more
	 * super.onMeasure with the latest height spec.
	 */
	public void onMeasure(int vw, int vh)
	{
		if(buttons.size() == 0)
		{
			super.onMeasure(vw,vh);
			return;
		}
		int widthMode = MeasureSpec.getMode(vw);
		int ow = MeasureSpec.getSize(vw);
		
		int oh_mode = MeasureSpec.getMode(vh);
		needsRemeasure = true;
		
		//repeat until the measured content size no longer changes
		while(true)
		{
			super.onMeasure(vw, vh);
			if(getOrientation() == LinearLayout.HORIZONTAL && widthMode != MeasureSpec.EXACTLY)
			{
				//report the widest wrapped button as our size
				measureContentWidth();				
			}
			else
			{
				setContentWidth(getMeasuredWidth());
			}
			setContentHeight(getMeasuredHeight());
			if(needsRemeasure)
			{
				//now we can inform our buttons of what dimensions they will be, and this will let them
				//pick the appropriate imageview scaling
				layoutButtons();
				// A width of 600 with a 1200x200 background gives aspect 6 and a bar height of
				// 100, capped at the AT_MOST size. An aspect of 0 counts as 1, as in layoutButtons.
				if(useBackgroundAspect && oh_mode != MeasureSpec.EXACTLY)
				{
					//we couldn't get size from our children, so we lay out for the background bounds
					//if we are in mode UNSPECIFIED we can be unconstrained,
					//else if we are limited, we must constrain
					float asp = getBackgroundAspect();
					if(asp <= 0) asp = 1;
					int maxHeight = Integer.MAX_VALUE; 
					if(oh_mode == MeasureSpec.AT_MOST)
					{
						maxHeight = MeasureSpec.getSize(vh);
					}
					// ow is the width taken from the incoming spec, not the measured width.
					barHeight = Math.round(ow / asp);
					if(barHeight > maxHeight)
					{
						barHeight = maxHeight;
					}
					// Later passes measure with this exact height.
					vh = MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY);
				}
			}
			else
			{
				super.onMeasure(vw, vh);
				break;
			}			
		}
	}
	
	/**
	 * Width divided by height of the background's intrinsic size, e.g. 1200x200 gives 6. Returns 0
	 * when there is no background or it has no intrinsic size.
	 */
	public float getBackgroundAspect()
	{
		Drawable d = this.getBackground();
		float asp = 0;
		if(d!=null)
		{
			float w = d.getIntrinsicWidth();
			float h = d.getIntrinsicHeight();
			if(w <= 0 || h<=0)
			{
				//shape or something
			}
			else
			{
				asp = w / h;
			}
		}
		return asp;
	}
	/**
	 * Finds the largest image width and height over all buttons and the widest image aspect, then
	 * gives every button an equal share. Horizontally each gets width contentWidth / count (the
	 * remainder is dropped) and height -1 (MATCH_PARENT); vertically, width -1 and height
	 * contentHeight / count. Example: contentWidth 300 with 3 buttons gives 100 each. When no
	 * button reports an image size, the background aspect is used and useBackgroundAspect is set
	 * for onMeasure.
	 */
	void layoutButtons()
	{
		if(buttons.size() == 0)
		{
			needsRemeasure = false;
			return;
		}
		int bannerWidth = contentWidth;
		int bannerHeight, maxHeight = 0, maxWidth = 0;

		double maxAspect = 0;
		double minAspect = 0xffff;
		for(int i=0; i<buttons.size(); i++)
		{
			BarButton b = buttons.get(i);
			if(b.getImageHeight()>maxHeight)
			{
				maxHeight = b.getImageHeight();				
			}
			if(b.getImageWidth()>maxWidth)
			{
				maxWidth = b.getImageWidth();				
			}
			double ratio = (double)b.getImageWidth() / (double)b.getImageHeight();
			if(ratio > maxAspect)
			{
				maxAspect = ratio;
			}
			if(ratio < minAspect)
			{
				minAspect = ratio;
			}
		}
		if(barHeight <= 0)
		{
			//copy the xml default bar size
			barHeight = this.getLayoutParams().height;
		}
		int asp_w = maxWidth;
		int asp_h = maxHeight;
		double aspect = asp_w  / (double)asp_h;
		if(asp_w <=0 || asp_h <= 0)
		{
			aspect = getBackgroundAspect();
			useBackgroundAspect = true;
		}
		else
		{
			useBackgroundAspect = false;
		}
		if(aspect <= 0) aspect = 1;
		bannerHeight = barHeight;
		if(bannerHeight > 0)
		{

			bannerWidth = (int)Math.round(bannerHeight * aspect);
		}
		
		if(this.contentWidth > 0)
		{
			bannerHeight = (int)Math.round((contentWidth / buttons.size()) / aspect);
		}
		int blw = contentWidth / buttons.size();
		int blh = -1;
		int gravity = horizontalGravity;
		if(this.getOrientation() == LinearLayout.VERTICAL)
		{
			gravity = verticalGravity;
			blw = -1;
			blh = contentHeight / buttons.size();
			bannerWidth = contentWidth;
		}
		Log.d(TAG, "using button width = "+ blw);
		for(int i=0; i<buttons.size(); i++)
		{
			BarButton b = buttons.get(i); 
			LayoutParams lparams = (LayoutParams)b.getLayoutParams();
			lparams.width = blw;
			lparams.height = blh;
			lparams.gravity = gravity;
			
			b.setLayoutParams(lparams);			
			//tell each button the size it will be laid out at
			b.onBannerSize(blw, blh);	
			b.setLabelPadding(padding.left, padding.top, padding.right, padding.bottom);
			// The widest image aspect overrides any aspect set through setButtonAspect.
			if(maxAspect > 0)
			{
				b.setAspect(maxAspect);
			}
			
						
		}
		needsRemeasure = false;		
	}

	public void setHorizontalGravity(int g)
	{
		horizontalGravity = g;
	}
	

	public void setInnerPadding(int l, int t, int r, int b)
	{
		padding.set(l, t, r, b);
	}
	@Deprecated
	public void legacyRelayout()
	{
	}
	
	@Override
	public void setOrientation(int orientation)
	{
		super.setOrientation(orientation);
		// LinearLayout's constructor sets an XML orientation before init has made the list.
		if(buttons == null) return;
		// Rebuilds all children from the list, in the order childIndex expects. Each button also
		// takes the new orientation and matching spacing.
		this.removeAllViews();
		//full relayout
		if(orientation == LinearLayout.HORIZONTAL)
		{
			for(int q = 0; q<buttons.size(); q++)
			{
				this.addView(buttons.get(q));
				LayoutParams lp = (LayoutParams)buttons.get(q).getLayoutParams();
				lp.gravity = horizontalGravity;
			}
		}
		else
		{
			//vertical: add the buttons in reverse order
			for(int q = buttons.size()-1; q>=0; q--)
			{
				this.addView(buttons.get(q));
				LayoutParams lp = (LayoutParams)buttons.get(q).getLayoutParams();
				lp.gravity = verticalGravity; 
			}			
		}
		for(int q = 0; q<buttons.size(); q++)
		{
			buttons.get(q).setOrientation(orientation);
			applyPadding(buttons.get(q));
		}
	}

	public void setAllVisible(boolean visible)
	{
		for(int i=0; i<buttons.size(); i++)
		{
			this.setButtonVisible(i, visible);
		}
	}
	/**
	 * INVISIBLE keeps the button's space, so the other buttons don't shift.
	 */
	public void setButtonVisible(int i, boolean visible)
	{
		int newV = visible ? View.VISIBLE : View.INVISIBLE;
		buttons.get(i).setVisibility(newV);
	}
	
	public void setButtonText(int i, String text)
	{
		buttons.get(i).setText(text);
	}
	
	/**
	 * Matches by calling equals on each button's tag; returns -1 when nothing matches.
	 */
	public int indexOfValue(Object d)
	{
		for(int i=0; i<buttons.size(); i++)
		{
			if(buttons.get(i).tag.equals(d))
			{
				return i;
			}
		}
		return -1;
	}
	
	public BarButton findButton(Object d)
	{
		int i = indexOfValue(d);
		return buttons.get(i);
	}

	public BarButton getButton(int i)
	{
		return buttons.get(i);
	}
	/**
	 * Returns the widest label after measuring every label, plus the first button's and the bar's
	 * left and right padding. Needs at least one button.
	 */
	public int computeMinWidth()
	{
		int max = 0; 
		for(int i=0; i<buttons.size(); i++) 
		{
			buttons.get(i).measureLabel();
			int at =  buttons.get(i).getLabelWidth();
			if(at>max){max = at; } 
		}
		int padding = 0;
		BarButton b = buttons.get(0);
		if(getOrientation() == LinearLayout.VERTICAL)
		{
			padding = b.getPaddingRight() + b.getPaddingLeft() + ((getPaddingRight() + getPaddingLeft()));
		}
		else
		{
			padding = b.getPaddingRight() + b.getPaddingLeft() + ((getPaddingRight() + getPaddingLeft()));
		}
		return max + padding; 
	}

	/**
	 * Passes the value to each button's setContainerGravity.
	 */
	public void setButtonStyle(int optionsTheme)
	{
		for(BarButton b: buttons)
		{
			b.setContainerGravity(optionsTheme);
		}
	}
	/**
	 * Does nothing when there is no background.
	 */
	public void setBackgroundLevel(int l)
	{
		if(this.getBackground()!=null)
		{
			this.getBackground().setLevel(l);
		}
		
	}
}
