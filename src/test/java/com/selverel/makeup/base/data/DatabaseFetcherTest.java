/*
 * Runs DatabaseFetcher against a local server that is started before each test. One test saves
 * sync replies for products and looks into app-private files, then loads them with ProductCatalog,
 * which ties the fetch format to the loader. The other test checks that a sync token filters the
 * entries returned.
 */
package com.selverel.makeup.base.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selverel.lakme.makeuppro.common.ProductCatalog;
import com.selverel.server.LocalServerAccess;

import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseFetcherTest {
    @Before public void startServer() throws Exception {
        LocalServerAccess.start();
    }

    /**
     * Writes json as UTF-8 into the app's private files, replacing any earlier file of that name.
     */
    static void save(String name, String json) throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    /** A sync from token 0 brings the whole catalog, which the app then loads from its files. */
    @Test public void syncedCatalogLoadsIntoTheApp() throws Exception {
        save("products.json", DatabaseFetcher.fetchSyncData(DatabaseFetcher.TYPE_PRODUCTS, 0));
        save("looks.json", DatabaseFetcher.fetchSyncData(DatabaseFetcher.TYPE_LOOKS, 0));

        ProductCatalog catalog = new ProductCatalog(RuntimeEnvironment.getApplication());
        catalog.loadProducts("products.json");
        catalog.loadLooks("looks.json");

        // The counts and the first product's name come from the server's data set; the second look
        // carries two extra products.
        assertEquals(5, catalog.getProducts().size());
        assertEquals("Matte Lip Colour - Rose Red", catalog.getProducts().get(0).name);
        assertEquals(2, catalog.getLooks().size());
        assertEquals(2, catalog.getLooks().get(1).extraProducts.size());
    }

    /** Later syncs bring only the entries above the token. */
    @Test public void syncBringsOnlyEntriesAboveTheToken() throws Exception {
        // With token 1 the looks reply must be a JSON array that starts with look_id 2. The (?s)
        // flag lets .* run across line breaks.
        assertTrue(DatabaseFetcher.fetchSyncData(DatabaseFetcher.TYPE_LOOKS, 1).matches("(?s)\\[\\s*\\{\\s*\"look_id\": 2,.*\\}\\s*\\]"));
        // There are no hairstyles above token 2, so the reply is an empty array.
        assertEquals("[]", DatabaseFetcher.fetchSyncData(DatabaseFetcher.TYPE_HAIRSTYLES, 2));
    }
}
