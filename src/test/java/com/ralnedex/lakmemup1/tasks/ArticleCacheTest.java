/*
 * Runs ArticleListTask and ArticleDetailsTask against the test server and checks the article
 * cache. The cache limit comes from the server config, and once the cache is over the limit,
 * opening an article removes the oldest one from the database along with its cached images. Each
 * helper resets a result field, starts a task whose callback sets that field, and waits with
 * idleUntil. Any error callback fails the test.
 */
package com.ralnedex.lakmemup1.tasks;

import android.app.Application;

import com.ralnedex.lakmemup1.StudioServerAccess;
import com.ralnedex.lakmemup1.article.ArticleView;
import com.ralnedex.lakmemup1.article.ItemListView;
import com.ralnedex.lakmemup1.d.AppHelper;
import com.ralnedex.lakmemup1.database.ArticleDbHelper;
import com.ralnedex.lakmemup1.model.ArticleDetails;
import com.ralnedex.lakmemup1.model.ArticleSummary;
import com.ralnedex.lakmemup1.model.RemoteApi;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The article tasks against the server stand-in: the cache limit and the eviction of the oldest article. */
@RunWith(RobolectricTestRunner.class)
public class ArticleCacheTest {
    Application app;
    AppHelper helper = AppHelper.getInstance();
    List<ArticleSummary> items;
    ArticleDetails details;

    @Before
    public void setUp() throws Exception {
        StudioServerAccess.start();
        app = RuntimeEnvironment.getApplication();
    }

    List<ArticleSummary> list(String type) throws Exception {
        // Reset so a list left from an earlier call cannot end the wait at once.
        items = null;
        new ArticleListTask(app, new ItemListView() {
            public void showItems(List<ArticleSummary> list) { items = list; }
            public void showError(String message) { fail(message); }
        }).execute(type);
        StudioServerAccess.idleUntil(() -> items != null);
        return items;
    }

    ArticleDetails open(int id) throws Exception {
        details = null;
        new ArticleDetailsTask(app, new ArticleView() {
            public void showArticle(ArticleDetails d) { details = d; }
            public void showMessage(String message) { fail(message); }
        }).execute(id);
        StudioServerAccess.idleUntil(() -> details != null);
        return details;
    }

    @Test
    public void theCacheLimitComesFromTheServerConfig() throws Exception {
        // idleUntil polls because the limit is saved only after the server reply is handled, and
        // 30 is the value the server's config gives.
        RemoteApi.getInstance().fetchCacheLimit(app);
        StudioServerAccess.idleUntil(() -> helper.getCacheLimit(app) == 30);
    }

    @Test
    public void overTheLimitTheOldestArticleGoesWithItsImages() throws Exception {
        list("eyes");
        ArticleDetails first = open(169);
        // Spaces the two opens apart in time, so 169 is strictly the older article.
        Thread.sleep(5);
        ArticleDetails second = open(170);
        for (ArticleDetails d : new ArticleDetails[]{first, second}) {
            helper.downloadToCache(app, d.getBanner());
            helper.downloadToCache(app, d.getThumbnail());
        }
        // With the limit at 1 and two articles stored, opening 170 again is expected to drop 169,
        // the older one, together with its banner and thumbnail.
        helper.saveCacheLimit(app, 1);

        open(170);

        ArticleDbHelper db = new ArticleDbHelper(app);
        assertFalse(db.articleExists(169));
        assertTrue(db.hasArticleDetails(170));
        assertNull(helper.loadCachedBitmap(app, first.getBanner()));
        assertNull(helper.loadCachedBitmap(app, first.getThumbnail()));
        assertNotNull(helper.loadCachedBitmap(app, second.getBanner()));
        assertNotNull(helper.loadCachedBitmap(app, second.getThumbnail()));
    }
}
