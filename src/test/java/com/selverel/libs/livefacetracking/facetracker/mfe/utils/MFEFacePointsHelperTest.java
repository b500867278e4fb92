package com.selverel.libs.livefacetracking.facetracker.mfe.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selverel.mfaam.utils.VPointsHelper;

import org.junit.Test;

public class MFEFacePointsHelperTest {
    /** MFE point i lies at (i, 100 + i), so each visage value tells which point it came from. */
    static float[] numbered() {
        float[] mfe = new float[MFEFacePointsHelper.getFacePointsFloatArraySize()];
        for (int i = 0; i < mfe.length / 2; i++) {
            mfe[2 * i] = i;
            mfe[2 * i + 1] = 100 + i;
        }
        return mfe;
    }

    @Test public void visageLayoutTakesEachFeatureInTheOrderTheMaskCodeReadsIt() {
        float[] v = MFEFacePointsHelper.toVisagePoints(numbered(), new int[] { 1, 2, 3, 4 }, new float[] { 0.1f, 0.2f, 0.3f });
        assertEquals(130, v.length);
        assertArrayEquals(new float[] { 1, 2, 3, 4 }, new float[] { v[0], v[1], v[2], v[3] }, 0);
        // eyes: left corner, middle of the upper lid, right corner, middle of the lower lid
        assertArrayEquals(new float[] { 36, 136, 37.5f, 137.5f, 39, 139, 40.5f, 140.5f }, VPointsHelper.getEyePoints(v, true), 0);
        assertArrayEquals(new float[] { 42, 142, 43.5f, 143.5f, 45, 145, 46.5f, 146.5f }, VPointsHelper.getEyePoints(v, false), 0);
        // outer mouth: left corner, the lower lip to the right corner, the upper lip back
        float[] mouth = VPointsHelper.getOuterMouthPoints(v);
        int[] outer = { 48, 59, 58, 57, 56, 55, 54, 52, 51, 50 };
        for (int k = 0; k < outer.length; k++) assertEquals(outer[k], mouth[2 * k], 0);
        float[] inner = VPointsHelper.getInnerMouthPoints(v);
        assertEquals(60, inner[0], 0);
        assertEquals(66, inner[4], 0);   // lower middle
        assertEquals(62, inner[12], 0);  // upper middle
        // the lipstick box hangs from the centre of the nose base; the jaw ends and chin
        assertEquals(33, v[64], 0);
        float[] jaw = VPointsHelper.getFacePoints(v);
        assertArrayEquals(new float[] { 0, 100, 8, 108, 16, 116 }, new float[] { jaw[0], jaw[1], jaw[8], jaw[9], jaw[16], jaw[17] }, 0);
        assertArrayEquals(new float[] { 17, 117, 19, 119, 21, 121 }, VPointsHelper.getBrowPoints(v, true), 0);
        assertArrayEquals(new float[] { 22, 122, 24, 124, 26, 126 }, VPointsHelper.getBrowPoints(v, false), 0);
    }
}
