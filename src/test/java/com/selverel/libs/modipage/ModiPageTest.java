/*
 * Builds the page against a local test server and checks it end to end. The first test waits for
 * the news feed and the suggestions: two news items, a stored count of two new entries with a
 * badge, and three suggestion icons that finish loading. The second clicks the menu rows in turn.
 * Opening and closing news hides the badge and clears the stored count, contact starts a chooser
 * that wraps a mail intent with the set subject, and rate calls the rate listener and starts a
 * link containing the app's package name.
 */
package com.selverel.libs.modipage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.libs.widget.R;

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
        // Each test starts the local server so that the page's requests during build have
        // something to answer them.
        LocalServerAccess.start();
    }

    /** The built page shows the feed's news with a badge counting the new ones, and three suggested apps with their icons. */
    @Test public void pageShowsTheServersNewsAndSuggestions() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final ModiPage page = new ModiPage(activity, null);
        // The server's base address comes from the modipage.server system property.
        page.setSuggestionsUrl(System.getProperty("modipage.server") + "/suggestions.json");
        page.build();

        // News and suggestions load in the background, so the test waits on both counts before
        // asserting on them.
        LocalServerAccess.idleUntil(() -> page.newsAdapter.getCount() == 2 && page.suggestContainer.getChildCount() == 3);
        assertEquals("New winter shades", page.newsAdapter.getItem(0).title);
        // The stored count of new entries matches the two items from the feed.
        assertEquals(2, page.getPrefs().getInt(ModiPage.NEW_ENTRY_KEY, 0));
        // The second child of this container is the badge, which the next test expects to be
        // hidden.
        assertEquals(2, page.newsButtonContainer.getChildCount());
        // Icons load after their views exist, so a separate wait covers every one of the three.
        LocalServerAccess.idleUntil(() -> {
            for (int i = 0; i < 3; i++) {
                if (!((AsyncImageView) page.suggestContainer.getChildAt(i)).isLoaded()) return false;
            }
            return true;
        });
    }

    /**
     * Finds a menu row by its label: a child wrapped in a FrameLayout is replaced by the
     * FrameLayout's first child, and the label is read from the row's second child. It returns
     * null if no row matches, and a row laid out differently throws ClassCastException.
     */
    static View item(ViewGroup menu, String label) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            View row = child instanceof FrameLayout ? ((FrameLayout) child).getChildAt(0) : child;
            if (label.equals(((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString())) return row;
        }
        return null;
    }

    /** Reading the news clears its badge and count; contact mails support with the subject; rate opens the store page and tells the listener. */
    @Test public void menuReadsNewsContactsAndRates() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final ModiPage page = new ModiPage(activity, null);
        final int[] rated = {0};
        page.setEmailSubject("About the app");
        // Counts calls, so the test can check the listener fired exactly once.
        page.setRateListener(p -> rated[0]++);
        page.build();
        // Waits until the badge view exists, since the next steps click news and check it.
        LocalServerAccess.idleUntil(() -> page.newsButtonContainer.getChildCount() == 2);
        ViewGroup menu = (ViewGroup) page.findViewById(R.id.mp_main_list_container);

        item(menu, activity.getString(R.string.modipage_news)).performClick();
        page.findViewById(R.id.mp_news_back).performClick();
        // The badge is hidden as soon as the news screen is closed.
        assertEquals(View.GONE, page.newsButtonContainer.getChildAt(1).getVisibility());
        // The cleared count reaches the preferences later, so it is waited for instead of asserted
        // at once.
        LocalServerAccess.idleUntil(() -> page.getPrefs().getInt(ModiPage.NEW_ENTRY_KEY, -1) == 0);

        item(menu, activity.getString(R.string.modipage_contact)).performClick();
        // The started activity is a chooser; the mail intent itself is its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // getSchemeSpecificPart of a mailto URI is the recipient address.
        assertEquals("support@company.example", mail.getData().getSchemeSpecificPart());
        assertEquals("About the app", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        item(menu, activity.getString(R.string.modipage_rate)).performClick();
        assertEquals(1, rated[0]);
        // The store link is identified by containing the app's own package name.
        assertEquals(true, shadowOf(activity).getNextStartedActivity().getDataString().contains(activity.getPackageName()));
    }
}
