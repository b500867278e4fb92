/*
 * Checks that one crayon colour choice logs two FlurryAgent events, a crayon-specific one followed
 * by a general one. The general event carries the colour as a signed decimal string.
 */
package com.selverel.makeup.base.util;

import static org.junit.Assert.assertEquals;

import com.flurry.android.FlurryAgent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {
    @Test public void crayonColorIsLoggedUnderBothEventNamesAsSignedDecimal() {
        // Counts the events already logged, so only those added by this call are checked.
        int before = FlurryAgent.getLoggedEvents().size();
        AnalyticsEvents.logCrayonColor(0xFFFF0000);
        List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents();
        assertEquals(before + 2, events.size());
        assertEquals("crayon_color_selected", events.get(before).name);
        assertEquals("color_selected", events.get(before + 1).name);
        // Opaque red 0xFFFF0000 read as a signed int is -65536.
        assertEquals("-65536", events.get(before + 1).params.get("color"));
    }
}
