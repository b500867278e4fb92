/*
 * Drives MainActivity under Robolectric against the test article server, which StudioServerAccess
 * starts before each test. Each test starts the activity, with deep-link extras or without them,
 * then taps views or list items and waits with idleUntil. idleUntil runs the main looper until a
 * condition holds and fails the test after 500 tries. The counts and titles asserted come from the
 * data that server serves. The helpers share the activity field and start replaces it, so they
 * always look at the last activity started.
 */
package com.ralnedex.lakmemup1;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnedex.lakmemup1.d.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

/** MainActivity's screens against the article server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StudioServerAccess.start();
    }

    /**
     * Adds the deep_link and deep_link_id extras only when a deep link is given, and the id may
     * still be null, as some deep links here pass none. setup() takes the activity through create,
     * start and resume.
     */
    MainActivity start(String deepLink, String id) {
        Intent intent = new Intent();
        if (deepLink != null) {
            intent.putExtra("deep_link", deepLink).putExtra("deep_link_id", id);
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Waits for the view first, since screens built after a server reply are not there at once. It
     * then sends a down and an up event, which a clickable view handles as a click.
     */
    void tap(int id) throws Exception {
        StudioServerAccess.idleUntil(() -> view(id) != null);
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    ListView listShown() throws Exception {
        StudioServerAccess.idleUntil(() -> view(R.id.articles_recycler_view) != null
                && ((ListView) view(R.id.articles_recycler_view)).getAdapter() != null);
        return (ListView) view(R.id.articles_recycler_view);
    }

    /**
     * Matching the title text tells a newly shown article apart from the one shown before a
     * next_article tap. The visibility check is on the parent of scroll_view.
     */
    void detailsShown(String title) throws Exception {
        StudioServerAccess.idleUntil(() -> view(R.id.video_diy_text) != null
                && ((View) view(R.id.scroll_view).getParent()).getVisibility() == View.VISIBLE
                && ((TextView) view(R.id.video_diy_text)).getText().toString().equals(title));
    }

    @Test
    public void studioTilesLeadThroughDiyAndAListToDiyStepsAndTheNextArticle() throws Exception {
        start(null, null);
        tap(R.id.layout_diy);
        tap(R.id.layout_eyes);
        ListView list = listShown();
        assertEquals(2, list.getAdapter().getCount());
        // A null view and position 0 fire the list's item click listener for the first article.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));

        detailsShown("A sharp wing in three steps.");
        assertEquals(3, ((ViewGroup) view(R.id.decode_list_layout)).getChildCount());
        assertEquals(View.VISIBLE, view(R.id.decode_list_layout).getVisibility());
        assertEquals(2, ((ViewGroup) view(R.id.hscroll_layout)).getChildCount());
        assertEquals("Smoky eyes", ((TextView) view(R.id.next_article_title)).getText().toString());

        tap(R.id.next_article);
        detailsShown("Watch a soft smoky eye being built up.");
        assertEquals(View.GONE, view(R.id.decode_list_layout).getVisibility());
        view(R.id.youtube_icon).performClick();
        // ShadowLog keeps what the activity logged, so the icon's click is checked by its log line
        // naming the video.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals("play video eyesVideo01")));
    }

    @Test
    public void startingSendsThePushTokenToTheServer() throws Exception {
        start(null, null);
        String deviceId = AppHelper.getInstance().getAndroidId(activity);
        // There is no assert here: idleUntil itself fails the test when the server never stores a
        // token for this device id.
        StudioServerAccess.idleUntil(() -> StudioServerAccess.storedToken(deviceId) != null);
    }

    @Test
    public void trendsTileOpensTheTrendsList() throws Exception {
        start(null, null);
        tap(R.id.layout_trends);
        assertEquals(2, listShown().getAdapter().getCount());
    }

    @Test
    public void aDeepLinkOpensAVideoArticleWithItsProductsWhoseNextDiyShowsItsSteps() throws Exception {
        start("ARTICLE_DETAIL", "179");
        detailsShown("A stylist's look for the evening.");
        assertEquals(View.VISIBLE, view(R.id.youtube_icon).getVisibility());
        assertEquals(3, ((ViewGroup) view(R.id.hscroll_layout)).getChildCount());

        tap(R.id.next_article);
        detailsShown("A stylist's look for the day.");
        assertEquals(View.VISIBLE, view(R.id.decode_title_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.decode_list_layout).getVisibility());
        assertEquals(3, ((ViewGroup) view(R.id.decode_list_layout)).getChildCount());
    }

    @Test
    public void eachDeepLinkOpensItsScreen() throws Exception {
        start("LAKME_STUDIO", null);
        StudioServerAccess.idleUntil(() -> view(R.id.layout_trends) != null);
        start("DIY", null);
        StudioServerAccess.idleUntil(() -> view(R.id.layout_tips) != null);
        start("ARTICLE_LISTING", "skin");
        assertEquals(2, listShown().getAdapter().getCount());
    }

    @Test
    public void offlineListsAndDetailsComeFromTheCacheTheOnlinePathFilled() throws Exception {
        start("ARTICLE_LISTING", "lips");
        ListView list = listShown();
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        detailsShown("Line, fill and gloss.");
        // From here the ConnectivityManager reports no active network, so the second pass can only
        // show what the first, online pass stored.
        StudioServerAccess.goOffline();

        start("ARTICLE_LISTING", "lips");
        assertEquals(2, listShown().getAdapter().getCount());
        start("ARTICLE_DETAIL", "171");
        detailsShown("Line, fill and gloss.");
        assertEquals(3, ((ViewGroup) view(R.id.decode_list_layout)).getChildCount());
        assertNotNull(((android.widget.ImageView) view(R.id.banner_image)).getDrawable());
    }
}
