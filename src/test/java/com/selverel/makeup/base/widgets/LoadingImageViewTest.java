/*
 * Checks that the cycle length of LoadingImageView's drawable equals the step delay times the
 * number of steps, with the steps taken from a progress range of 4 to 0.
 */
package com.selverel.makeup.base.widgets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingImageViewTest {
    @Test public void theProgressRangeSetsTheDotCount() {
        LoadingImageView view = new LoadingImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        view.setDelay(100);
        view.setProgressRange(4, 0);
        // four dots and the all-dark step, 100 ms each
        assertEquals(500, view.drawable.getCycleDuration());
    }
}
