/*
 * Checks WheelDrawable's layout and press highlighting using three SolidArcDrawable swatches, each
 * red with a blue highlight. With an item size of π/4, swatch i spans π + iπ/4 to π + (i+1)π/4.
 * Pressing swatch 1 fades it from red through an in-between colour to blue, while swatch 0 stays
 * red; releasing fades it back. The test draws swatches repeatedly to step the fade, reading
 * colorSource's current colour between draws.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WheelDrawableTest {
    @Test public void swatchesLaidOutFromPiAndPressedOneFadesToItsHighlight() {
        WheelDrawable wheel = new WheelDrawable(RuntimeEnvironment.getApplication());
        wheel.setBounds(0, 0, 400, 400);
        SolidArcDrawable[] swatches = new SolidArcDrawable[3];
        for (int i = 0; i < swatches.length; i++) {
            swatches[i] = new SolidArcDrawable();
            swatches[i].setBaseColor(Color.RED);
            swatches[i].setHighlightColor(Color.BLUE);
        }
        // Worked case for three items: swatch 2 starts at π + 2π/4 = 1.5π and ends at π + 3π/4 =
        // 1.75π.
        wheel.setItemSize(Math.PI / 4);
        wheel.setItems(swatches);
        for (int i = 0; i < swatches.length; i++) {
            assertEquals(Math.PI + i * Math.PI / 4, swatches[i].getTransform().startAngle, 1e-9);
            assertEquals(Math.PI + (i + 1) * Math.PI / 4, swatches[i].getTransform().endAngle, 1e-9);
        }

        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        swatches[1].draw(canvas);
        // Before any press, drawing leaves the swatch at its base colour.
        assertEquals(Color.RED, swatches[1].colorSource.getCurrentColor());
        wheel.setItemPressed(1, true);
        swatches[1].draw(canvas);
        int midway = swatches[1].colorSource.getCurrentColor();
        // the colour fades over several frames instead of jumping
        assertEquals(true, midway != Color.RED && midway != Color.BLUE);
        // Forty frames are enough here for the fade to finish; swatch 0 is drawn alongside to show
        // an unpressed swatch stays at its base colour.
        for (int frame = 0; frame < 40; frame++) {
            swatches[1].draw(canvas);
            swatches[0].draw(canvas);
        }
        assertEquals(Color.BLUE, swatches[1].colorSource.getCurrentColor());
        assertEquals(Color.RED, swatches[0].colorSource.getCurrentColor());
        wheel.setItemPressed(1, false);
        // Released, the swatch fades back to red over the following frames.
        for (int frame = 0; frame < 40; frame++) {
            swatches[1].draw(canvas);
        }
        assertEquals(Color.RED, swatches[1].colorSource.getCurrentColor());
    }
}
