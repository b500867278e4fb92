package com.selverel.mfaam.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralUtilityTest {
    /** The default font comes from the asset the code names (Fonts/, beside fonts/), not the fallback. */
    @Test public void defaultTypefaceLoadsItsAsset() {
        Typeface typeface = GeneralUtility.getDefaultTypeface();
        assertNotNull(typeface);
        assertNotSame(Typeface.DEFAULT, typeface);
    }
}
