/*
 * ProductsData holds one catalog product: its identity (productId, sku, name), text, price and the
 * layout and render values (min/max/base, size, layer, opacity). It travels between Android
 * components as a Parcelable, written and read field by field in one fixed order. Static helpers
 * turn free-text finish and category names into the int codes of Finish and CategoryType, and map
 * those codes to render layers, sub-types and layout presets. The static isTablet and
 * isSmallScreen flags are shared by every caller of getSubType and stay false until assigned.
 */
package com.selverel.makeup.base.data;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Equality and hashing use productId and name, while isSameProduct compares productId and sku
 * instead.
 */
public class ProductsData implements Parcelable
{
	/**
	 * Tag for the Log.e call in parseSubCategory; it equals the simple class name.
	 */
	static final String TAG = ProductsData.class.getSimpleName();

	/**
	 * Plain int codes 0 to 4; no code in this class reads them.
	 */
	public static class Tier
	{
		public static final int TIER_0 = 0;
		public static final int TIER_1 = 1;
		public static final int TIER_2 = 2;
		public static final int TIER_3 = 3;
		public static final int TIER_4 = 4;
	}

	public static class Finish
	{
		/**
		 * The constants below take their values from this counter in textual order as Finish
		 * initializes, so inserting or reordering a line renumbers every later finish.
		 */
		static int finishCounter = 0;

		/**
		 * DEFAULT is 0; parseFinish falls back to it when no name matches.
		 */
		public static final int DEFAULT = finishCounter++;
		public static final int MATTE_PRIMARY = finishCounter++;
		public static final int GLOSSY_SHINE = finishCounter++;
		public static final int SHIMMER = finishCounter++;
		public static final int METALLIC = finishCounter++;
		public static final int LACQUERED_GLOSS = finishCounter++;
		public static final int CREME = finishCounter++;

		public static final int HIGH_SHINE = finishCounter++;
		public static final int GLOSSY_GEL_LINER = finishCounter++;
		public static final int HD_MATTE = finishCounter++;
		public static final int LIP_POUT = finishCounter++;
		public static final int ILLUMINATE = finishCounter++;

		public static final int WEIGHTLESS = finishCounter++;
		public static final int NATURAL = finishCounter++;

		/**
		 * This last constant gets 14, and the counter is left at 15.
		 */
		public static final int UNUSED_15 = finishCounter++;

	}

	/**
	 * Contiguous codes 0 to 20; parseSubCategory produces them, and nameOf and mapToLayer switch
	 * on them.
	 */
	public static class CategoryType
	{
		public static final int LIPGLOSS = 0;
		public static final int LIPSTICK = 1;
		public static final int LIP_LINER = 2;
		public static final int EYE_MASCARA = 3;
		public static final int KAJAL_PENCIL = 4;
		public static final int EYE_SHADOW = 5;
		public static final int EYE_LINER = 6;
		public static final int FACE_BLUSH = 7;
		public static final int FACE_BRONZER = 8;
		public static final int FACE_HIGHLIGHTER = 9;
		public static final int FACE_COMPACT = 10;
		public static final int FACE_FOUNDATION = 11;
		public static final int FACE_PRIMER = 12;
		public static final int FACE_MOUSSE = 13;
		public static final int FACE_CONCEALER = 14;
		public static final int DETAN = 15;
		public static final int GLOSSY = 16;
		public static final int RADIANT = 17;
		public static final int CC_CREAM = 18;
		public static final int CC_TRANSFORM = 19;
		public static final int UNKNOWN_20 = 20;

		/**
		 * Returns the constant's own spelling; any other value, including UNKNOWN_20 and the -1
		 * from a failed parse, gives "ERR".
		 */
		public static String nameOf( int category )
		{
			switch (category) {
				case LIPGLOSS: return "LIPGLOSS";
				case LIPSTICK: return "LIPSTICK";
				case LIP_LINER: return "LIP_LINER";
				case EYE_MASCARA: return "EYE_MASCARA";
				case KAJAL_PENCIL: return "KAJAL_PENCIL";
				case EYE_SHADOW: return "EYE_SHADOW";
				case EYE_LINER: return "EYE_LINER";
				case FACE_BLUSH: return "FACE_BLUSH";
				case FACE_BRONZER: return "FACE_BRONZER";
				case FACE_HIGHLIGHTER: return "FACE_HIGHLIGHTER";
				case FACE_COMPACT: return "FACE_COMPACT";
				case FACE_FOUNDATION: return "FACE_FOUNDATION";
				case FACE_PRIMER: return "FACE_PRIMER";
				case FACE_MOUSSE: return "FACE_MOUSSE";
				case FACE_CONCEALER: return "FACE_CONCEALER";
				case DETAN: return "DETAN";
				case GLOSSY: return "GLOSSY";
				case RADIANT: return "RADIANT";
				case CC_CREAM: return "CC_CREAM";
				case CC_TRANSFORM: return "CC_TRANSFORM";
				default: return "ERR";
			}
		}		
	}

