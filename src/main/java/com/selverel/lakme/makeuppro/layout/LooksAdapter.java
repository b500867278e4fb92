/*
 * Grid adapter that shows one of three lists, chosen by the mode: favourite looks from the
 * catalog, optionally narrowed to one tag and sorted by sequence; the catalog's selected products;
 * or saved photos. getCount returns 0 until setMode is called. getView and handleItemAction switch
 * on the mode directly, so it must be set before the grid asks for views. Deleting is two-step:
 * onDeleteClicked only records the pressed item and tells the listener, and a later
 * handleItemAction call does the removal for the current mode and clears the record. Each grid
 * item's tag holds its data object, which is how clicks are mapped back to looks, products or
 * photos.
 */
package com.selverel.lakme.makeuppro.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.common.LookSettings;
import com.selverel.lakme.makeuppro.common.ProductCatalog;
import com.selverel.lakme.makeuppro.common.SavedLook;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.LabelledImageGridItem;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.makeup.base.util.MemoryManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;

public class LooksAdapter extends BaseAdapter implements LabelledImageGridItem.OnItemActionListener {

	public interface LooksListener {
		public void onLookClicked(LookSettings look);
		public void onSavedLookClicked(SavedLook look);
		public void onProductClicked(ProductsData product, Object source);
		public void onLookDeleted(LookSettings look);
		public void onDataChanged();
	}
	
	LooksListener listener;
	ArrayList<LookSettings> visibleLooks;
	Context context;
	LooksLayout.Mode mode;
	ProductCatalog store;
	/**
	 * Favourite looks in catalog order, after any tag filter. The LinkedHashSet drops duplicates
	 * and keeps that order; visibleLooks is always rebuilt from it and then sorted.
	 */
	LinkedHashSet<LookSettings> looksSet;
	LabelledImageGridItem pressedItem;
	
	/**
	 * Inclusive id bounds checked by isInPrimaryRange and isInSecondaryRange. With {0, 0} only id
	 * 0 matches.
	 */
	static int[] primaryIdRange = {0, 0};
	static int[] secondaryIdRange = {0, 0};
	
	/**
	 * Same steps as reload: take the favourites without duplicates, then sort a list copy
	 * ascending by sequence.
	 */
	void init(Context context, ProductCatalog store){
		this.context 	= context;
		this.store		= store;
		looksSet = new LinkedHashSet<LookSettings>(this.store.getFavoriteLooks());
		visibleLooks = new ArrayList<LookSettings>(looksSet);
		sortLooks(visibleLooks);
	}
	
	public LooksAdapter(Context context, ProductCatalog store) {
		super();
		init(context, store);
	}
	
	public void setMode(LooksLayout.Mode mode)
	{
		this.mode = mode;
	}
	
	public ArrayList<LookSettings> getVisibleLooks(){
		return visibleLooks;
	}
	
	public ArrayList<ProductsData> getUsedProducts()
	{
		LinkedHashSet<ProductsData> catalog = store.getSelectedProducts();
		ArrayList<ProductsData> result = new ArrayList<ProductsData>(catalog);
		return result;
	}
	
	public ArrayList<SavedLook> getSavedLooks()
	{
		return store.getPhotos();
	}
	
	/**
	 * Ascending by sequence. Collections.sort is stable, so looks with equal rank keep the set
	 * order.
	 */
	public void sortLooks(ArrayList<LookSettings> looks) {
		Collections.sort(looks, new Comparator<LookSettings>() {
			@Override
			public int compare(LookSettings lhs, LookSettings rhs) {
				int lhsRank = getRank(lhs);
				int rhsRank = getRank(rhs);
				if(lhsRank < rhsRank)
				{
					return -1;
				}
				else if(lhsRank > rhsRank)
				{
					return 1;
				}
				return 0;
			}
		});
	}
	
	/**
	 * Same ranking as sortLooks but highest sequence first.
	 */
	public static Comparator<LookSettings> descendingRankComparator = new Comparator<LookSettings>() {
		@Override
		public int compare(LookSettings lhs, LookSettings rhs) {
			int lhsRank = getRank(lhs);
			int rhsRank = getRank(rhs);
			// Compares instead of subtracting ranks, which could overflow int for extreme
			// sequence values.
			if(lhsRank < rhsRank)
			{
				return 1;
			}
			else if(lhsRank > rhsRank)
			{
				return -1;
			}
			return 0;
		}
	};	

	/**
	 * The single ranking key shared by sortLooks and descendingRankComparator.
	 */
	static int getRank(LookSettings look)
	{
		return look.sequence;
	}
	
	private static boolean isInPrimaryRange(LookSettings look) {
		return look.id >= primaryIdRange[0] && look.id <= primaryIdRange[1];
	}

