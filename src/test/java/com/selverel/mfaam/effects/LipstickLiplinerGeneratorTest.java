package com.selverel.mfaam.effects;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LipstickLiplinerGeneratorTest {
    // A mouth in a 100 x 100 image: ten outer lip points from the left corner over the upper lip
    // and back under the lower lip, eight inner lip points around a small opening.
    static final float[] OUTER = { 10, 50, 20, 40, 35, 35, 50, 38, 65, 35, 80, 40, 90, 50, 75, 62, 50, 68, 25, 62 };
    static final float[] INNER = { 20, 50, 30, 46, 50, 45, 70, 46, 80, 50, 70, 54, 50, 56, 30, 54 };

    static int maskAt(Bitmap mask, int x, int y) {
        return Color.red(mask.getPixel(x, y));
    }

    @Test public void maskCoversBothLipsAndLeavesOpenMouthAndFaceOut() {
        Bitmap mask = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        int code = LipstickLiplinerGenerator.getGradientLipstickMask(mask, OUTER, INNER, 100, 100, true, 0, 0, true,
                LipstickLiplinerGenerator.LipstickContourType.TOP_AND_BOTTOM);
        assertEquals(0, code);
        assertEquals(255, maskAt(mask, 50, 41)); // upper lip
        assertEquals(255, maskAt(mask, 50, 62)); // lower lip
        assertEquals(0, maskAt(mask, 50, 50));   // open mouth
        assertEquals(0, maskAt(mask, 50, 15));   // face above the mouth
        assertEquals(0, maskAt(mask, 5, 50));    // beside the left corner
    }
}
