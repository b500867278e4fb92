package com.selverel.libs.modipage;

import static com.selverel.server.LocalServerAccess.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selverel.libs.widget.R;
import com.selverel.server.LocalServerAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The "more" page against the news and suggestions server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModiPageTest {
    int rated;

    static View item(ViewGroup menu, String label) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            View row = child instanceof android.widget.FrameLayout ? ((ViewGroup) child).getChildAt(0) : child;
            if (label.equals(((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString())) return row;
        }
        return null;
    }

    @Test public void newsWithBadgeSuggestedAppsContactAndRate() throws Exception {
        LocalServerAccess.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ModiPage page = new ModiPage(activity, null);
        activity.setContentView(page);
        page.setSuggestionsUrl(System.getProperty("modipage.server") + "/suggestions.json");
        page.setEmailSubject("About the app");
        page.setRateListener(p -> rated++);
        page.build();

        // two news items, both new: a badge on the news item; three suggested app icons
        ListView news = (ListView) page.findViewById(R.id.mp_news_list);
        idleUntil(() -> news.getAdapter().getCount() == 2 && page.newsButtonContainer.getChildCount() == 2 && page.suggestContainer.getChildCount() == 3);
        View badge = page.newsButtonContainer.getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());

        ViewGroup menu = (ViewGroup) page.findViewById(R.id.mp_main_list_container);
        item(menu, activity.getString(R.string.modipage_news)).performClick();
        page.findViewById(R.id.mp_news_back).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        // seen news count no more
        idleUntil(() -> page.getPrefs().getInt(ModiPage.NEW_ENTRY_KEY, -1) == 0);

        item(menu, activity.getString(R.string.modipage_contact)).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@company.example", mail.getData().getSchemeSpecificPart());
        assertEquals("About the app", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        item(menu, activity.getString(R.string.modipage_rate)).performClick();
        assertEquals(1, rated);
        assertEquals(true, shadowOf(activity).getNextStartedActivity().getDataString().contains(activity.getPackageName()));
    }
}
