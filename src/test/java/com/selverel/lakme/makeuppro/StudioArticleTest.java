/*
 * Opens the first eyes article of the Beauty Studio inside the makeover activity and checks its
 * two actions. The try button adds the article's products to the selection, and the buy button
 * loads a cart page that names both products. Both test servers are started and the device set up
 * as in StartTest before the activity is built. Studio content arrives asynchronously, so before
 * touching a view each step waits with StudioServerAccess.idleUntil until that view is present.
 */
package com.selverel.lakme.makeuppro;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnedex.lakmemup1.StudioServerAccess;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.server.LocalServerAccess;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A sample article of the Beauty Studio in the makeover: its try and buy reach the app's own products. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StudioArticleTest {
    /**
     * Set by the test before any helper runs; the wait conditions in tap and openEyesArticle read
     * it.
     */
    MakeupProActivity activity;

    /**
     * Waits until the view exists and is shown, then sends a down and an up event at the view's
     * origin, which a clickable view's touch handling turns into a click.
     */
    void tap(int id) throws Exception {
        StudioServerAccess.idleUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        View v = activity.findViewById(id);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Studio, DIY, eyes, the first article ("Winged liner"). */
    void openEyesArticle() throws Exception {
        // The bottom studio button is part of the activity's own layout, so it is clicked at once
        // without waiting.
        activity.findViewById(R.id.makeup_bottom_studio).performClick();
        tap(R.id.layout_diy);
        tap(R.id.layout_eyes);
        StudioServerAccess.idleUntil(() -> activity.findViewById(R.id.articles_recycler_view) != null
                && ((ListView) activity.findViewById(R.id.articles_recycler_view)).getAdapter() != null);
        ListView list = (ListView) activity.findViewById(R.id.articles_recycler_view);
        // position 0 is the first article, and a null view is passed because no laid-out row is
        // needed for the click.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        // Matching the sample text confirms that this particular article has loaded, not merely
        // that some article page is showing.
        StudioServerAccess.idleUntil(() -> activity.findViewById(R.id.video_diy_text) != null && activity.findViewById(R.id.fab).isShown()
                && "A sharp wing in three steps.".equals(((TextView) activity.findViewById(R.id.video_diy_text)).getText().toString()));
    }

    @Test
    public void anArticlesTryPutsItsProductsOnTheFaceAndItsBuyFillsTheCartWithTheirNames() throws Exception {
        LocalServerAccess.start();
        StudioServerAccess.start();
        StartTest.setUpDevice(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MakeupProActivity.class, new Intent()).setup().visible().get();

        openEyesArticle();
        // The fab is the article's try action; its products should now sit among the activity's
        // selected products.
        activity.findViewById(R.id.fab).performClick();
        List<Integer> applied = new ArrayList<>();
        for (ProductsData p : activity.catalog.getSelectedProducts()) applied.add(p.productId);
        // containsAll allows other products to be selected as well, and the message prints the
        // whole list on failure.
        assertTrue(applied.toString(), applied.containsAll(Arrays.asList(119, 113)));

        // The buy step starts from a fresh walk to the article instead of from whatever screen the
        // try left.
        openEyesArticle();
        activity.findViewById(R.id.buy_look_button).performClick();
        WebView page = (WebView) activity.webView.findViewById(R.id.webview);
        // The shadow WebView only records URLs and renders nothing, so the test waits for a URL
        // and then fetches that page itself.
        LocalServerAccess.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // Reads the cart page from the local server over plain HTTP, decoded as UTF-8.
        String cart = IOUtils.toString(new URL(shadowOf(page).getLastLoadedUrl()), "UTF-8");
        assertTrue(cart, cart.contains("Lakme Insta Eye Liner - Black") && cart.contains("Lakme Eyeconic Kajal - Black"));
    }
}
