/*
 * Draws a 4 by 4 red bitmap into a 100 by 100 context at origin (40, 50) with size 20 by 10, then
 * samples pixels inside and just outside that rectangle to show it is stretched to exactly that
 * area.
 */
package com.selverel.libs.nativelink;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CGContextHelperTest {
    @Test public void bitmapIsDrawnIntoTheRectOfItsOriginAndSize() {
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        CGContextHelper context = CGContextHelper.create(100, 100);

        context.drawBitmapInRect(red, 40, 50, 20, 10);

        Bitmap out = context.getBitmap();
        // The rectangle spans x 40 to 60 and y 50 to 60, so (58, 58) lies inside it.
        assertEquals(Color.RED, out.getPixel(58, 58));
        // Two pixels left of the rectangle; 0 is transparent and untouched.
        assertEquals(0, out.getPixel(38, 55));
        // Two pixels below the rectangle, also untouched.
        assertEquals(0, out.getPixel(50, 62));
    }
}
