/*
 * Robolectric tests that drive MakeupProActivity through its drop menu, the Beauty Studio, the
 * consent popups, Facebook and Google sign-in, sign-out and the camera permission request. Before
 * each test both local servers start, the device is prepared, any Facebook session and the shared
 * ProfileAccountInfo are cleared, and a fresh visible activity is built. Helpers open menu items
 * by their enum ordinal, wait for views with the servers' idleUntil before touching them, and read
 * users back from the users.json that LocalServerAccess stores. Sign-in tests put a path to a
 * temporary account JSON file in a system property before the login button is pressed, and
 * followLogin replays the round trip through LoginActivity that sign-in and sign-out start.
 */
package com.selverel.lakme.makeuppro;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnedex.lakmemup1.StudioServerAccess;
import com.selverel.lakme.makeuppro.profile.MakeupProfileData;
import com.selverel.lakme.makeuppro.profile.ProfileAccountInfo;
import com.selverel.lakme.makeuppro.profile.ProfileLayout;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.server.LocalServerAccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drop menu's screens, the Beauty Studio and the sign-in flow, through the makeover activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuScreensTest {
    /**
     * Kept beside the activity so a test can destroy it or hand it a new intent, as followLogin
     * does.
     */
    ActivityController<MakeupProActivity> controller;
    MakeupProActivity activity;
    Application app;

    @Before
    public void start() throws Exception {
        // Both servers are started before the activity is built, so they are running when it is
        // created.
        LocalServerAccess.start();
        StudioServerAccess.start();
        app = RuntimeEnvironment.getApplication();
        StartTest.setUpDevice(app);
        // The session and the ProfileAccountInfo singleton are static state that would otherwise
        // carry a sign-in from one test into the next.
        Session.setActiveSession(null);
        ProfileAccountInfo.getInstance().clear();
        // visible() attaches the window, so the isShown() and getGlobalVisibleRect() checks the
        // tests make reflect a laid-out screen.
        controller = Robolectric.buildActivity(MakeupProActivity.class, new Intent()).setup().visible();
        activity = controller.get();
    }

    /**
     * The consent flags, sign-in credentials and tutorial step that the tests check all live in
     * this preferences file.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE);
    }

    /**
     * Clicks the item at the enum's ordinal, so the drop menu's children must be in the same order
     * as MenuItem's constants; the menu must be expanded before the click and collapsed after it.
     */
    void menu(MenuState.MenuItem item) {
        activity.menuButton.performClick();
        assertTrue(activity.dropMenu.isExpanded());
        activity.dropMenu.getItem(item.ordinal()).performClick();
        assertFalse(activity.dropMenu.isExpanded());
    }

    /**
     * Waits until the view exists and is shown, then sends a down and an up event at its local
     * origin, so handlers that react to touches rather than to click listeners see the gesture.
     */
    void tap(int id) throws Exception {
        StudioServerAccess.idleUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        View v = activity.findViewById(id);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Presses yes or no on whichever alert popup is showing; the consent questions at start are
     * answered one at a time with two such calls.
     */
    void answerConsent(boolean yes) {
        activity.findViewById(yes ? R.id.popup_alert_button_text_yes : R.id.popup_alert_button_text_no).performClick();
    }

    @Test
    public void menuItemsOpenTheirScreensAndHomeGoesBackToTheMakeover() {
        menu(MenuState.MenuItem.ABOUT_US);
        assertTrue(activity.aboutUsLayout.isShowing());
        // The About Us screen holds a single child.
        assertEquals(1, activity.aboutUsLayout.getChildCount());
        menu(MenuState.MenuItem.FAQ);
        assertTrue(activity.faqLayout.isShowing());
        assertFalse(activity.aboutUsLayout.isShowing());
        // The FAQ answer row starts hidden and appears only once its question row is clicked.
        View answer = activity.faqLayout.findViewById(R.id.faq_bot_row);
        assertEquals(View.GONE, answer.getVisibility());
        activity.faqLayout.findViewById(R.id.faq_top_row).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        menu(MenuState.MenuItem.DISCLAIMER);
        assertFalse(activity.faqLayout.isShowing());
        // The disclaimer is a bundled asset page; the WebView shadow records the last URL it was
        // asked to load.
        assertEquals("file:///android_asset/gui/disclaimer/disclaimer.html",
                shadowOf((WebView) activity.webView.findViewById(R.id.webview)).getLastLoadedUrl());
        menu(MenuState.MenuItem.SAVED_LOOKS);
        // Opening Saved Looks hides the WebView the disclaimer left visible.
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertTrue(activity.looksLayout.isShowing());
        menu(MenuState.MenuItem.TUTORIAL);
        assertEquals(View.VISIBLE, activity.tutorialView.getChildAt(0).getVisibility());
        closeTutorialPopup(0);
        closeTutorialPopup(1);
        assertEquals(View.VISIBLE, activity.tutorialView.getChildAt(2).getVisibility());
        // Closing popups 0 and 1 shows popup 2 and persists step 2; the default of -1 makes the
        // assertion fail if nothing was written.
        assertEquals(2, prefs().getInt("TUTORIAL_CURRENT_STEP", -1));
        menu(MenuState.MenuItem.HOME);
        assertFalse(activity.looksLayout.isShowing());
        assertFalse(activity.tutorialView.isShown());
        assertTrue(activity.wheel.isShown());

        // closed at step 3, it reopens at step 3; once finished, at step 1
        menu(MenuState.MenuItem.TUTORIAL);
        assertEquals(View.VISIBLE, activity.tutorialView.getChildAt(2).getVisibility());
        assertEquals(View.GONE, activity.tutorialView.getChildAt(0).getVisibility());
        closeTutorialPopup(2);
        closeTutorialPopup(3);
        // Runs pending main-looper work before checking that the tutorial is gone after its fourth
        // popup closes.
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.tutorialView.isShown());
        menu(MenuState.MenuItem.TUTORIAL);
        assertEquals(View.VISIBLE, activity.tutorialView.getChildAt(0).getVisibility());
    }

    /**
     * Clicks every child of the popup at this index that has a click listener; the popup must be a
     * ViewGroup.
     */
    void closeTutorialPopup(int step) {
        ViewGroup popup = (ViewGroup) activity.tutorialView.getChildAt(step);
        for (int i = 0; i < popup.getChildCount(); i++) {
            if (popup.getChildAt(i).hasOnClickListeners()) popup.getChildAt(i).performClick();
        }
    }

    @Test
    public void profileRescanTheQuizNeedsBothAnswersAndExploreOpensTheStudio() {
        menu(MenuState.MenuItem.PROFILE);
        ProfileLayout profile = activity.profileLayout;
        assertTrue(profile.isShown());
        // Rescan opens the question screen; pressing its nav button with no answer given keeps
        // that screen up and shows the need-all-answers toast.
        profile.findViewById(R.id.profile_rescan).performClick();
        activity.profileQuestionLayout.findViewById(R.id.profile_question_nav_button).performClick();
        assertTrue(activity.profileQuestionLayout.isShown());
        assertEquals(activity.getString(R.string.profile_question_need_all_answer), ShadowToast.getTextOfLatestToast());
        menu(MenuState.MenuItem.PROFILE);
        profile.findViewById(R.id.profile_explore_more).performClick();
        assertFalse(profile.isShown());
        assertTrue(activity.studioWrapper.isShown());
    }

    /**
     * Waits until the article list exists, has an adapter and is shown, since the studio fills it
     * from its server.
     */
    ListView articleList() throws Exception {
        StudioServerAccess.idleUntil(() -> activity.findViewById(R.id.articles_recycler_view) != null
                && ((ListView) activity.findViewById(R.id.articles_recycler_view)).getAdapter() != null
                && activity.findViewById(R.id.articles_recycler_view).isShown());
        return (ListView) activity.findViewById(R.id.articles_recycler_view);
    }

    @Test
    public void studioPlaysAVideoArticleAndTryingItsLookAppliesItOnTheMakeover() throws Exception {
        menu(MenuState.MenuItem.TRENDS_INSPIRATIONS);
        // The studio server serves two articles for this section.
        assertEquals(2, articleList().getAdapter().getCount());
        activity.findViewById(R.id.lakme_studio_close).performClick();
        assertFalse(activity.studioWrapper.isShown());

        activity.findViewById(R.id.makeup_bottom_studio).performClick();
        assertTrue(activity.studioWrapper.isShown());
        // Switches to the DIY tab and then to the Looks tab through raw touches.
        tap(R.id.layout_diy);
        tap(R.id.layout_looks);
        ListView list = articleList();
        // Clicks position 0 with no row view, passing the adapter's id for that row.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        StudioServerAccess.idleUntil(() -> activity.findViewById(R.id.video_diy_text) != null
                && "A stylist's look for the evening.".equals(((TextView) activity.findViewById(R.id.video_diy_text)).getText().toString()));

        activity.findViewById(R.id.youtube_icon).performClick();
        View overlay = activity.youtubeOverlay;
        // The overlay counts as open only once it is shown and has at least one child.
        StudioServerAccess.idleUntil(() -> overlay.isShown() && ((ViewGroup) overlay).getChildCount() > 0);

        // Trying the look closes the studio; containsAll lets other products be selected too, and
        // the set is the failure message.
        activity.findViewById(R.id.fab).performClick();
        assertFalse(activity.studioWrapper.isShown());
        Set<Integer> applied = new HashSet<>();
        for (ProductsData p : activity.catalog.getSelectedProducts()) applied.add(p.productId);
        assertTrue(applied.toString(), applied.containsAll(java.util.Arrays.asList(134, 101, 117)));
    }

    @Test
    public void consentThenFacebookSignInAndTheQuizAnswersReachTheUserApi() throws Exception {
        // The account file's path goes in a system property read when the Facebook button is
        // pressed.
        System.setProperty("facebook.account", account("{\"me\":{\"id\":\"100\",\"name\":\"Asha Rao\",\"gender\":\"female\",\"email\":\"asha@example.com\"}}"));
        // The first consent answer sets privacyAccepted and ShareAll; the second sets
        // registrationEnabled and ReceiveNotifications, here yes then no.
        answerConsent(true);
        answerConsent(false);
        assertTrue(LakmeApiManager.privacyAccepted);
        assertFalse(LakmeApiManager.registrationEnabled);
        assertTrue(prefs().getBoolean("ShareAll", false));
        assertFalse(prefs().getBoolean("ReceiveNotifications", true));

        // Answering yes to the login prompt opens the profile login popup.
        activity.loginFlow.showLoginPrompt();
        answerConsent(true);
        assertTrue(activity.loginFlow.profileLoginPopup.isShowing());
        activity.findViewById(R.id.profile_fb_login_button).performClick();
        JsonObject user = signedInUser();
        assertEquals("asha@example.com", user.get("social_email").getAsString());
        assertEquals("Asha Rao", user.get("name").getAsString());

        // Dismissing the congratulations opens the profile with the signed-in name.
        activity.findViewById(R.id.popup_alert_one_button_text_okay).performClick();
        assertTrue(activity.profileLayout.isShown());
        assertEquals("Asha Rao", ((TextView) activity.profileLayout.findViewById(R.id.profile_name)).getText().toString());
        int dark = MakeupProfileData.getSkinToneColor(MakeupProfileData.SKIN_TONE_DARK);
        // The dark tone's colour is stored as float red, green and blue components before the
        // rescan.
        activity.storeSkinToneData(new float[] {Color.red(dark), Color.green(dark), Color.blue(dark)});
        activity.profileLayout.findViewById(R.id.profile_rescan).performClick();
        ViewGroup questions = (ViewGroup) activity.profileQuestionLayout.findViewById(R.id.profile_question_container);
        ((ViewGroup) questions.getChildAt(0).findViewById(R.id.profile_question_block_options)).getChildAt(1).performClick();
        activity.profileQuestionLayout.findViewById(R.id.profile_question_nav_button).performClick();
        assertTrue(activity.profileLayout.isShown());
        String id = user.get("user_id").getAsString();
        // The server stores each choice as its index plus one, so dark and oily arrive as their
        // constants plus 1; waiting for skin_tone means the update has landed.
        LocalServerAccess.idleUntil(() -> stored(id).has("skin_tone"));
        assertEquals(MakeupProfileData.SKIN_TYPE_OILY + 1, stored(id).get("skin_type").getAsInt());
        assertEquals(MakeupProfileData.SKIN_TONE_DARK + 1, stored(id).get("skin_tone").getAsInt());

        // each section's tips, then with the pencil its choices, beside the rows; the third choice picked
        ViewGroup rows = (ViewGroup) activity.profileLayout.findViewById(R.id.profile_menu);
        int[] pickers = {R.id.profile_skin_tone_selection, R.id.profile_skin_type_selection, R.id.profile_eye_shape_selection, R.id.profile_lip_shape_selection};
        String[] keys = {"skin_tone", "skin_type", "eye_shape", "lip_shape"};
        for (int s = 0; s < pickers.length; s++) {
            rows.getChildAt(s).performClick();
            assertOnScreen(activity.profileLayout.findViewById(R.id.selection_details_flavor_text));
            activity.profileLayout.findViewById(R.id.selection_details_pencil).performClick();
            View picker = activity.profileLayout.findViewById(pickers[s]);
            // The first two sections are skin pickers with a fixed third-choice id; the shape
            // sections take the grid's third child.
            View choice = s < 2 ? picker.findViewById(R.id.skin_choice_3) : ((ViewGroup) picker.findViewById(R.id.shape_selection_grid)).getChildAt(2);
            assertOnScreen(choice);
            choice.performClick();
            // Copied into a local the lambda can capture, since the loop index cannot be.
            String key = keys[s];
            LocalServerAccess.idleUntil(() -> stored(id).get(key).getAsInt() == 3);
        }
    }

    @Test
    public void consentAnswersAreKeptWhenTheAppIsLaunchedAgain() {
        answerConsent(true);
        answerConsent(true);
        // Destroys the first activity before a new one is built.
        controller.pause().stop().destroy();
        // a new process starts with LakmeApiManager's defaults
        LakmeApiManager.privacyAccepted = LakmeApiManager.registrationEnabled = LakmeApiManager.registrationRequested = false;
        // The new activity must restore both flags and both preferences from what the two yes
        // answers saved.
        activity = Robolectric.buildActivity(MakeupProActivity.class, new Intent()).setup().visible().get();
        assertTrue(LakmeApiManager.privacyAccepted);
        assertTrue(LakmeApiManager.registrationEnabled);
        assertTrue(prefs().getBoolean("ShareAll", false));
        assertTrue(prefs().getBoolean("ReceiveNotifications", false));
    }

    void assertOnScreen(View v) {
        // Runs pending layout work first; getGlobalVisibleRect is false when the view is wholly
        // clipped off screen.
        shadowOf(getMainLooper()).idle();
        assertTrue(v.isShown() && v.getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void googleSignInLogsInToTheUserApi() throws Exception {
        System.setProperty("google.account", account("{\"id\":\"g-7\",\"given_name\":\"Meera\",\"family_name\":\"Iyer\",\"email\":\"meera@example.com\"}"));
        // The popup is shown directly, with no consent step before it.
        activity.loginFlow.profileLoginPopup.show();
        activity.findViewById(R.id.profile_google_login_button).performClick();
        JsonObject user = signedInUser();
        assertEquals("meera@example.com", user.get("social_email").getAsString());
        assertEquals("Meera Iyer", user.get("name").getAsString());
    }

    /**
     * Writes the JSON as UTF-8 to a new temporary file and returns its path for the account system
     * property.
     */
    static String account(String json) throws Exception {
        File file = File.createTempFile("account", ".json");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return file.getPath();
    }

    /** Waits for the congratulations after a sign-in; the user the server keeps under the id it gave. */
    JsonObject signedInUser() throws Exception {
        String congratulations = activity.getString(R.string.login_congratulations);
        // Ready once the login popup has closed and the alert popup shows the congratulations
        // title.
        LocalServerAccess.idleUntil(() -> !activity.loginFlow.profileLoginPopup.isShowing() && activity.loginFlow.alertPopup.isShowing()
                && congratulations.equals(((TextView) activity.findViewById(R.id.popup_alert_title)).getText().toString()));
        // Looks up the stored user whose user_id equals ProfileAccountInfo's firstName value.
        return stored(ProfileAccountInfo.getInstance().firstName);
    }

    /**
     * Scans the stored users array for a matching user_id; a read failure fails the test.
     */
    static JsonObject stored(String userId) {
        try {
            for (JsonElement each : LocalServerAccess.stored("users.json")) {
                if (each.getAsJsonObject().get("user_id").getAsString().equals(userId)) return each.getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // With no match an empty object comes back, so a has() check is false and idleUntil goes
        // on waiting.
        return new JsonObject();
    }

    @Test
    public void theCameraIsAskedForAtStartAndItsGrantStartsTheLiveCamera() throws Exception {
        // With camera and storage denied, building the activity must request the tracking
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MakeupProActivity asking = Robolectric.buildActivity(MakeupProActivity.class, new Intent()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        assertEquals(PermissionHelper.PermissionRequest.TRACKING.getCode(), asked.requestCode);
        // The camera is read by reflection from the tracking view's private fields; its inner
        // camera stays null until permission is given.
        Object camera = MakeupProActivityTest.field(asking.faceTrackingView, "mCamera");
        assertNull(MakeupProActivityTest.field(camera, "mCamera"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant as the system would, which must open the camera.
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(MakeupProActivityTest.field(camera, "mCamera"));
    }

    @Test
    public void signOutLeavesAnAnonymousUserAndASecondSignInWorks() throws Exception {
        System.setProperty("facebook.account", account("{\"me\":{\"id\":\"100\",\"name\":\"Asha Rao\",\"gender\":\"female\",\"email\":\"asha@example.com\"}}"));
        View signOut = activity.dropMenu.getItem(MenuState.MenuItem.SIGN_OUT.ordinal());
        // Sign-out is hidden until a user is signed in.
        assertEquals(View.GONE, signOut.getVisibility());
        // Earlier started activities are discarded, so followLogin reads the LoginActivity intent
        // that signing in starts.
        shadowOf(app).clearNextStartedActivities();
        String id = signIn();
        assertEquals(View.VISIBLE, signOut.getVisibility());

        // Saved credentials are seeded so the test can see sign-out remove them.
        prefs().edit().putString("email", "asha@example.com").putString("pass", "secret").putInt("platform", 1).commit();
        menu(MenuState.MenuItem.SIGN_OUT);
        // Sign-out also goes through LoginActivity before the makeover gets its new intent.
        followLogin();
        assertFalse(Session.getActiveSession().isOpened());
        assertNull(prefs().getString("email", null));
        assertNull(prefs().getString("pass", null));
        // Sign-out sets platform to -1, and the session's user email and id become "" and the
        // string "null".
        assertEquals(-1, prefs().getInt("platform", 0));
        assertEquals("", activity.userSession.userInfo.email);
        assertEquals("null", activity.userSession.userInfo.userId);
        assertFalse(ProfileAccountInfo.getInstance().isSignedIn());
        assertEquals(View.GONE, signOut.getVisibility());
        menu(MenuState.MenuItem.PROFILE);
        assertEquals("", ((TextView) activity.profileLayout.findViewById(R.id.profile_name)).getText().toString());
        // With nobody signed in, the login prompt is due again.
        assertTrue(activity.loginFlow.shouldShowLoginPrompt());

        // Signing in again with the same account must give back the same server user id.
        assertEquals(id, signIn());
        assertEquals(View.VISIBLE, signOut.getVisibility());
        assertEquals("Asha Rao", ProfileAccountInfo.getInstance().accountId);
    }

    /** The delayed login prompt, yes (which passes through LoginActivity), Facebook: the user id the server gave. */
    String signIn() throws Exception {
        // The prompt's yes starts LoginActivity, which must be followed before the login popup
        // appears.
        activity.loginFlow.showLoginPrompt();
        answerConsent(true);
        followLogin();
        assertTrue(activity.loginFlow.profileLoginPopup.isShowing());
        activity.findViewById(R.id.profile_fb_login_button).performClick();
        return signedInUser().get("user_id").getAsString();
    }

    /** As the system does: starts LoginActivity, and hands its start of the singleTask makeover to it as a new intent. */
    void followLogin() {
        // The next started activity must be LoginActivity; setting it up makes it start the
        // makeover.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MakeupProActivity.class.getName(), back.getComponent().getClassName());
        // The makeover's launch is delivered to the existing activity as a new intent rather than
        // building a second one.
        controller.newIntent(back);
    }
}
