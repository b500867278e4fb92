/*
 * Provides a full-area overlay holding a vertical, scrollable column of menu rows that fades in
 * and out on demand. configure() must run first, because it builds the headerLayout, ScrollView
 * and contentLayout chain that addItem and addImage fill. Rows from addItem are also recorded in
 * items; the index-based methods look a row up there and then find its position among
 * contentLayout's children, where separators may sit between rows. expand and collapse fade this
 * view and the optional arrow, update the anchor and notify the VisibilityListener, and a
 * touch-down that reaches the overlay collapses it.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.layout.tutorial.VisibilityListener;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.drawable.AssetDrawable;

import java.util.ArrayList;

public class DropMenu extends FrameLayout {
	
	LinearLayout headerLayout;
	LinearLayout contentLayout;
	ScrollView scrollView;
	
	/**
	 * Holds only the views passed to addItem, in the order added; images and separators in
	 * contentLayout are not listed, so an index here can differ from the child index.
	 */
	ArrayList<View> items;
	ArrayList<View> hiddenItems;
	boolean expanded;
	View anchorView;	
	boolean hasAnchor;
	/**
	 * When true, every touch the overlay receives is reported as handled instead of being passed
	 * on to FrameLayout.
	 */
	boolean consumeTouch;
	
	VisibilityListener stateListener;
	
	public DropMenu(Context context) {
		super(context);
		init();
	}

	public DropMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DropMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	void init() {
		setVisibility(GONE);
		expanded = false;
		items = new ArrayList<View>();
		
		consumeTouch = false;
		
	}
	
	/**
	 * anchor is always stored, but it is selected or deselected only when hasMenuButton is true.
	 * The content column and the header get the same width and gravity.
	 */
	public void configure(int width, int gravity, View anchor, boolean hasMenuButton, String header) {
		anchorView = anchor;
		hasAnchor = hasMenuButton;
		
		FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		contentLayoutParams.gravity = gravity;
		
		contentLayout = new LinearLayout(getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(contentLayoutParams);
		contentLayout.setBackgroundColor(Color.BLACK);
		
		
		scrollView = new ScrollView(getContext());
		scrollView.setLayoutParams(contentLayoutParams);
		
		FrameLayout.LayoutParams headerLayoutParams = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		headerLayoutParams.gravity = gravity;
		
		// Keeps a header already created by setHeaderPadding, but the padding below resets it to
		// zero, so setHeaderPadding only takes effect when called after configure.
		if(headerLayout == null) {
			headerLayout = new LinearLayout(getContext());
		}
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		headerLayout.setLayoutParams(headerLayoutParams);
		headerLayout.setBackgroundColor(Color.BLACK);
		headerLayout.setPadding(0, 0, 0, 0);
		
		scrollView.addView(contentLayout);
		headerLayout.addView(scrollView);
		addView(headerLayout);
	}
	
	public void setHeaderPadding() {
		if(headerLayout == null) {
			headerLayout = new LinearLayout(getContext());
		}
		headerLayout.setPadding(0, Dimens.dropMenuTopPadding, 0, 0);
	}
	
	/**
	 * Gives the row full width and a fixed height; contentLayout must already exist, so configure
	 * has to come first.
	 */
	public void addItem(View view, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		view.setLayoutParams(params);
		contentLayout.addView(view);
		items.add(view);
	}
	
	/**
	 * Fits the image to the column width with its aspect ratio kept; it is not added to items, so
	 * it cannot be reached by index.
	 */
	public void addImage(String imagePath)
	{
		if(imagePath==null)
			return;
		
		AssetDrawable drawable = new AssetDrawable(imagePath);
		drawable.sampleSize = -1;
		if(drawable == null)
			return;
		
		ImageView imageView = new ImageView(getContext());
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER );
		imageView.setImageDrawable(drawable);
		contentLayout.addView(imageView);
	}
	
	public int getItemCount() {
		return items.size();
	}
	
	public View getItem(int index) {
		return items.get(index);
	}
	
	/**
	 * When removedSeparator is set and the item is not the first child, the child just before it
	 * is removed too. The item then leaves both contentLayout and items, so later indices shift
	 * down by one.
	 */
	public void removeItem(int index, boolean removedSeparator) {
		View view = items.get(index);
		int i = contentLayout.indexOfChild(view);
		if (removedSeparator & i != 0) {
			contentLayout.removeViewAt(i - 1);
		}
		contentLayout.removeView(view);
		items.remove(index);
	}
	
	public void hideItem(int index, boolean hideSeparator) {
		setItemVisibility(View.GONE, index, hideSeparator);
	}
	
	public void showItem(int index, boolean showSeparator) {
		setItemVisibility(View.VISIBLE, index, showSeparator);
	}
	
	/**
	 * The separator affected is the child before the item, or the child after it when the item is
	 * first, so the first row's separator is taken to follow it.
	 */
	public void setItemVisibility(int visibility, int index, boolean withSeparator) {
		View view = items.get(index);
		int i = contentLayout.indexOfChild(view);
		if (withSeparator) {
			if (i == 0) {
				contentLayout.getChildAt(i + 1).setVisibility(visibility);
			} else {
				contentLayout.getChildAt(i - 1).setVisibility(visibility);
			}
		}
		contentLayout.getChildAt(i).setVisibility(visibility);
	}
	
	/**
	 * Listeners learn the new state only after the fades have started and the flag has been set.
	 */
	public void expand() {
		ViewHelper.fadeIn(this);
		if (hasAnchor) {
			anchorView.setSelected(true);
		}
		if(arrowView != null)
		{
			ViewHelper.fadeIn(arrowView);
		}
		expanded = true;
		
		if(stateListener != null) {
			stateListener.onVisibilityChanged(expanded);
		}

	}

	public void collapse() {
		ViewHelper.fadeOut(this);
		if (hasAnchor) {
			anchorView.setSelected(false);
		}
		if(arrowView != null)
		{
			ViewHelper.fadeOut(arrowView);
		}
		expanded = false;
		
		if(stateListener != null) {
			stateListener.onVisibilityChanged(expanded);
		}
	}
	
	public void toggle() {
		if (expanded) {
			collapse();
		} else {
			expand();
		}
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public void setConsumeTouch(boolean in) {
		consumeTouch = in;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch-down that reaches the overlay, meaning one no menu row consumed, closes the
		// menu.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			collapse();
		}
		if (consumeTouch) {
			return true;
		} else {
			return super.onTouchEvent(event);			
		}
	}
	
	ImageView arrowView = null;
	public void setArrowView(ImageView in)
	{
		arrowView = in;
		
	}
	
	/**
	 * The item at index must be a TextView; highlighted text gets the highlight color, and
	 * otherwise the clickable light color.
	 */
	public void setItemHighlight(int index, boolean highlight) {
		View view = items.get(index);
		int i = contentLayout.indexOfChild(view);
		TextView child = (TextView)contentLayout.getChildAt(i);
		if (highlight) {
			child.setTextColor(getResources().getColor(R.color.text_color_highlight));
		} else {
			child.setTextColor(getResources().getColor(R.color.clickable_text_color_light));
		}
	}
	
	public void setStateListener(VisibilityListener listener) {
		stateListener = listener;
	}
	

}
