/*
 * Tests how AmazonBannerAdapter reports failures, through a listener that counts them. An empty
 * key fails at once, during the request. A non-empty key fails only after the main looper runs.
 * Calling destroy before the looper runs keeps the queued failure from being delivered.
 */
package com.selverel.libs.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonBannerAdapterTest {
    /**
     * Shared by every listener that listener() builds, so it counts failures across the whole
     * test.
     */
    int failed;

    CustomEventBannerListener listener() {
        return new CustomEventBannerListener() {
            public void onReceivedAd(View view) { }
            public void onFailedToReceiveAd() { failed++; }
            public void onClick() { }
            public void onPresentScreen() { }
            public void onDismissScreen() { }
        };
    }

    @Test public void bannerRequestReportsNoAdAndAMissingKeyFailsAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AmazonBannerAdapter adapter = new AmazonBannerAdapter();

        // With an empty app key, onFailedToReceiveAd is called during the request itself.
        adapter.requestBannerAd(listener(), activity, "label", "", null, null, null);
        assertEquals(1, failed);

        adapter.requestBannerAd(listener(), activity, "label", "app-key", null, null, null);
        // With a key, the failure is queued on the main looper, so the count stays at 1 until the
        // looper idles.
        assertEquals(1, failed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, failed);

        adapter.requestBannerAd(listener(), activity, "label", "app-key", null, null, null);
        // Destroying before the idle means the queued failure is not delivered, and the count
        // stays at 2.
        adapter.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, failed);
    }
}
