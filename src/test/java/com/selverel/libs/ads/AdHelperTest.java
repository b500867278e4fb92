/*
 * Tests AdHelper on a SignalActivity. A banner's view must be placed as the container's first
 * child, and an interstitial must report nothing shown when no ad has loaded. An empty unit id
 * must give no banner, and the activity must then run through pause, stop and destroy with the ads
 * attached.
 */
package com.selverel.libs.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.FrameLayout;

import com.selverel.libs.lifecycle.SignalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    @Test public void bannerGoesIntoItsContainerAndFollowsTheScreensLifecycle() {
        ActivityController<SignalActivity> controller = Robolectric.buildActivity(SignalActivity.class).setup();
        SignalActivity activity = controller.get();
        FrameLayout container = new FrameLayout(activity);

        // The returned AdBanner's own view is the one placed into the container.
        AdBanner banner = AdHelper.loadBanner(activity, container, "banner-unit");
        InterstitialAd interstitial = AdHelper.createInterstitial(activity, "interstitial-unit");

        assertSame(banner.getAdView(), container.getChildAt(0));
        // the ad service has no inventory: nothing is loaded, so nothing is shown
        assertFalse(interstitial.showIfReady());
        // An empty unit id yields null instead of a banner.
        assertNull(AdHelper.loadBanner(activity, container, ""));
        // Drives the lifecycle through to destroy with the ads attached; the test passes if none
        // of these steps throws.
        controller.pause().stop().destroy();
    }
}
