package com.ralnedex.lakmemup1.d;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The studio's typefaces, taken from the fonts the makeup app's FontManager loads: the light
 * weight for light text, the bold weight for bold and heavy text, the book weight for the rest.
 */
public class FontManager {
    private static FontManager instance;

    public static FontManager getInstance(Context context) {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    public Typeface getLightFont() {
        return com.selverel.lakme.makeuppro.util.FontManager.getLight();
    }

    public Typeface getBookFont() {
        return com.selverel.lakme.makeuppro.util.FontManager.getBook();
    }

    public Typeface getRegularFont() {
        return com.selverel.lakme.makeuppro.util.FontManager.getBook();
    }

    public Typeface getMediumFont() {
        return com.selverel.lakme.makeuppro.util.FontManager.getBook();
    }

    public Typeface getBoldFont() {
        return com.selverel.lakme.makeuppro.util.FontManager.getBold();
    }

    public Typeface getHeavyFont() {
        return com.selverel.lakme.makeuppro.util.FontManager.getBold();
    }
}
