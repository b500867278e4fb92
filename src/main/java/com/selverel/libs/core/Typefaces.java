package com.selverel.libs.core;

import android.graphics.Typeface;

/** The typefaces of the library's own screens. */
public class Typefaces {
    public static Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }

    public static Typeface getTitleTypeface() {
        return Typeface.DEFAULT_BOLD;
    }
}