	/**
	 * Aliases of CategoryType codes; parseFinish compares against LIPSTICK_INDEX.
	 */
	public static final int LIPSTICK_INDEX = CategoryType.LIPSTICK;
	public static final int LIP_LINER_INDEX = CategoryType.LIP_LINER;
	public static final int PRIMER_INDEX = CategoryType.FACE_PRIMER;
	public static final int BRONZER_INDEX = CategoryType.FACE_BRONZER;
	public static final int CC_CREAM_INDEX = CategoryType.CC_CREAM;

	/**
	 * No constructor sets these, so a new instance has 0 for ints and null for strings.
	 */
	public int productId = 0;
	public String brand = null;
	public String name = null;
	public String description = null;
	public String imageUrl = null;

	public int minValue = 0;
	public int maxValue = 0;
	public int baseValue = 0;
	
	public int size = 0;
	public int layer = 0;
	public int opacity = 0;
	public int duration = 0;

	public int subCategory = 0;
	public int price = 0;
	public int colorIndex = 0;

	public String title = null;

	public String sku = null;
	public int sizeClass = 0;
	public int priority = 0;

	/**
	 * Named like the writeToParcel parameter, which is why that method writes this.flags.
	 */
	public int flags = 0;
	public int revision = 0;

	/**
	 * Returns copy(), so it never reaches Object.clone and never throws.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}

	/**
	 * The other product's sku must be non-null, since equals is called on it.
	 */
	public boolean isSameProduct( ProductsData otherProduct )
	{
		return otherProduct.productId == this.productId &&
				otherProduct.sku.equals(this.sku);
	}



	/**
	 * Field-by-field copy; strings are shared references, which is harmless because String is
	 * immutable.
	 */
	public ProductsData copy()
	{
		ProductsData pd = new ProductsData();
		pd.productId = this.productId;
		pd.brand = this.brand;
		pd.name = this.name;
		pd.description = this.description;
		pd.imageUrl = this.imageUrl;

		pd.minValue = this.minValue;
		pd.maxValue = this.maxValue;
		pd.baseValue = this.baseValue;

		pd.size = this.size;
		pd.layer = this.layer;
		pd.opacity = this.opacity;
		pd.duration = this.duration;

		pd.subCategory = this.subCategory;
		pd.price = this.price;
		pd.colorIndex = this.colorIndex;

		pd.title = this.title;
		pd.sku = this.sku;
		pd.sizeClass = this.sizeClass;
		pd.priority = this.priority;

		pd.flags = this.flags;
		pd.revision = this.revision;
		return pd;
	}

	/**
	 * Builds a fresh product carrying only layout values and the sub-category; identity, text and
	 * price stay at their defaults.
	 */
	public static ProductsData applyCategoryLayout( ProductsData product )
	{
	   ProductsData p2 = new ProductsData();
	   {
		   if (product.subCategory == ProductsData.CategoryType.GLOSSY)
		   {
			   // GLOSSY preset: min -1, size 55, max 100, base 0.
			   p2.minValue = -1;
			   p2.size = 55;

			   p2.maxValue = 100;
			   p2.baseValue = 0;
		   }
		   else if (product.subCategory == CategoryType.RADIANT)
		   {
			   p2.minValue = -1;
			   p2.size = 55;

			   p2.maxValue = 0;
			   // For RADIANT base equals the size just set, so base 55 and max 0.
			   p2.baseValue = p2.size;
		   }		   
	   }
	   // Every category gets layer 7 here, GLOSSY and RADIANT included, although mapToLayer gives
	   // them -1.
	   p2.layer = 7;

	   p2.subCategory = product.subCategory;
	   return p2;
	}
	

