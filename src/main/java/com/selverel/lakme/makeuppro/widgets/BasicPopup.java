/*
 * A popup container whose content is inflated from a layout resource, sized either to fill the
 * popup or to a fixed width and height, and faded in and out through ViewHelper. Touches on the
 * popup dismiss it when dismissOnTouch is set and then notify the listener. showing tracks the
 * last show or dismiss call.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.util.LayoutHelper;
import com.selverel.utils.DisplayUtils;

public class BasicPopup extends FrameLayout {

	public interface OnDismissListener {
		public void onDismiss();
	};
	
	protected boolean showing = false;
	protected boolean dismissOnTouch = true;
	OnDismissListener dismissListener;

	protected int width;
	protected int height;
	
	public BasicPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public BasicPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public BasicPopup(Context context) {
		super(context);
		setup();
	}

	/**
	 * Hook for subclasses, called from every constructor; it runs before subclass field
	 * initializers, so an override must not rely on those fields.
	 */
	protected void setup() {
	}

	public void setContent(int width, int height, int resource) {
		this.height = height;
		this.width = width;
		
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(resource, this);
		
		// The first child is taken as the content, so the popup is expected to hold no children
		// before the first call.
		View contentView = getChildAt(0);
		
		// A size equal to the screen size becomes MATCH_PARENT so the content fills the popup.
		if (this.height == DisplayUtils.getScreenHeight()
				&& this.width == DisplayUtils.getScreenWidth()) {
			contentView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			contentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		else {
			contentView.getLayoutParams().width = this.width;
			contentView.getLayoutParams().height = this.height;
		}
		
		LayoutHelper.adjustLayout(contentView);
	}
	
	public void show() {
		ViewHelper.fadeIn(this);
		showing = true;
	}

	public void dismiss() {
		ViewHelper.fadeOut(this);
		showing = false;
	}

	public boolean isShowing() {
		return showing;
	}

	public void setDismissListener(OnDismissListener listener) {
		this.dismissListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dismissOnTouch) {
			dismiss();
			if (dismissListener != null) {
				dismissListener.onDismiss();
			}
		}
		// Always consumes the event, so touches never reach views below, even when dismissOnTouch
		// is false.
		return true;
	}
}
