/*
 * Checks, under Robolectric, that a BarButton's image keeps the 40x20 bitmap's own width while
 * setAspect reshapes the height its drawable reports. findImage walks the button's view tree to
 * reach the BannerImage child that the test reads.
 */
package com.selverel.libs.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarButtonTest {
    /**
     * Depth-first search. It returns the view itself if it is a BannerImage, or else the first
     * match among its children in child order, or null when none is found.
     */
    static BannerImage findImage(View v) {
        if (v instanceof BannerImage) {
            return (BannerImage) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                BannerImage found = findImage(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test public void imageTakesTheAspectButKeepsItsOwnSize() {
        BarButton button = new BarButton(RuntimeEnvironment.getApplication());
        button.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        BannerImage image = findImage(button);
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        assertEquals(20, image.getDrawable().getIntrinsicHeight());

        // With aspect 0.5 the 40-wide drawable is expected to report 40 / 0.5 = 80 high, while
        // getImageHeight still gives the bitmap's own 20.
        button.setAspect(0.5);
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        assertEquals(80, image.getDrawable().getIntrinsicHeight());
        assertEquals(20, button.getImageHeight());
    }
}
