/*
 * Loads the app's condensed typefaces from assets on first request and caches each one in a static
 * field, so later calls reuse the same instance. The primary and secondary getters route the
 * wheel's text to the bold and book weights. A load that yields null falls back to the platform
 * default.
 */
package com.selverel.lakme.makeuppro.util;

import android.graphics.Typeface;
import android.util.Log;

import com.selverel.utils.AppContext;

public class FontManager {
	static final String logTag = FontManager.class.getSimpleName();
	
	private static Typeface book, heavy, medium, bold, regular, light;
	
	public static Typeface getBold() {
		// Because loadTypeface never returns null, the asset is read only on the first call and
		// the cached instance is returned afterwards.
		if(bold == null) bold = loadTypeface("fonts/HeroicCondensed-Bold.ttf");
		return bold;
	}
	
	public static Typeface getLight() {
		if(light == null) light = loadTypeface("fonts/HeroicCondensed-Light.ttf");
		return light;
	}
	
	public static Typeface getBook() {
		if(book == null) book = loadTypeface("fonts/HeroicCondensed-Book.ttf");
		return book;
	}
	
	/** The wheel's labels and items. */
	public static Typeface getPrimaryTypeface() {
		return getBold();
	}

	/** The wheel's swatch labels. */
	public static Typeface getSecondaryTypeface() {
		return getBook();
	}

	private static Typeface loadTypeface(String fontName) {
		// Requires AppContext to supply assets by the time the first font is requested.
		Typeface tf = Typeface.createFromAsset(AppContext.getAssets(), fontName);
		if(tf == null) {
			Log.e(logTag, "Could not load " + fontName);
			// Falling back here means callers never receive a null typeface.
			tf = Typeface.DEFAULT; 
		}
		return tf;
	}
}
