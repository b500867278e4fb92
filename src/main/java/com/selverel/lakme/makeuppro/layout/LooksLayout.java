/*
 * Shows a popup grid of looks whose title, title colour, title gravity, filter bar and flags
 * depend on a Mode. setup inflates the layout and builds the title bar, five filter tabs and the
 * bottom bar. setCatalog creates the grid adapter, and setMode then configures everything for a
 * mode. setMode, onFilterSelected, reloadLooks and deleteAll use the adapter, so setCatalog must
 * come before them. show also reads mode, so setMode must come before it. Grid taps and adapter
 * callbacks are forwarded to the LooksListener. dismiss collapses the bottom buttons and then
 * reports the popup closed.
 */
package com.selverel.lakme.makeuppro.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.common.LookSettings;
import com.selverel.lakme.makeuppro.common.ProductCatalog;
import com.selverel.lakme.makeuppro.common.SavedLook;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.util.EventTracker;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.BasicPopup;
import com.selverel.lakme.makeuppro.widgets.TitleBar;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.util.LayoutHelper;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;

import java.util.ArrayList;

public class LooksLayout extends BasicPopup implements LooksAdapter.LooksListener{

	/**
	 * Each constant lists titleRes, colorRes, gravity, height, showsFilters, and then three flags.
	 * The flags fill allowsBuy, allowsSave and allowsShare in argument order. INSTANT_LOOKS
	 * therefore shows filters, has allowsBuy false and has allowsSave and allowsShare true. The
	 * other two constants have only allowsBuy true.
	 */
	public enum Mode {
		INSTANT_LOOKS(R.string.looks_popup_title,
				R.color.text_color_highlight, 19, Dimens.instantLooksHeight, true, false,true, true),
		SAVED_LOOKS(R.string.saved_looks_popup_title,
				R.color.text_color_light, 17, Dimens.savedLooksHeight, false, true, false, false),
		PRODUCTS_USED(R.string.products_used_popup_title,
				R.color.text_color_light, 17, Dimens.productsUsedHeight, false, true, false, false);

		public final int titleRes;
		public final int colorRes;
		public final int gravity;
		public final boolean showsFilters;
		public final int height;
		public final boolean allowsBuy;
		public final boolean allowsSave;
		public final boolean allowsShare;
		
		/**
		 * Fields are assigned by position. The seventh argument goes to allowsSave and the eighth
		 * to allowsShare, whatever the parameter is called.
		 */
		private Mode(int titleRes, int colorRes, int gravity, int height,
				boolean showsFilters, boolean allowsPurchase,
				boolean allowsShare, boolean allowsLook) {
			this.titleRes = titleRes;
			this.colorRes = colorRes;
			this.gravity = gravity;
			this.showsFilters = showsFilters;
			this.height = height;
			this.allowsBuy = allowsPurchase;
			this.allowsSave = allowsShare;
			this.allowsShare = allowsLook;
		}
	}

	/**
	 * Callbacks to the popup's host. Every call site checks listener for null first.
	 */
	public static interface LooksListener {
		public void onLookSelected(LookSettings look);
		public void onSavedLookSelected(SavedLook look);
		public void onLooksOpened();
		public void onExploreMoreClicked();
		public void onBuyNowClicked();
		public void onPopupClosed();
		public void onLookApplied(LookSettings look);
	}

	public LooksLayout(Context context) {
		super(context);
	}

	public LooksLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LooksLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Null until setMode runs. Until then, show, updateTitleBar and the grid click handler have no
	 * mode to read.
	 */
	Mode mode;
	TextView exploreMoreButton;
	TextView buyNowButton;

	TitleBar titleBar;
	LinearLayout filtersContainer;
	LinearLayout dropMenuContainer;
	/**
	 * List index matches the filter number given to adapter.applyFilter: 1 bridal, 2 work, 3 day,
	 * 4 night. Index 0, all, means a full reload.
	 */
	ArrayList<FrameLayout> filterTabs;
	GridView grid;
	LooksAdapter adapter;

	LooksListener listener;

	@Override
	protected void setup() {

		// The popup starts hidden.
		setVisibility(GONE);

		height = Dimens.looksPopupHeight;
		width = Dimens.looksPopupWidth;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.popup_looks, this);

