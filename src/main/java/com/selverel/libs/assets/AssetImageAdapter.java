/*
 * Grid adapter over a fixed array of asset paths. It produces square ImageViews whose drawable is
 * an AssetDrawable built from ImageSource.fromAsset and the app's AssetManager, and it reports
 * each item and id as its position. The constructor rejects a null array or a null element, and
 * removeNulls can strip nulls from a list before it is passed in.
 */
package com.selverel.libs.assets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.libs.image.ImageSource;
import com.selverel.utils.DisplayUtils;

public class AssetImageAdapter extends BaseAdapter
{

  private static final String TAG = "AssetImageAdapter";

  private Context    context;
  /**
   * Side length in pixels of each cell, read on every bind; it defaults to twice the base cell
   * size.
   */
  public int         itemSize  = (int) ( DisplayUtils.getBaseCellSize() * 2.0 );
  /**
   * Applied only when a view is first created, so later changes don't reach recycled views.
   */
  public ImageView.ScaleType   scaleType = ImageView.ScaleType.CENTER_CROP;

  String [ ]         assetFiles;

  public AssetImageAdapter ( Context c, String [ ] assetList )
  {
    context = c;

    // Null checks run up front, so getView can index assetFiles without them.
    if( assetList == null )
      throw new NullPointerException("assetFiles suplied is null");
    assetFiles = assetList;
    
    for ( String str : assetFiles )
    {
      if(str == null)
        throw new NullPointerException("element in assetFiles is null");
    }
  }

  /**
   * Works in two passes: it counts the non-null entries, then copies them in order into an array
   * of exactly that size. For example {a, null, b} gives {a, b}, and an all-null input gives an
   * empty array.
   */
  public static String [ ] removeNulls ( String [ ] array )
  {
    int count = 0;

    for ( int i = 0; i < array.length; ++i )
    {
      if ( array [ i ] != null )
        ++count;
    }

    String [ ] result = new String [ count ];

    count = 0;

    for ( int i = 0; i < array.length; ++i )
    {
      if ( array [ i ] != null)
        result [ count++ ] = array [ i ];
    }

    return result;
  }

  @Override
  public int getCount ()
  {
    return assetFiles == null ? 0 : assetFiles.length;
  }

  @Override
  public Object getItem ( int position )
  {
    return position;
  }

  @Override
  public long getItemId ( int position )
  {
    return position;
  }

  @Override
  public View getView ( int position, View convertView, ViewGroup parent )
  {
	final int size = itemSize;
    ImageView imageView;
    // Layout params, scale type and the 5-pixel padding are set only on new views; recycled views
    // keep theirs.
    if ( convertView == null )
    { // if it's not recycled, initialize some attributes
      imageView = new ImageView( parent.getContext() );
      imageView.setLayoutParams( new AbsListView.LayoutParams(size, size) );
      imageView.setScaleType( scaleType );
      imageView.setPadding( 5, 5, 5, 5 );
    }
    else
    {
      imageView = (ImageView) convertView;
    }

    // A new source and drawable are created on every bind, including rebinds of a recycled view.
    ImageSource kp = ImageSource.fromAsset(assetFiles[position], context.getAssets());
    AssetDrawable ad = new AssetDrawable( kp ); 
    // Limits the drawable to size × size pixels, e.g. a 200-pixel cell gives 40000.
    ad.maxPixelCount = size * size;
    imageView.setImageDrawable(ad);

    return imageView;
  }
}
