/*
 * Robolectric tests for LakmeWebView. One test buys two products and checks the resulting cart;
 * the other checks that the splash logo decodes. In the buy test, products go in through
 * setProducts, and the test idles the local server until the web view's shadow records a loaded
 * URL. It then fetches that URL's page and reads the server's stored carts to check which product
 * was added and which was reported missing.
 */
package com.selverel.lakme.makeuppro.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.server.LocalServerAccess;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LakmeWebViewTest {
    /**
     * The buy test fetches the loaded page and reads carts.json from the local server, so the
     * server is started before each test.
     */
    @Before public void startServer() throws Exception {
        LocalServerAccess.start();
    }

    /**
     * Builds a product with only its id and sku set; sku carries the EAN that the web view looks
     * up.
     */
    static ProductsData product(int id, String ean) {
        ProductsData product = new ProductsData();
        product.productId = id;
        product.sku = ean;
        return product;
    }

    /** The products' EANs are looked up, the found ones go into the shop's cart page, the others are named on it. */
    @Test public void buyNowFillsTheShopsCart() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final LakmeWebView view = new LakmeWebView(activity);
        activity.setContentView(view);
        // A one-element array lets the anonymous listener store a value that the test reads
        // afterwards; it stays false unless onResult(true) arrives.
        final boolean[] ordered = {false};
        view.setListener(new LakmeWebView.WebViewListener() {
            @Override public void onResult(boolean result) {
                ordered[0] = result;
            }

            @Override public void onClose() {
            }
        });

        // EAN 890000000101 is expected to resolve to a cart line (code LK0101) and 890000000999 to
        // be listed as not available.
        view.setProducts(new ArrayList<>(Arrays.asList(product(101, "890000000101"), product(999, "890000000999"))), null);
        // Keeps idling until the web view has loaded some URL; read any earlier and
        // getLastLoadedUrl would still be null.
        LocalServerAccess.idleUntil(() -> shadowOf(view.webView).getLastLoadedUrl() != null);

        // By the time a URL is loaded, the listener must already have been told true.
        assertTrue(ordered[0]);
        // what the web view shows: the shop's cart page
        String page = IOUtils.toString(new URL(shadowOf(view.webView).getLastLoadedUrl()), "UTF-8");
        assertTrue(page, page.contains("Lakme Lip Love Gloss - Pink Shine</td><td>1</td>"));
        assertTrue(page, page.contains("Not available: 890000000999"));
        // Counts the stored carts that hold LK0101; exactly one means the product went into a
        // single cart, not into none or several.
        int inCarts = 0;
        for (Map.Entry<String, JsonElement> cart : LocalServerAccess.storedObject("carts.json").entrySet()) {
            inCarts += cart.getValue().getAsJsonObject().has("LK0101") ? 1 : 0;
        }
        assertEquals(1, inCarts);
    }

    /** The splash's logo is the start screen's PNG, read as a bitmap. */
    @Test public void splashShowsThePngLogo() {
        LakmeWebView view = new LakmeWebView(Robolectric.setupActivity(Activity.class));
        assertTrue(view.splashView.logoDrawable.getIntrinsicWidth() > 0);
    }
}