	public ProductsData() {
	}

	/**
	 * Reads must follow exactly the order of writeToParcel; one swapped line shifts every later
	 * field.
	 */
	public ProductsData( Parcel parcel )
	{
		productId = parcel.readInt();
		brand = parcel.readString();
		name = parcel.readString();
		description = parcel.readString();
		imageUrl = parcel.readString();

		minValue = parcel.readInt();
		maxValue = parcel.readInt();
		baseValue = parcel.readInt();

		size = parcel.readInt();
		layer = parcel.readInt();
		opacity = parcel.readInt();
		duration = parcel.readInt();

		subCategory = parcel.readInt();
		price = parcel.readInt();
		colorIndex = parcel.readInt();

		title = parcel.readString();
		sku = parcel.readString();
		sizeClass = parcel.readInt();
		priority = parcel.readInt();
		flags = parcel.readInt();
	}

	public static int parseFinish( String finishName, int subCategory )
	{
		// -1 marks no match yet and becomes DEFAULT at the end.
		int finish = -1;

		// Only an exact "matte" (after trim and lowercasing) gets here; "hd matte" is caught later
		// by a contains test.
		if (finishName.toLowerCase().trim().equals("matte"))
		{
			// the sub category decides between Matte Primary and Natural
			if (subCategory == LIPSTICK_INDEX)
				finish = Finish.MATTE_PRIMARY;
			else
				finish = Finish.NATURAL;
		}

		// Each later match overwrites an earlier one, so "glossy shine shimmer" ends as SHIMMER.
		if (finishName.toLowerCase().trim().contains("glossy shine"))
		{
			finish = Finish.GLOSSY_SHINE;
		}
		if (finishName.toLowerCase().trim().contains("shimmer"))
		{
			finish = Finish.SHIMMER;
		}
		if (finishName.toLowerCase().trim().contains("metallic"))
		{
			finish = Finish.METALLIC;
		}
		if (finishName.toLowerCase().trim().contains("lacquered gloss"))
		{
			finish = Finish.LACQUERED_GLOSS;
		}
		if (finishName.toLowerCase().trim().contains("creme"))
		{
			finish = Finish.CREME;
		}

		if (finishName.toLowerCase().trim().contains("high shine"))
		{
			finish = Finish.HIGH_SHINE;
		}
		if (finishName.toLowerCase().trim().contains("glossy gel eye liner"))
		{
			finish = Finish.GLOSSY_GEL_LINER;
		}
		if (finishName.toLowerCase().trim().contains("hd matte"))
		{
			finish = Finish.HD_MATTE;
		}
		if (finishName.toLowerCase().trim().contains("lip pout"))
		{
			finish = Finish.LIP_POUT;
		}
		if (finishName.toLowerCase().trim().contains("illuminate"))
		{
			finish = Finish.ILLUMINATE;
		}

		if (finishName.toLowerCase().trim().contains("weightless"))
		{
			finish = Finish.WEIGHTLESS;
		}
		// Checked last, so any name containing "natural" yields NATURAL whatever else it contains.
		if (finishName.toLowerCase().trim().contains("natural"))
		{
			finish = Finish.NATURAL;
		}

		if (finish < 0)
		{
			finish = Finish.DEFAULT;
		}
		
		return finish;
	}