		// The inflated layout is the first child, stretched to fill the popup before LayoutHelper
		// adjusts it.
		RelativeLayout contents = (RelativeLayout) getChildAt(0);
		contents.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		contents.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		LayoutHelper.adjustLayout(contents);

		// init views

		initTitleBar();
		initFilters();
		initBottomBar();

	}

	public void setMode(Mode mode) {
		// Order matters. The title bar and filter bar must exist from setup, and refreshGrid needs
		// the adapter from setCatalog.
		this.mode = mode;
		updateTitleBar();
		updateFilterVisibility();
		refreshGrid();
	}

	public Mode getMode() {
		return this.mode;
	}

	public void setBottomButtonsExpanded(boolean expanded){
		if (expanded){
			// Only the layout params change, so each button needs requestLayout to resize.
			exploreMoreButton.getLayoutParams().height = DisplayUtils.dpToPx(50);
			buyNowButton.getLayoutParams().height = DisplayUtils.dpToPx(50);
		}
		else{
			exploreMoreButton.getLayoutParams().height = 0;
			buyNowButton.getLayoutParams().height = 0;
		}
		exploreMoreButton.requestLayout();
		buyNowButton.requestLayout();
	}

	void initBottomBar(){
		LinearLayout bottomBar = (LinearLayout) findViewById(R.id.popup_looks_bottom_bar);
		exploreMoreButton = (TextView)findViewById(R.id.popup_looks_explore_more_button);
		// Both buttons start collapsed to zero height. They open only through
		// setBottomButtonsExpanded(true).
		exploreMoreButton.getLayoutParams().height = 0;
		exploreMoreButton.setText(R.string.alert_popup_explore_more);
		exploreMoreButton.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_dim));
		ViewHelper.setStateBackground(exploreMoreButton, "gui/bottom_bar/bottom_bar_button.png", "asset://gui/bottom_bar/selected_tab.png", "asset://gui/bottom_bar/selected_tab.png", null);
		exploreMoreButton.setGravity(Gravity.CENTER);
		exploreMoreButton.setTypeface(FontManager.getLight());
		exploreMoreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPx(18));
		exploreMoreButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Taps do nothing outside PRODUCTS_USED mode.
				if (mode == Mode.PRODUCTS_USED && listener != null)
					listener.onExploreMoreClicked();
			}
			
		});
		
		ViewHelper.setStateBackground(findViewById(R.id.popup_looks_bar_divider), "gui/bottom_bar/bottom_bar_divider.png", null, null,null);
		
		buyNowButton = (TextView)findViewById(R.id.popup_looks_buy_now_button);
		buyNowButton.getLayoutParams().height = 0;
		buyNowButton.setText(R.string.alert_popup_buy_now);
		buyNowButton.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_dim));
		ViewHelper.setStateBackground(buyNowButton, "gui/bottom_bar/bottom_bar_button.png", "asset://gui/bottom_bar/selected_tab.png", "asset://gui/bottom_bar/selected_tab.png", null);
		buyNowButton.setGravity(Gravity.CENTER);
		buyNowButton.setTypeface(FontManager.getLight());
		buyNowButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPx(18));
		buyNowButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mode == Mode.PRODUCTS_USED && listener != null)
					listener.onBuyNowClicked();
			}
			
		});
		// Reads Dimens.buyNowHidden once here. If the flag changes later, call this method again.
		updateBuyNowVisibility();
	}
	
	public void updateBuyNowVisibility(){
		if (Dimens.buyNowHidden)
			buyNowButton.setVisibility(View.GONE);
		else
			buyNowButton.setVisibility(View.VISIBLE);
		requestLayout();
	}
	
	void initTitleBar(){
		titleBar = (TitleBar) findViewById(R.id.popup_looks_title_bar);
		titleBar.getLayoutParams().height = Dimens.titleBarHeight;

		// configure title bar
		AssetDrawable closeIcon = ViewHelper.createTintedIcon(getContext(), "asset://gui/close.png", 
				0, R.color.color_dim, 0);
		titleBar.setIcon(
				closeIcon, 
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Goes through this class's dismiss, which also collapses the buttons and
						// notifies the listener.
						dismiss();
					}
				}, Dimens.titleBarIconSize);
		titleBar.setBackgroundColor(getResources().getColor(R.color.background_dim));
	}

	void updateTitleBar(){
		titleBar.setTitle(mode.titleRes, mode.colorRes, FontManager.getBold(), 
				Dimens.titleTextSize, Dimens.titleTextPadding, mode.gravity);
		titleBar.setTextScale(0.3f, 0.3f);
	}

	@SuppressWarnings("deprecation")
	void initFilters(){
		filtersContainer = (LinearLayout) findViewById(R.id.popup_looks_filters_container);
		filtersContainer.getLayoutParams().height = Dimens.filterBarHeight;

		// Every tab except the last gets a background with a right border, so the dividers stop at
		// the row's end.
		FrameLayout allFilter = createFilterTab(R.string.looks_popup_filter_all, false);
		allFilter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The all tab sends no analytics event, unlike the other four.
				onFilterSelected(v);
			}
		});

		FrameLayout bridalFilter = createFilterTab(R.string.looks_popup_filter_bridal, false);
		bridalFilter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AnalyticsTracker.trackProstylistTab("bridal");
				onFilterSelected(v);
			}
		});

		FrameLayout workFilter = createFilterTab(R.string.looks_popup_filter_work, false);
		workFilter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AnalyticsTracker.trackProstylistTab("work");
				onFilterSelected(v);
			}
		});

		FrameLayout dayFilter = createFilterTab(R.string.looks_popup_filter_day, false);
		dayFilter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AnalyticsTracker.trackProstylistTab("day");
				onFilterSelected(v);
			}
		});

		FrameLayout nightFilter = createFilterTab(R.string.looks_popup_filter_night, true);
		nightFilter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AnalyticsTracker.trackProstylistTab("night");
				onFilterSelected(v);
			}
		});

		filtersContainer.addView(allFilter);
		filtersContainer.addView(bridalFilter);
		filtersContainer.addView(workFilter);
		filtersContainer.addView(dayFilter);
		filtersContainer.addView(nightFilter);

		filterTabs = new ArrayList<FrameLayout>();
		filterTabs.add(allFilter);
		filterTabs.add(bridalFilter);
		filterTabs.add(workFilter);
		filterTabs.add(dayFilter);
		filterTabs.add(nightFilter);

		// All starts selected, matching the unfiltered adapter.
		allFilter.setSelected(true);

		dropMenuContainer = (LinearLayout) findViewById(R.id.popup_looks_drop_menu_container);
	}

	void onFilterSelected(View v){
		// Saved before clearing, so tapping the selected tab deselects it.
		boolean oldSelected = v.isSelected();
		for (FrameLayout tab : filterTabs)
			tab.setSelected(false);
		v.setSelected(!oldSelected);

		int selected = -1;
		// Finds the first selected tab. At most one is selected after the loop above.
		for (int i = 0; i < filterTabs.size(); ++i){
			if (filterTabs.get(i).isSelected()){
				selected = i;
				break;
			}
		}

		// with nothing selected, fall back to the "all" tab
		if (selected == -1 || selected == 0)
			filterTabs.get(0).setSelected(true);

		// Example: tapping bridal while it is selected leaves nothing selected, so all is
		// reselected and the adapter reload runs. Tapping all always ends in reload.
		if (selected != -1 && selected != 0)
			adapter.applyFilter(selected);
		else
			adapter.reload();

		// Redraws the visible cells for the new data and returns to the top.
		grid.invalidateViews();
		grid.smoothScrollToPosition(0);
	}

	void updateFilterVisibility(){
		// Only INSTANT_LOOKS shows the filter bar and the drop menu container.
		if (mode.showsFilters){
			filtersContainer.setVisibility(VISIBLE);
			dropMenuContainer.setVisibility(VISIBLE);
		}
		else {
			filtersContainer.setVisibility(GONE);
			dropMenuContainer.setVisibility(GONE);
		}
	}

	/**
	 * Builds a new adapter and replaces the click listener each time it is called. The handler
	 * reads mode when tapped, so it follows later setMode calls.
	 */
	public void setCatalog(ProductCatalog catalog){
		grid = (GridView) findViewById(R.id.popup_looks_grid);
		grid.setBackgroundColor(getResources().getColor(R.color.background_dark_gray));
		adapter = new LooksAdapter(getContext(), catalog);
		adapter.setListener(this);
		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> list, View item, int pos, long id) {
				// Each cell's tag must be the type for the current mode. PRODUCTS_USED taps fall
				// through and do nothing.
				switch(mode){
					case SAVED_LOOKS:
						SavedLook savedLook = (SavedLook) item.getTag();
						if(listener!=null)
							listener.onSavedLookSelected(savedLook);
						break;
					case INSTANT_LOOKS:
						LookSettings look = (LookSettings)item.getTag();
						if(listener!=null)
							listener.onLookSelected(look);
						break;
				}
			}
		});
	}

	void refreshGrid(){
		// Passes the mode on to the adapter, then redraws the cells already on screen.
		adapter.setMode(mode);
		grid.invalidateViews();
	}

	FrameLayout createFilterTab(int titleRes, boolean noRightBorder){
		FrameLayout tab = new FrameLayout(getContext());
		// Zero width with weight 1 splits the row equally, so each of the five tabs gets a fifth.
		tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		Bitmap bg = null;
		if(!noRightBorder){
			bg = BitmapLoader.getBitmap("asset://gui/looks/filter_background_with_border.png");
			tab.setBackgroundDrawable(new BitmapDrawable(AppContext.getAppContext().getResources(), bg));
		}
		else{
			bg = BitmapLoader.getBitmap("asset://gui/looks/filter_background_no_border.png");
			tab.setBackgroundDrawable(new BitmapDrawable(AppContext.getAppContext().getResources(), bg));
		}

		LinearLayout curtain = new LinearLayout(getContext());
		curtain.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		curtain.setPadding(Dimens.filterPaddingHorizontal, Dimens.filterPaddingVertical, Dimens.filterPaddingHorizontal, Dimens.filterPaddingVertical);

		TextView label = new TextView(getContext());
		label.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, .8f));
		label.setSingleLine(false);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.filterTextSize);
		label.setText(titleRes);
		label.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_light));
		label.setTypeface(FontManager.getBold());
		label.setGravity(Gravity.CENTER);
		// The label copies the tab's selected state, so its colour state list follows whether the
		// tab is selected.
		label.setDuplicateParentStateEnabled(true);

		curtain.addView(label);
		tab.addView(curtain);


		return tab;
	}

	public void setListener(LooksListener listener) {
		this.listener = listener;
	}

	// interface events from adapter
	@Override
	public void onProductClicked(ProductsData product, Object cell) {
		// Closes the popup only when the adapter has nothing left to show.
		if (adapter.isEmpty()){
			this.dismiss();
		}
	}

	@Override
	public void onSavedLookClicked(SavedLook look) {
	}

	@Override
	public void onLookDeleted(LookSettings look) {
	}

	@Override
	public void onLookClicked(LookSettings look) {
		// An adapter click applies a look through onLookApplied. This is separate from a grid item
		// tap, which goes through onLookSelected.
		if (listener != null)
			listener.onLookApplied(look);
	}
	
	@Override
	public void onDataChanged() {
		// Each data change from the adapter is reported to the host as the looks being opened.
		if (listener != null)
			listener.onLooksOpened();
	}

	/** Carries out the delete that the user confirmed. */
	public void deleteAll() {
		// The delete work itself is done by the adapter.
		adapter.handleItemAction();
	}

	public void reloadLooks(){
		adapter.reload();
	}
	
	@Override 
	public void dismiss(){
		// Buttons collapse first, then the popup closes, and only then is the listener told.
		setBottomButtonsExpanded(false);
		super.dismiss();
		if(listener!=null)
			listener.onPopupClosed();
	}

	@Override
	public void show(){
		super.show();
		// Records the mode's name, which fails if setMode has not run yet.
		EventTracker.setLastItemClicked(mode.name());
	}
	
	public Mode getCurrentMode(){
		// Returns the same value as getMode.
		return mode;
	}
}