	private static boolean isInSecondaryRange(LookSettings look) {
		return look.id >= secondaryIdRange[0] && look.id <= secondaryIdRange[1];
	}

	/**
	 * Rebuilds from all favourites, so any tag filter applied before is dropped.
	 */
	public void reload() {
		looksSet = new LinkedHashSet<LookSettings>(store.getFavoriteLooks());
		visibleLooks = new ArrayList<LookSettings>(looksSet);
		sortLooks(visibleLooks);
	}	
	
	/**
	 * filterLooks replaces looksSet, and only then is the visible list rebuilt and re-sorted from
	 * it.
	 */
	public void applyFilter(int mFilterTag){
		filterLooks(mFilterTag);
		visibleLooks = new ArrayList<LookSettings>(looksSet);
		sortLooks(visibleLooks);
	}
	/**
	 * Keeps the favourites that also appear in the tagged set, in favourites order. For example,
	 * favourites [A, B, C] with tagged {C, A} give [A, C].
	 */
	void filterLooks(int tag)
	{
		looksSet = new LinkedHashSet<LookSettings>(store.getFavoriteLooks());
		LinkedHashSet<LookSettings> tagged = store.getLooksByTag(tag);
		looksSet.retainAll(tagged);
	}

	@Override
	public int getCount() {
		// A null mode yields 0 items. In PRODUCTS_USED mode each call copies the selected-product
		// set into a new list.
		int count = 0;
		if(mode != null)
		{
			switch (mode) {
			case INSTANT_LOOKS:
				count = getVisibleLooks().size();
				break;
			case PRODUCTS_USED:
				count = getUsedProducts().size();
				break;
			case SAVED_LOOKS:
				count = getSavedLooks().size();
				break;
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String labelText = "";
		String url = null;
		Object tag = null;
		String marker = null;
		int colorFilter = 0;
		boolean isClickable = true;
		View view = null;
		ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
		
		switch (mode) {
		case INSTANT_LOOKS:
			url = getVisibleLooks().get(position).imageUrl;
			labelText = getVisibleLooks().get(position).name;
			tag = getVisibleLooks().get(position);
			marker = getVisibleLooks().get(position).tagUrl;
			break;
		case PRODUCTS_USED:
			try {
				// Any exception while reading the product or its image size is caught. The method
				// then returns a blank placeholder at grid-item height instead of a grid item.
				ProductsData p = getUsedProducts().get(position);
				tag = p;
				url = p.imageUrl;
				labelText = p.name.toUpperCase();
				colorFilter = p.revision != 0 ? p.revision : 0;
				isClickable = false;
				if(ViewHelper.readImageSize(p.imageUrl).aspectRatio < 0.5f)
				{
				}
				// Product images always use FIT_CENTER, so the whole product stays visible instead
				// of being cropped.
				scaleType = ImageView.ScaleType.FIT_CENTER;
			} catch (Exception e) {
				e.printStackTrace();
				view = new View(context);
				view.setBackgroundColor(context.getResources().getColor(R.color.background_clear));
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Dimens.gridItemHeight));
				return view;
			}

			break;
		case SAVED_LOOKS:
			tag = getSavedLooks().get(position);
			SavedLook sl = (SavedLook)tag;
			// A null saved look leaves the url null and the label empty.
			if(sl != null)
			{
				url = sl.file.getAbsolutePath();
				labelText = sl.name;
			}
			break;
		}
		
		LabelledImageGridItem item = null;
		// Only a newly created item gets layout params and this adapter as its action listener. A
		// recycled view keeps them and has only its content, tag and style rewritten below.
		if (convertView == null) {
			item = new LabelledImageGridItem(context);
			item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Dimens.gridItemHeight));
			item.setListener(this);
			view = item;
		}
		else {
			view = convertView;
			item = (LabelledImageGridItem)view;
		}
		
		if(mode == LooksLayout.Mode.SAVED_LOOKS)
		{
			// Saved photos are loaded from their file path as RGB_565 at the medium bitmap size.
			AssetDrawable source = new AssetDrawable(url);
			source.setConfig(Bitmap.Config.RGB_565);
			source.targetSize = MemoryManager.getMediumBitmapSize();
			if (colorFilter != 0) {
				source.setColorFilter(colorFilter, PorterDuff.Mode.OVERLAY);
			}
			item.setContent(source, labelText);
		}
		else if (mode == LooksLayout.Mode.PRODUCTS_USED) {
			item.setContentUrl(url, labelText);
		}
		else {
			LookSettings look = getVisibleLooks().get(position);
			if (isFeaturedLook(look.id)) {
				DecimalFormat df = new DecimalFormat("00");
				String str = "" + look.id; 
				String instantLookUrl = "asset://looks/images/look" + str +".jpg";
				AssetDrawable source = new AssetDrawable(instantLookUrl);
				source.setConfig(Bitmap.Config.RGB_565);
				source.targetSize = MemoryManager.getMediumBitmapSize();
				if (colorFilter != 0) {
					source.setColorFilter(colorFilter, PorterDuff.Mode.OVERLAY);
				}
				item.setContent(source, labelText);
			}
			else {
				item.setContentUrl(url, labelText);
			}
		}
		// The tag carries the look, product or photo; onDiyClicked and handleItemAction read it
		// back from the item.
		item.setTag(tag);
		if(mode != null) {
			if (mode == LooksLayout.Mode.INSTANT_LOOKS) {
				item.showDarkBackground();
				// Sharing is offered only when the mode allows it and the look's version is not
				// -1.
				item.setCourtesyText(((LookSettings)tag).courtesy);
			}
			else if (mode == LooksLayout.Mode.PRODUCTS_USED) {
				item.showLightBackground();
			}
			
			if (mode == LooksLayout.Mode.INSTANT_LOOKS)
			{
				LookSettings look = (LookSettings)tag;
				item.setStyle(mode.height, R.color.background_dim, 
						R.color.clickable_text_color_light, Dimens.gridItemTextSize, FontManager.getLight(),
						mode.allowsBuy, mode.allowsShare && look.version != -1);
			}
			else {
				item.setStyle(mode.height, R.color.background_dim, 
						R.color.clickable_text_color_light, Dimens.gridItemTextSize, FontManager.getLight(),
						mode.allowsBuy, false);
			}
			// In PRODUCTS_USED mode isClickable is false, so product cells are disabled and not
			// clickable. The other modes leave them clickable.
			item.setEnabled(isClickable);
			item.setClickable(isClickable);
			item.setImageScaleType(scaleType);
			item.setMarker(marker);
		}

		return view;
	}

	/**
	 * Linear scan over a fixed list of 20 ids; the result is true only on an exact match.
	 */
	boolean isFeaturedLook(int id) {
		int[] allNewIds = {121, 122, 123, 124, 125, 109, 82, 81, 79, 78, 61, 60, 57, 50, 23, 130, 129, 128, 127, 126};
		boolean isNew = false;
		for (int i = 0; i < allNewIds.length; ++i) {
			if (allNewIds[i] == id) {
				isNew = true;
				break;
			}
		}
		return isNew;
	}
	
	public void setListener(LooksListener listener) {
		this.listener = listener;		
	}
	
	@Override
	public void onDeleteClicked(LabelledImageGridItem source) {
		pressedItem = source;
		if(listener != null){
			listener.onDataChanged();
		}
	}

	@Override
	public void onDiyClicked(LabelledImageGridItem source) {
		if(listener != null){
			// Casts the tag to LookSettings, so this expects an item that shows an instant look.
			listener.onLookClicked((LookSettings)source.getTag());
		}		
	}

	/**
	 * Does nothing unless a delete is pending. In INSTANT_LOOKS mode the default branch removes
	 * nothing, but the pending item is still cleared.
	 */
	public void handleItemAction()
	{
		if(pressedItem != null){
			switch (mode) {
			case PRODUCTS_USED:
				if(pressedItem.getTag() instanceof ProductsData)
				{
					ProductsData product = (ProductsData)pressedItem.getTag();
					AnalyticsTracker.trackProductRemoved(product);
					// Products in a standalone slot are removed by clearing their sub-category
					// slot; all others are removed as that single product.
					if(WheelMenuLayout.isStandaloneSlot(product.subCategory)){
						store.removeAt(product.subCategory, -1, true, ProductCatalog.ChangeOrigin.PRODUCTS_USED_LAYOUT);
					}
					else{
						store.removeProduct(product, ProductCatalog.ChangeOrigin.PRODUCTS_USED_LAYOUT);
					}
					// The grid is refreshed before the listener hears of the removal, so the
					// listener sees the updated list.
					notifyDataSetChanged();
					if(listener != null){
						listener.onProductClicked(product, this);
					}
				}
				break;
			case SAVED_LOOKS:
				if(pressedItem.getTag() instanceof SavedLook){
					SavedLook photo = (SavedLook)pressedItem.getTag();
					// The photo file is deleted from disk first, then the photo is dropped from
					// the catalog.
					photo.file.delete();
					store.removePhoto(photo, this);
					notifyDataSetChanged();
					if(listener != null){
						listener.onSavedLookClicked(photo);
					}
				}
				break;
			default:
				break;
			}
			// Cleared so that calling this again does nothing until the next delete click.
			pressedItem = null;
		}
	}
}