	/**
	 * Later tests overwrite earlier ones, so the last matching phrase in this order decides the
	 * code.
	 */
	public static int parseSubCategory( String subCategoryName ) 
	{
		int cat = -1; 

		if (subCategoryName.toLowerCase().trim().contains("lipstick"))
			 cat = CategoryType.LIPSTICK; 
		if (subCategoryName.toLowerCase().trim().contains("lipgloss"))
			 cat = CategoryType.LIPGLOSS;
		if (subCategoryName.toLowerCase().trim().contains("lip liner"))
			 cat = CategoryType.LIP_LINER;
		if (subCategoryName.toLowerCase().trim().contains("blush"))
			 cat = CategoryType.FACE_BLUSH;
		if (subCategoryName.toLowerCase().trim().contains("mousse"))
			 cat = CategoryType.FACE_MOUSSE;
		if (subCategoryName.toLowerCase().trim().contains("compact"))
			 cat = CategoryType.FACE_COMPACT;
		if (subCategoryName.toLowerCase().trim().contains("foundation"))
			 cat = CategoryType.FACE_FOUNDATION;
		if (subCategoryName.toLowerCase().trim().contains("conceal"))
			 cat = CategoryType.FACE_CONCEALER;
		if (subCategoryName.toLowerCase().trim().contains("bronzer"))
			 cat = CategoryType.FACE_BRONZER;
		if (subCategoryName.toLowerCase().trim().contains("highlighter"))
			 cat = CategoryType.FACE_HIGHLIGHTER;
		if (subCategoryName.toLowerCase().trim().contains("eye shadow"))
			 cat = CategoryType.EYE_SHADOW;
		if (subCategoryName.toLowerCase().trim().contains("kajal pencil"))
			 cat = CategoryType.KAJAL_PENCIL;
		if (subCategoryName.toLowerCase().trim().contains("mascara"))
			 cat = CategoryType.EYE_MASCARA;
		if (subCategoryName.toLowerCase().trim().contains("eye liner"))
			 cat = CategoryType.EYE_LINER;
		if (subCategoryName.toLowerCase().trim().contains("cc cream"))
			 cat = CategoryType.CC_CREAM;
		if (subCategoryName.toLowerCase().trim().contains("radiance"))
			 cat = CategoryType.RADIANT;
		// Exact match only, so "lip gloss" stays unmatched here.
		if (subCategoryName.toLowerCase().trim().equals("gloss"))
			 cat = CategoryType.GLOSSY;
		if (subCategoryName.toLowerCase().trim().contains("de tan"))
			 cat = CategoryType.DETAN;	
		// Comes after the cc cream test, so "cc cream primer" gives FACE_PRIMER.
		if (subCategoryName.toLowerCase().trim().contains("primer"))
			 cat = CategoryType.FACE_PRIMER;
		if (subCategoryName.toLowerCase().trim().contains("cc transform"))
			 cat = CategoryType.CC_TRANSFORM;

		// On no match the error is logged and -1 is returned, which nameOf turns into "ERR".
		if (cat < 0)
		{
			Log.e( TAG, "getSubCategory: error getting category " + subCategoryName);
		}

		return cat;
	}		
	
	public static String getCategoryName( int subCategory )
	{
		return CategoryType.nameOf(subCategory);
	}
	
	// maps a category to its render layer index, -1 if it has none
	public static int mapToLayer( int categoryIndex )
	{
		int layer = -1;

		// Face bases share layer 7. DETAN, GLOSSY and RADIANT have no case, so they get -1.
		switch(categoryIndex) {
		case CategoryType.EYE_SHADOW:
			layer = 0;
			break;

		case CategoryType.EYE_LINER:
			layer = 1;
			break;

		case CategoryType.LIPSTICK:
			layer = 4;
			break;

		case CategoryType.EYE_MASCARA:
			layer = 2;
			break;

		// Layer numbers do not follow category order; kajal pencil has the highest, 12.
		case CategoryType.KAJAL_PENCIL:
			layer = 12;
			break;

		case CategoryType.LIP_LINER:
			layer = 6;
			break;

		case ProductsData.CategoryType.FACE_BLUSH:
            layer = 9;
            break;

		case CategoryType.FACE_FOUNDATION:
				layer = 7;
				break;
		case CategoryType.FACE_CONCEALER:
			layer = 8;
			break;			
		case CategoryType.FACE_BRONZER:
			layer = 10;
			break;
		case CategoryType.FACE_HIGHLIGHTER:
			layer = 11;
			break;

		case CategoryType.CC_CREAM:
		case CategoryType.FACE_MOUSSE:
		case CategoryType.FACE_COMPACT:
		case CategoryType.FACE_PRIMER:
		case CategoryType.CC_TRANSFORM:
			layer = 7;
			break;
			
		case CategoryType.LIPGLOSS:
			layer = 5;
			break;
		}
				
		return layer;
	}
	
	public static boolean isSupported( int subCategory )
	{
		return false;
	}

	public static int defaultLevel(int categoryIndex) 
	{		
		return 1;
	}

