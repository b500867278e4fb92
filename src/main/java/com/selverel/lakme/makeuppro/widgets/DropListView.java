/*
 * Shows a list of text rows with optional right-aligned icons, hidden until expanded. Each row's
 * checked flag lives in checkedStates, not in ListView's own choice state. setItems replaces the
 * data and resets the flags so only the first row is checked, while setChecked and toggleItem
 * change one flag and have the adapter rebuild the rows. ItemAdapter colors each row's text as
 * highlighted or plain from its flag. expand, collapse and toggle fade the list through ViewHelper
 * and copy the state onto an optional anchor view's selected flag.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;

public class DropListView extends ListView {

	String[] items;
	Drawable[] itemIcons;
	/**
	 * Holds one flag per row, parallel to items; it is created only by setItems with non-null
	 * items, so the checked-state methods need that call to have happened first.
	 */
	boolean[] checkedStates;
	ItemAdapter adapter;
	boolean expanded;
	boolean hasAnchor;
	View anchorView;
	
	public DropListView(Context context) {
		super(context);
		init();
	}
	
	public DropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	void init() {
		setVisibility(GONE);
		expanded = false;
		hasAnchor = false;
		adapter = new ItemAdapter();
		setAdapter(adapter);
		// An empty StateListDrawable as the selector means pressed or focused rows draw no list
		// highlight.
		setSelector(new StateListDrawable());
		setDivider(ViewHelper.loadDrawable(getContext(), "asset://gui/top_dropdown_menu/dividing_rule2.png"));
		setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setItemsCanFocus(false);

	}
	
	/**
	 * icons is read by position alongside items, so when it is non-null it needs at least as many
	 * entries. Passing null items keeps the old flags and makes the adapter report zero rows.
	 */
	public void setItems(String[] items, Drawable[] icons) {
		this.items = items;
		this.itemIcons = icons;
		if (this.items != null) {
			checkedStates = new boolean[this.items.length];
			resetChecked();
		}
		adapter.notifyDataSetChanged();
	}
	
	public void setAllChecked(boolean all) {
		for (int i = 0; i < checkedStates.length; i++) {
			checkedStates[i] = all;
		}
	}
	
	public void resetChecked() {
		// The first item, if there is one, starts checked.
		if (checkedStates.length > 0) {
			checkedStates[0] = true;
		}
		for (int i = 1; i < checkedStates.length; i++) {
			checkedStates[i] = false;
		}
		// Notifying the adapter makes ListView call getView again, so the row text colors follow
		// the new flags.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * A null anchor only turns off anchor updates; the previous anchorView reference is kept but
	 * no longer touched.
	 */
	public void setAnchor(View anchor) {
		if (anchor == null) {
			hasAnchor = false;
		} else {
			anchorView = anchor;
			hasAnchor = true;
		}
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public void expand() {
		ViewHelper.fadeIn(this);
		if (hasAnchor) {
			anchorView.setSelected(true);
		}
		expanded = true;
	}
	
	public void collapse() {
		ViewHelper.fadeOut(this);
		if (hasAnchor) {
			anchorView.setSelected(false);
		}
		expanded = false;
	}
	
	public void toggle() {
		if (expanded) {
			collapse();
		} else {
			expand();
		}
	}
	
	/**
	 * Returns true both for an empty array and when every flag is false.
	 */
	public boolean noneChecked() {
		for (int i = 0; i < checkedStates.length; i++) {
			if (checkedStates[i]) {
				return false;
			}
		}
		return true;
	}
	
	public boolean isChecked(int index) {
		return checkedStates[index];
	}
	
	public void toggleItem(int index) {
		if (checkedStates[index]) {
			setChecked(index, false);
		} else {
			setChecked(index, true);
		}
	}
	
	public void setChecked(int index, boolean checked) {
		checkedStates[index] = checked;
		adapter.notifyDataSetChanged();
	}
	
	public class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null items array yields zero rows, so getView is not asked for any position in
			// that case.
			return items != null ? items.length : 0;
		}

		@Override
		public Object getItem(int location) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (items != null) {
				String text = items[position];
				Drawable icon = itemIcons != null ? itemIcons[position] : null;
				boolean checked = checkedStates != null ? checkedStates[position] : false;
				
				// Reuse depends on the layout built by createItemView, where child 0 is the
				// TextView and child 1 the ImageView. A recycled view that is not a FrameLayout is
				// dropped and rebuilt.
				if (!(convertView instanceof FrameLayout)) {
					convertView = createItemView(text, icon, checked);
				} else {
					TextView label = (TextView)((FrameLayout)convertView).getChildAt(0);
					ImageView image = (ImageView)((FrameLayout)convertView).getChildAt(1);
					label.setText(text);
					image.setImageDrawable(icon);
					setItemTextColor(convertView, checked);
				}
			
			} else {
				convertView = null;
			}
			return convertView;
		}
		
		View createItemView(String label, Drawable icon, boolean checked) {
			View view = null;
			FrameLayout outterLayout;
			
			// A null label produces an empty plain View; because it is not a FrameLayout, it is
			// never recycled and gets no text color.
			if (label == null) {
				view = new View(getContext());
			} else {

				TextView text = new TextView(getContext());
				text.setTextColor(getResources().getColorStateList(R.color.text_color_light));
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.dropListTextSize);
				text.setTypeface(FontManager.getLight());
				text.setText(label);
				text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				
				outterLayout = new FrameLayout(getContext());
				outterLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Dimens.dropListItemHeight));
				outterLayout.setPadding(Dimens.dropListItemPaddingX, Dimens.dropListItemPaddingY, Dimens.dropListItemPaddingX, Dimens.dropListItemPaddingY);
								
				text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				// Both children copy the row's pressed and selected state. The state-list text
				// color set above is then replaced by a single color in setItemTextColor.
				text.setDuplicateParentStateEnabled(true);
				
				outterLayout.addView(text);
				
				ImageView image = new ImageView(getContext());
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(Dimens.dropListIconWidth, FrameLayout.LayoutParams.MATCH_PARENT);
				p.gravity = Gravity.RIGHT;
				image.setLayoutParams(p);
				image.setPadding(Dimens.dropListIconPadding, Dimens.dropListIconPadding, Dimens.dropListIconPadding, Dimens.dropListIconPadding);
				if (icon != null) {
					image.setImageDrawable(icon);
				}
				image.setDuplicateParentStateEnabled(true);
				outterLayout.addView(image);
								
				view = outterLayout;
				
				setItemTextColor(view, checked);
				
			}
			return view;
		}

	}
	
	/**
	 * Expects a row built by createItemView; a checked row gets the highlight color and every
	 * other row the light color.
	 */
	void setItemTextColor(View item, boolean selected) {
		FrameLayout layout = (FrameLayout)item;
		TextView label = (TextView)layout.getChildAt(0);
		if (selected) {
			label.setTextColor(getResources().getColor(R.color.text_color_highlight));
		} else {
			label.setTextColor(getResources().getColor(R.color.text_color_light));
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always reports the touch as handled, so touches on the list never fall through to views
		// behind it.
		super.onTouchEvent(event);
		return true;
	}
	
}
