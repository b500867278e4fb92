package com.selverel.mfaam.effects;

import static org.junit.Assert.assertArrayEquals;

import com.selverel.mfaam.utils.VPointsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaskGeneratorTest {
    static void put(float[] points, int index, float... xy) {
        System.arraycopy(xy, 0, points, index, xy.length);
    }

    @Test public void eyeBoxesFrameEachEyeFromBrowToCheek() {
        // A frontal face in the tracker's 130-value layout: the subject's right eye at x 100, the
        // left at x 200, brows 30 above the eye centres, the lower lip 100 below their midpoint.
        float[] face = new float[130];
        put(face, 4, 180, 100, 200, 92, 220, 100, 200, 108);   // left eye
        put(face, 12, 80, 100, 100, 92, 120, 100, 100, 108);   // right eye
        put(face, 26, 150, 200);                                // lower lip centre
        put(face, 104, 180, 75, 200, 70, 220, 75);              // left brow
        put(face, 110, 80, 75, 100, 70, 120, 75);               // right brow
        VPointsHelper.angles = new float[3];

        MaskGenerator.updateEyeBox(face);

        // Corners a4, a1, a3, a2: widths along the eye line, heights 1.1 brow heights up and
        // 0.3 face heights plus 0.1 brow heights down.
        assertArrayEquals(new float[] { 144, 133, 144, 67, 56, 133, 56, 67 }, MaskGenerator.getEyeBox(false), 1e-3f);
        assertArrayEquals(new float[] { 248, 133, 248, 67, 160, 133, 160, 67 }, MaskGenerator.getEyeBox(true), 1e-3f);
    }
}
