package com.selverel.makeup.base.data;

import static org.junit.Assert.assertEquals;

import com.selverel.server.LocalServerAccess;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseFetcherTest {
    @Before public void startServer() throws Exception {
        LocalServerAccess.start();
    }

    static String ids(String json, String key) throws Exception {
        JSONArray entries = new JSONArray(json);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < entries.length(); i++) {
            ids.append(i == 0 ? "" : ",").append(entries.getJSONObject(i).getInt(key));
        }
        return ids.toString();
    }

    /** A sync from token 0 brings the whole catalog; from a later token only the entries above it. */
    @Test public void syncBringsTheCatalogEntriesAboveTheToken() throws Exception {
        assertEquals("101,102,103,104,105", ids(DatabaseFetcher.fetchSyncData(DatabaseFetcher.TYPE_PRODUCTS, 0), "product_id"));
        assertEquals("2", ids(DatabaseFetcher.fetchSyncData(DatabaseFetcher.TYPE_LOOKS, 1), "look_id"));
        assertEquals("", ids(DatabaseFetcher.fetchSyncData(DatabaseFetcher.TYPE_HAIRSTYLES, 2), "hairstyle_id"));
    }
}
