/*
 * Runs a three-step CountDownNumber inside a SignalActivity with lifecycle signals attached and
 * advances the main looper by hand. After 1.5 s the count is still running and visible; 3 s later
 * the listener has been called once and the view is gone. A second count is cut short when the
 * activity pauses, which stops it without calling the listener.
 */
package com.selverel.lakme.makeuppro.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.selverel.libs.lifecycle.LifecycleHelper;
import com.selverel.libs.lifecycle.SignalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CountDownNumberTest {
    @Test public void countsDownThenTellsTheListenerAndThePauseSignalStopsIt() {
        ActivityController<SignalActivity> controller = Robolectric.buildActivity(SignalActivity.class).setup();
        SignalActivity activity = controller.get();
        CountDownNumber count = new CountDownNumber(activity);
        activity.setContentView(count);
        // Attaching the signals ties the activity's lifecycle to the count before the pause in the
        // second half.
        LifecycleHelper.attachSignals(activity);
        final List<CountDownNumber> finished = new ArrayList<>();
        count.setFinishListener(new CountDownNumber.OnCountDownFinishListener() {
            @Override public void onCountDownFinished(CountDownNumber sender) { finished.add(sender); }
        });
        // 3 is the starting number; the null last argument is accepted.
        count.configure(3, Typeface.DEFAULT, Color.WHITE, null);

        count.start2();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(count.isRunning());
        assertEquals(View.VISIBLE, count.getVisibility());
        // At 4.5 s in total the three steps are over.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, finished.size());
        assertFalse(count.isRunning());
        assertEquals(View.GONE, count.getVisibility());

        // the activity going to the background cancels a running count without telling
        count.start2();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        controller.pause();
        assertFalse(count.isRunning());
        // Five more seconds pass after the pause, yet the listener count stays at 1, so the
        // cancelled count never finished.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, finished.size());
        assertEquals(View.GONE, count.getVisibility());
    }
}
