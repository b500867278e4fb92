package com.selverel.libs.layout;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.selverel.libs.widget.ViewUtils;
import com.selverel.utils.DisplayUtils;

import java.lang.reflect.Field;

/**
 * A TagLayoutApplier instance can modify layout params of a view based on
 * the tag of the view. Each view may define a tag string with one or more
 * entries. The entry format is
 * 	  PROPERTY_NAME '=' NUMBER
 * When parsing the tag string, ';' is used as a delimeter.
 * For example:
 *    android:tag="width=100%d;height=150dp"
 *        .getLayoutParams().width  gets set to the screen diagonal in px;
 *        .getLayoutParams().height gets set to DisplayUtils.dpToPx(150);
 *
 * Numbers are written like so:
 *     RATIO [ '%' MODIFIER ]
 * Where,
 *     RATIO is a double. 100 means 100%.
 *     MODIFIER is a single char indicating screen dimension.
 *             	w : screen width px
 *             	h : screen height px
 *           	s : screen smlest dimension px
 *              d : screen diagonal
 *              '': screen diagonal
 *     A number followed by "dp" is taken in dp; one followed by "px"
 * 		   or by nothing is taken in px.
 *
 */
public class TagLayoutApplier {
	public TagLayoutApplier() {}
		
	public void applyToActivity(Activity activity) {
		View view = ViewUtils.getRootView(activity);
		applyTagsToView(view);
	}
	
	public void applyTagsToView(View root) {
		// Visits every view under the root.
		ViewUtils.traverse(root, new ViewUtils.ViewVisitor() {public boolean visit(View v){ applyTagString(v); return true;}});
	}

	public void applyTagString(View v) {
		String tagStr;
		try{
			// Views whose tag is not a String are skipped.
			tagStr = (String)v.getTag();
		}catch (ClassCastException e) {
			return;
		}
		if (tagStr == null || tagStr.length() == 0 || tagStr.trim().length() == 0) {
			return;
		}
		
        String[] entries = tagStr.split(";");
        for (String entry : entries) {
			applyEntry(v, entry);
		}
	}
	
	Pair<String, String> parseEntry(String entry) {
		// The entry must contain '='. Any text after a second '=' is ignored.
		String[] comp = entry.split("=");
		comp[0] = comp[0].trim();
		comp[1] = comp[1].trim();
		return new Pair<String, String>(comp[0], comp[1]);
	}
	
	boolean isDigit(char ch) {
		return (ch >= '0' && ch <= '9');
	}

	/**
	 * Dimension.
	 * @see TagLayoutApplier
	 * @param dimS
	 */
	public double parseDimension(String dimS) {
		dimS = dimS.trim();
		int end = -1;
		// Scans from the end for the last digit, and the rest is the unit. For example "150dp"
		// gives 150 and "dp", and "100%d" gives 100 and "%d".
		for (int i = dimS.length()-1; i >= 0; i--) {
			if (isDigit(dimS.charAt(i))) {
				end = i+1;
				break;
			}
		}
		String baseStr;
		String unitStr;
		// With no digit, the whole string goes to parseDouble and the unit defaults to dp.
		if (end == -1) {
			baseStr = dimS;
			unitStr="dp";
		} else {
			unitStr = (dimS.substring(end)).trim();
			baseStr = (dimS.substring(0, end)).trim();
		}
		// parse the base
		double base;
		try {
			base = Double.parseDouble(baseStr);
		} catch (NumberFormatException e) {
			// Parse errors are unchecked and stop the traversal.
			throw new RuntimeException("could not parse [" + baseStr + "] as double", e);
		}
		// parse the unit
		if (unitStr.equals("dp")) {
			base = DisplayUtils.dpToPx(base);
		} else {
			double screenW = DisplayUtils.getScreenWidth();
			double screenH = DisplayUtils.getScreenHeight();
			// Example on a 720x1280 screen: the diagonal is sqrt(518400+1638400) = 1468.6, so
			// "50%d" gives 734.3. The smaller side is 720.
			double screenD = Math.sqrt(screenW*screenW + screenH*screenH);
			double screenS = (screenW < screenH) ? screenW : screenH;
			// Any unit not listed, including an empty one, leaves the value as raw px.
			if (unitStr.equals("%d"))
				base = base*screenD/100.0;
			if (unitStr.equals("%w"))
				base = base*screenW/100.0;
			if (unitStr.equals("%h"))
				base = base*screenH/100.0;
			if (unitStr.equals("%"))
				base = base*screenD/100.0;
			if (unitStr.equals("%s"))
				base = base*screenS/100.0;
			if (unitStr.equals("px"))
				base = base;
		}
		return base;
	}
	
	/**
	 * Sets a public int field by reflection, e.g. width or height. An unknown name throws.
	 */
	void setIntField(Object object, String propertyS, int value) {
		Class<?> objClass = object.getClass();
		try {
			Field field = objClass.getField(propertyS);
			field.setInt(object, value);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(propertyS + " no field in " + objClass.getName(), e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(propertyS + " IllegalAccessException", e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(propertyS + " IllegalArgumentException", e);
		}
	}

	/**
	 * 
	 * @param v the view
	 * @param entry Property=UNIT.MODIFIER  eg: width=100%
	 */
	public void applyEntry(View v, String entry) {
		// Strips one trailing ';' for callers that pass an entry directly.
		int lastSemiColonIndex = entry.lastIndexOf(';');
		if (lastSemiColonIndex == (entry.length() - 1))
			entry = entry.substring(0, entry.length()-1);
		Pair<String, String> stringPair = parseEntry(entry);
		LayoutParams params = v.getLayoutParams();
		// Rounded to the nearest int, e.g. 734.3 becomes 734.
		setIntField(params, stringPair.first, 
				(int)Math.round(parseDimension(stringPair.second)));
	}
}
