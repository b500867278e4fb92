package com.selverel.lakme.makeuppro.widgets.wheel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WheelScrollerTest {
    @Test public void lockedWheelStaysWithinARangeGivenHighToLow() {
        WheelScroller scroller = new WheelScroller();
        // The wheel gives its range as 0 down to a negative angle, and limits the position to it
        // while its scrolling is disabled (WheelDrawable.setScrollEnabled(false)).
        scroller.setRange(0.0, -3.0);
        scroller.setClamped(false);
        scroller.onDrag(0.00, 100);
        scroller.onDrag(0.01, 100);
        scroller.onDrag(0.02, 101);
        assertEquals(0.0, scroller.getPosition(), 0);
        scroller.onDrag(0.03, 96);
        assertEquals(-3.0, scroller.getPosition(), 0);
        scroller.onDrag(0.04, 98.5);
        assertEquals(-1.5, scroller.getPosition(), 1e-9);
    }
}
