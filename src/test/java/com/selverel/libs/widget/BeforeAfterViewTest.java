/*
 * Checks that BeforeAfterView returns the exact bitmaps it was given and switches between them.
 * toggleBeforeAfter returns whether the after image is now shown, which is the opposite of
 * isBeforeVisible.
 */
package com.selverel.libs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeforeAfterViewTest {
    @Test public void togglesBetweenThePhotoBeforeAndAfterTheMakeover() {
        BeforeAfterView view = new BeforeAfterView(RuntimeEnvironment.getApplication());
        Bitmap before = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Bitmap after = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);

        view.setBeforeBitmap(before);
        view.setAfterBitmap(after);

        assertSame(before, view.getBeforeBitmap());
        assertSame(after, view.getAfterBitmap());
        // Starting on the before image fixes the toggle results below: true, then false.
        view.setAfterShown(false);
        assertTrue(view.isBeforeVisible());
        assertTrue(view.toggleBeforeAfter());
        assertFalse(view.isBeforeVisible());
        assertFalse(view.toggleBeforeAfter());
        assertEquals(true, view.isBeforeVisible());
    }
}
