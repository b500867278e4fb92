/*
 * Saves a WheelDiyInfo with slot1Id 5 and checks that a later load still returns 5.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WheelDiyInfoTest {
    @Test
    public void loadingKeepsTheSavedSlots() {
        WheelDiyInfo info = new WheelDiyInfo();
        info.slot1Id = 5;
        info.save();
        // The result of the first load is discarded; a second load must still return the saved
        // slot.
        WheelDiyInfo.load();
        assertEquals(5, WheelDiyInfo.load().slot1Id);
    }
}
