/*
 * Maps a product's subCategory to how its wheel swatch and label are shown, and lazily loads
 * swatch and divider bitmaps. Swatch texture paths and bitmaps live in static arrays filled once
 * by loadSwatches under the initialized flag; releaseBitmaps clears that flag so the next
 * getSwatchBitmap or getSwatchTexturePath call loads again. For subCategory 5 both getters advance
 * the shared swatchIndex, so successive calls cycle through the swatches, and calling both for one
 * product advances it twice. Divider bitmap and divider scale are both chosen by the item's range
 * group, groups 0 to 3 versus all others.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import android.content.Context;
import android.graphics.Bitmap;

import com.selverel.lakme.makeuppro.R;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.makeup.base.util.MemoryManager;

import java.io.IOException;

public class WheelSwatches
{
	
	//Lazy load in a way the GC can collect safely, even if it's not garunteed to do so.
	private static Bitmap[] wheelBitmaps = null;
	private static Bitmap[] dividerBitmaps = null;
	private static Bitmap[] colorBitmaps = null;
	private static Bitmap[] swatchBitmaps = null;
	private static String[] swatchNames = null;
	private static String[] labelNames = null;
	private static String[] pathNames = null;
	private static String[] swatchTexturePaths = null;

	private static int labelIndex = 0;
	private static int wheelIndex = 0;
	private static int dividerIndex = 0;
	/**
	 * Shared cursor into both swatch arrays, wrapped back to 0 when it reaches the array length.
	 */
	private static int swatchIndex = 0;
	
	/**
	 * initialized means a load attempt has finished; swatchesLoaded is true only if the bitmaps
	 * actually loaded.
	 */
	private static boolean initialized = false;
	private static boolean swatchesLoaded = false;
	
	
	public enum SwatchType
	{
	 	NO_SWATCH,
	 	SWATCH,
	 	COLOR,
	 	COLOR_AND_TEXT,
	}
	
	public static SwatchType getSwatchType( ProductsData product )
	{
		// Subcategories not listed below (e.g. 8, 9, 12) keep this COLOR default.
		SwatchType swatchType = SwatchType.COLOR;
		
		switch( product.subCategory )
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 6:
			case 7:
			case 10:
			case 11:
			case 13:
			case 14:
				swatchType = SwatchType.COLOR;
			break;
			case 4:
			case 18:
				swatchType = SwatchType.COLOR_AND_TEXT;
			break;
			case 5:
				swatchType = SwatchType.SWATCH;
			break;
			case 15:
			case 16:
			case 17:
				swatchType = SwatchType.NO_SWATCH;
			break;
		}
		
		return swatchType; 
		
	}

	public static String getSwatchLabel( ProductsData product, Context context )
	{
		// Unlisted subcategories (e.g. 15 to 17) return null, while listed ones without a keyword
		// match return an empty string.
		String label = null;
		
		switch( product.subCategory )
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 10:
			case 11:
			case 13:
			case 14:
				// Matching ignores case and checks kajal first, so a name containing both words
				// gets the kajal label.
				if( product.name.toLowerCase().contains( "kajal" ) )
				{
					label = context.getResources().getString( R.string.wheel_swatch_label_kajal );
				}
				else if ( product.name.toLowerCase().contains( "kohl" ) )
				{
					label = context.getResources().getString( R.string.wheel_swatch_label_kohl );
				}
				else
				{
					label = "";
				}
			break;
			case 18:
				// The whole description must equal the word, ignoring case; a longer description
				// containing it does not match.
				if( product.description.equalsIgnoreCase( "beige" ) )
				{
					label = context.getResources().getString( R.string.wheel_swatch_label_beige );
				}
				else if( product.description.equalsIgnoreCase( "bronze" ) )
				{		
					label = context.getResources().getString( R.string.wheel_swatch_label_bronze );
				}
				else
				{
					label = "";
				}
			break;
		}

		return label;
	}
	
	public static Bitmap getSwatchBitmap(ProductsData product)
	{
		loadSwatches();
		
		Bitmap swatch = null;
		
		// Reached after an OutOfMemoryError during loading; callers then get null.
		if(!swatchesLoaded)
			return null;
		
		// Products other than subCategory 5 always receive the first swatch without moving the
		// cursor.
		swatch = swatchBitmaps[ 0 ];
		
		switch( product.subCategory )
		{
			case 5:
				swatch = swatchBitmaps[ swatchIndex ];
				swatchIndex++;
				if( swatchIndex >= swatchBitmaps.length )
				{
					swatchIndex = 0;
				}
				break;
		}
			
		return swatch;
	}
	
	public static String getSwatchTexturePath(ProductsData product)
	{
		loadSwatches();
		
		// Products other than subCategory 5 get an empty path.
		String path = "";
		switch( product.subCategory )
		{
			case 5:
				path = swatchTexturePaths[ swatchIndex ];
				swatchIndex++;
				if( swatchIndex >= swatchTexturePaths.length )
				{
					swatchIndex = 0;
				}
			break;
		}
			
		return path;
	}
	
	public static Bitmap loadDividerBitmap( int itemIndex )
	{
		// Groups 0 to 3 use the bright wheel divider; every other group uses the plain divider.
		int rangeGroup = ProductsData.getRangeGroup( itemIndex );
		String path = "asset://gui/wheel/wheel_divider_bright.png";
		
		switch( rangeGroup )
		{
		case 0:
		case 1:
		case 2:
		case 3:
			break;
		default:
			path = "asset://gui/divider.png";
			break;
		}
		
		Bitmap divider = null;
		
		try
		{
			// Loaded with the small sample size; an IOException yields a null divider.
			int dim = MemoryManager.getSmallSampleSize();
			
			divider = BitmapLoader.loadBitmap(path, Bitmap.Config.ARGB_8888, false, dim );
		} 
		catch ( IOException e) 
		{
			e.printStackTrace();
			divider = null;
		}
		
		return divider;

	}
	
	/**
	* Hander scale of divider to fit arc's thickness. Divider shouldn't be longer than intended thickness.
	*/
	public static double getDividerScale( int itemIndex )
	{
		int rangeGroup = ProductsData.getRangeGroup( itemIndex );
		// Matches loadDividerBitmap's grouping: 0.3 for groups 0 to 3 and 1.5 for the plain
		// divider.
		double scale = 0.3;
		
		switch( rangeGroup )
		{
			case 0:
			case 1:
			case 2:
			case 3:
			break;
			default:
				scale = 1.5;
			break;
		}
		
		return scale;
	}


	private static void loadSwatches()
	{
		
		if( !initialized )
		{
			int dim = MemoryManager.getMediumSampleSize();
			
			swatchesLoaded = false;
			
				//List of swatch texture paths
				swatchTexturePaths = new String[ 1 ];
				// Paths are filled before the try, so they exist even when the bitmap load fails.
				swatchTexturePaths[ 0 ] = "asset://products/swatches/shadowtexture1.png";
			    	
			try 
			{
				// Add swatch bitmap loading.
					
					//Exception thrown here if out of memory, see catch below.
				swatchBitmaps = new Bitmap[ 1 ];
				int count = 0;
				for( count = 0; count < 1; count++ )
				{          	
					swatchBitmaps[ count ] = BitmapLoader.loadBitmap( swatchTexturePaths[ count ], Bitmap.Config.ARGB_8888, false, dim );
				}
				
				swatchesLoaded = true;
			}
			catch( IOException e )
			{
				// initialized is never set on this path, so the next call tries to load again.
				throw new RuntimeException( "Failed to load swatches. Check asset folder." );
			}
			catch( OutOfMemoryError e )
			{
				// releaseBitmaps resets initialized, but the line below sets it back to true, so
				// no reload is tried until releaseBitmaps is called again.
				releaseBitmaps();
			}
				
			initialized = true;
		}
	}
	
	/**
	* Releases memory held by this class, should be called when application is no longer in the foreground.
	*/
	public static void releaseBitmaps()
	{
		// swatchTexturePaths and swatchIndex are not reset here.
		dividerBitmaps = null;
		wheelBitmaps = null;
		colorBitmaps = null;
		swatchBitmaps = null;
		swatchesLoaded = false;
		initialized = false;
		
		System.gc();
	}

}
