package com.selverel.libs.modipage;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ImageView;

import com.selverel.server.LocalServerAccess;

import greendroid.widget.AsyncImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModiPageTest {
    @Before public void startServer() throws Exception {
        LocalServerAccess.start();
    }

    /** The built page shows the feed's news with a badge counting the new ones, and three suggested apps with their icons. */
    @Test public void pageShowsTheServersNewsAndSuggestions() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final ModiPage page = new ModiPage(activity, null);
        page.setSuggestionsUrl(System.getProperty("modipage.server") + "/suggestions.json");
        page.build();

        LocalServerAccess.idleUntil(() -> page.newsAdapter.getCount() == 2 && page.suggestContainer.getChildCount() == 3);
        assertEquals("New winter shades", page.newsAdapter.getItem(0).title);
        assertEquals(2, page.getPrefs().getInt(ModiPage.NEW_ENTRY_KEY, 0));
        assertEquals(2, page.newsButtonContainer.getChildCount());
        LocalServerAccess.idleUntil(() -> {
            for (int i = 0; i < 3; i++) {
                if (!((AsyncImageView) page.suggestContainer.getChildAt(i)).isLoaded()) return false;
            }
            return true;
        });
    }
}
