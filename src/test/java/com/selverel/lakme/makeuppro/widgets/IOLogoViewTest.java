/*
 * Plays the splash logo of IOLogoView in a 1000 by 600 view and checks its events and drawing in
 * order. start fires as soon as showSplashLogo runs, the logo fits 70% of the width with its
 * aspect kept, and ready follows once the reveal has had time. The fade is partway after 300 ms,
 * and end fires once it is over, by which time the view has left its parent. Native graphics mode
 * makes draw render into a real bitmap, and draw is called between looper steps so the animation
 * frames are drawn.
 */
package com.selverel.lakme.makeuppro.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IOLogoViewTest {
    @Test public void splashLogoRevealsThenFadesAndLeaves() {
        final List<String> events = new ArrayList<String>();
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        IOLogoView view = new IOLogoView(activity);
        view.setBackground(new ColorDrawable(0xFFFFFFFF));
        // listener is a field assigned directly; it must be set before showSplashLogo so that
        // start is caught.
        view.listener = new IOLogoView.OnLogoEventListener() {
            public void onLogoReady(IOLogoView v) { events.add("ready"); }
            public void onLogoStart(IOLogoView v) { events.add("start"); }
            public void onLogoEnd(IOLogoView v) { events.add("end"); }
        };
        parent.addView(view);
        // A hand layout gives the view its 1000 by 600 size, which the logo bounds are computed
        // from.
        view.layout(0, 0, 1000, 600);
        view.showSplashLogo();
        assertEquals("start", events.get(0));

        // the svg's aspect is kept inside 70% of the width, centred
        Rect bounds = view.logo.getBounds();
        // 70% of 1000 gives a width of 700, centred at 500 within one pixel.
        assertEquals(700, bounds.width());
        assertEquals(500, bounds.centerX(), 1);
        assertEquals(view.logo.getIntrinsicWidth() / (double) view.logo.getIntrinsicHeight(),
                bounds.width() / (double) bounds.height(), 0.01);

        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Straight after the start, with no time elapsed, the reveal is still running.
        assertEquals(false, view.logo.isRevealDone());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // About 2.2 s in all lets the reveal end, and ready is the latest event.
        assertEquals("ready", events.get(events.size() - 1));

        view.fadeOut();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        view.draw(canvas);
        int alpha = view.logo.getFadeAlpha();
        // An alpha strictly between 0 and 255 shows that the fade is under way but not yet
        // finished.
        assertEquals(true, alpha > 0 && alpha < 255);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.draw(canvas);
        assertEquals("end", events.get(events.size() - 1));
        // On end the view has removed itself from its parent.
        assertNull(view.getParent());
    }
}