	/**
	 * Returns 4 for kajal pencil, 1 or 2 for eye shadow, 1 for the five categories in the shared
	 * case, and -1 for any other.
	 */
	public static int getSubType( int categoryIndex )
	{
		int sub = -1;
		switch (categoryIndex)
		{
			case CategoryType.KAJAL_PENCIL:
				sub = 4;
				break;
			case CategoryType.EYE_SHADOW:
				// isSmallScreen wins over isTablet, so a device with both flags set gets 2.
				if (isSmallScreen)
				  sub = 2;
				else if (isTablet)
					sub = 1;
				else
					sub = 1;
				break;
			// These cases fall through to one shared assignment of 1.
			case CategoryType.EYE_LINER :
			case CategoryType.FACE_BLUSH :				
			case CategoryType.EYE_MASCARA :		
			case CategoryType.FACE_BRONZER :				
			case CategoryType.FACE_HIGHLIGHTER :		
				sub = 1;
				break;
				

		}
		
		return sub;
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * Field order here is the wire format that the Parcel constructor reads back.
	 */
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeInt(productId);
		out.writeString(brand);
		out.writeString(name);
		out.writeString(description);
		out.writeString(imageUrl);

		out.writeInt(minValue);
		out.writeInt(maxValue);
		out.writeInt(baseValue);

		out.writeInt(size);
		out.writeInt(layer);
		out.writeInt(opacity);
		out.writeInt(duration);

		out.writeInt(subCategory);
		out.writeInt(price);
		out.writeInt(colorIndex);

		out.writeString(title);
		out.writeString(sku);
		out.writeInt(sizeClass);
		out.writeInt(priority);
		// this.flags is needed because the parameter named flags hides the field.
		out.writeInt(this.flags);
	}

	/**
	 * The receiver's name must be non-null, since equals is called on it.
	 */
	@Override
	public boolean equals(Object object)
	{
		// A non-ProductsData argument gets Object's identity comparison, which is false for any
		// other object.
		if (!(object instanceof ProductsData))
			return super.equals(object);

		ProductsData sw = (ProductsData) object;
		return (productId == sw.productId && this.name.equals(sw.name));
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal products hash alike; e.g. name "Red"
		// with id 7 hashes the string "Red7".
		return (this.name + productId).hashCode();
	}

	/**
	 * Android's Parcelable mechanism rebuilds instances through this public static CREATOR, which
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<ProductsData> CREATOR = new Parcelable.Creator<ProductsData>()
	{
		public ProductsData createFromParcel( Parcel in )
		{
			return new ProductsData(in);
		}

		public ProductsData[] newArray( int size )
        {
            return new ProductsData[size];
        }
    };

	/**
	 * Groups a value into the ranges 0-2, 3-6, 7-11 and 12-15 (groups 0 to 3); -1 otherwise.
	 */
	public static int getRangeGroup( int glRgn )
	{
		int group = -1;

		// Each bound is inclusive below and exclusive above: 2 gives 0, 3 gives 1, 16 gives -1.
		if (glRgn >= 0 && glRgn < 3)
		{
			group = 0;
		}
		else if (glRgn >= 3 && glRgn < 7)
		{
			group = 1;
		}
		else if (glRgn >= 7 && glRgn < 12)
		{
			group = 2;
		}
		else if (glRgn >= 12 && glRgn < 16)
		{
			group = 3;
		}

		return group;
	}

	/**
	 * Scales a base of 125 by alpha, then shrinks two categories; the compound divisions truncate
	 * back to int.
	 */
	public void scaleSize(float alpha) {
		size = (int) (125 * alpha);
		// With alpha 1.0: 125 for most categories, 125 / 1.2 = 104 for CC_CREAM, 125 / 1.5 = 83
		// for FACE_MOUSSE.
		if (subCategory == ProductsData.CategoryType.CC_CREAM)
			size /= 1.2f;
		else if (subCategory == ProductsData.CategoryType.FACE_MOUSSE)
            size /= 1.5f;
	}

	/**
	 * Shared mutable state read by getSubType; it must be assigned before that call, or both stay
	 * false and eye shadow gets 1.
	 */
	public static boolean isTablet;
	public static boolean isSmallScreen;

	public static final String defaultLabel = null;
	
	
	/**
	 * Color.rgb packs these into opaque ARGB ints with alpha 255.
	 */
	public static final int darkColor 		= Color.rgb(20, 20, 20);
	public static final int mediumColor 	= Color.rgb(40, 40, 40);
	
}
