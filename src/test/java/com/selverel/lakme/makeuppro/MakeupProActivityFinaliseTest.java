/*
 * Exercises the makeover after a photo is in place: each test starts a visible main activity
 * against the local server, then drives it through helpers that pick a gallery photo, wait for the
 * tracker's result and finalise. The helpers play the system's parts: a fake gallery app resolves
 * the pick intent, the activity result carries a PNG written to the cache dir, and
 * LocalServerAccess.idleUntil polls until GL frames or server calls have landed. Several tests
 * borrow MakeupProActivityTest's wheel helpers by handing it this activity, read package fields of
 * the activity, and read GL filter state through reflection.
 */
package com.selverel.lakme.makeuppro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.selverel.lakme.makeuppro.common.SavedLook;
import com.selverel.lakme.makeuppro.common.UserInfo;
import com.selverel.lakme.makeuppro.layout.LooksLayout;
import com.selverel.server.LocalServerAccess;
import com.selverel.makeup.base.data.ProductsData;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The makeover's second half through the main activity: finalise, save, saved looks, share, recommendation, adjust. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MakeupProActivityFinaliseTest {
    /**
     * Built fresh by start() before each test.
     */
    MakeupProActivity activity;

    @Before public void start() throws Exception {
        com.selverel.server.LocalServerAccess.start(); // the user API and the shop, before their callers load
        // The device setup from StartTest is applied to the application before the activity is
        // created, so onCreate sees it.
        StartTest.setUpDevice(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MakeupProActivity.class);
        // The same launch extras as MakeupProActivityTest, so both suites start the activity from
        // one state.
        intent.putExtra(UserInfo.EXTRA_FIRST_NAME, "").putExtra(UserInfo.EXTRA_PLATFORM, 0).putExtra(UserInfo.EXTRA_USER_ID, "null");
        // Builds and shows the activity; the looper is then drained so work posted during startup
        // has run before any test step.
        activity = Robolectric.buildActivity(MakeupProActivity.class, intent).setup().visible().get();
        shadowOf(getMainLooper()).idle();
    }

    /** A photo picked in the gallery app, then tracked by the still's session on the GL thread's frames. */
    void pick(Bitmap photo) throws Exception {
        // choose clears faceResult before delivering the photo, so waiting for it to be non-null
        // waits for this photo's result, not an earlier one.
        choose(photo);
        LocalServerAccess.idleUntil(() -> activity.faceResult != null);
    }

    /**
     * Plays the gallery app: registers an app for the image GET_CONTENT intent, taps Gallery,
     * writes the photo as a lossless PNG in the cache dir and answers the started request with its
     * file URI; it does not wait for tracking.
     */
    void choose(Bitmap photo) throws Exception {
        android.content.pm.ResolveInfo galleryApp = new android.content.pm.ResolveInfo();
        galleryApp.activityInfo = new android.content.pm.ActivityInfo();
        galleryApp.activityInfo.packageName = "com.example.gallery";
        galleryApp.activityInfo.name = "Gallery";
        // The activity's pick request is read back below with getNextStartedActivityForResult,
        // which needs an app that resolves this intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), galleryApp);
        activity.findViewById(R.id.makeup_mode_gallery).performClick();
        File file = new File(activity.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Cleared before the result goes in, so a non-null faceResult afterwards comes from this
        // photo.
        activity.faceResult = null;
        // Answers the very request that the Gallery tap started, with RESULT_OK and the picked
        // file's URI as data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** FINALISE on the face photo: the GL thread's next frame captures the before and after images. */
    void finalise() throws Exception {
        // The face photo is 240 by 320, which is why the saved and shared images below are checked
        // for a width of 240.
        pick(MakeupProActivityTest.facePhoto());
        activity.findViewById(R.id.makeup_bottom_finalise).performClick();
        // The capture happens on a later GL frame, so the test polls instead of checking right
        // after the click.
        LocalServerAccess.idleUntil(() -> activity.finaliseLayout.isFinalised());
    }

    /**
     * Depth-first search for the first view of the type whose text equals text; the cast to
     * TextView means type has to be a TextView class such as Button, and a match on the root
     * itself counts.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && ((android.widget.TextView) v).getText().toString().equals(text)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type, text);
                // Stops at the first match in child order; null only when no view in the subtree
                // matches.
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Reads the whole file and lets BitmapFactory decode it, which works for JPEG and PNG alike
     * and gives null for bytes that are no image.
     */
    static Bitmap decode(File file) {
        try {
            byte[] jpeg = java.nio.file.Files.readAllBytes(file.toPath());
            return android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Measures and lays out the looks grid at exactly 720 by 1280 px, the configured 360 by 640 dp
     * screen at xhdpi's factor of 2, so its cells exist and getChildAt works right after show().
     */
    GridView grid() {
        GridView grid = (GridView) activity.looksLayout.findViewById(R.id.popup_looks_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        return grid;
    }

    @Test public void theWheelsInstantLooksShowTheirPicturesAndNamesATapPutsOnALookAndItsDiyOpensItsArticle() throws Exception {
        // Borrows the other suite's wheel helpers by setting its activity field; its @Before is
        // never run, so nothing else of it is set up.
        MakeupProActivityTest wheel = new MakeupProActivityTest();
        wheel.activity = activity;
        wheel.tap(com.selverel.lakme.makeuppro.layout.WheelMenuLayout.WheelSection.PROSTYLIST);
        assertTrue(activity.looksLayout.isShowing());
        GridView grid = (GridView) activity.looksLayout.findViewById(R.id.popup_looks_grid);
        // Waits until the grid has at least one cell and every cell's image has a drawable, since
        // the pictures arrive after the grid appears.
        LocalServerAccess.idleUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++)
                if (((android.widget.ImageView) grid.getChildAt(i).findViewById(R.id.grid_item_image)).getDrawable() == null) return false;
            return grid.getChildCount() > 0;
        });
        com.selverel.lakme.makeuppro.common.LookSettings withArticle = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            com.selverel.lakme.makeuppro.common.LookSettings look = (com.selverel.lakme.makeuppro.common.LookSettings) cell.getTag();
            android.widget.TextView name = (android.widget.TextView) cell.findViewById(R.id.grid_item_text);
            // Each cell's label is its look's name in upper case.
            assertEquals(look.name.toUpperCase(), name.getText().toString());
            // The label must be laid out and its first line not cut with an ellipsis, so the whole
            // name is visible.
            assertTrue(name.getWidth() > 0 && name.getHeight() > 0 && name.getLayout().getEllipsisCount(0) == 0);
            // The picture must take more than a third of the cell's height.
            assertTrue(cell.findViewById(R.id.grid_item_image).getHeight() > cell.getHeight() / 3);
            // An articleId of -1 marks a look without an article; the last look that has one is
            // kept for the DIY check.
            if (look.articleId != -1) withArticle = look;
        }

        // Tapping the first cell puts its look on.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        com.selverel.lakme.makeuppro.common.LookSettings look = (com.selverel.lakme.makeuppro.common.LookSettings) grid.getChildAt(0).getTag();
        // A look's full product set is its products plus its extra products, and every one must be
        // selected in the catalog.
        java.util.ArrayList<ProductsData> products = new java.util.ArrayList<>(look.products);
        products.addAll(look.extraProducts);
        assertFalse(products.isEmpty());
        assertTrue(activity.catalog.getSelectedProducts().containsAll(products));

        // The cell is found by its LookSettings tag, the same object getTag returned above.
        grid.findViewWithTag(withArticle).findViewById(R.id.grid_item_diy_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.studioWrapper.isShown());
        // The article opens as a fragment in the studio wrapper's container, and its arguments
        // must carry the look's article id.
        android.app.Fragment details = activity.getFragmentManager().findFragmentById(activity.studioWrapper.getContainerId());
        assertTrue(details instanceof com.ralnedex.lakmemup1.article.ArticleDetailsFragment);
        assertEquals(withArticle.articleId, details.getArguments().getInt("article_id"));
    }

    @Test public void savedFinalisedLookIsInTheGalleryReopensAndDeletesAfterConfirmation() throws Exception {
        // Counted first, because the new saved look is expected at this index, after all looks
        // saved earlier.
        int photos = activity.catalog.getPhotoCount();
        finalise();
        // Index 0 of the finalise layout is the button that saves the look.
        activity.finaliseLayout.findView(0).performClick();
        shadowOf(getMainLooper()).idle();

        // The saved look is appended, so its index equals the count taken before saving.
        SavedLook saved = activity.catalog.getPhotos().get(photos);
        File file = saved.file;
        // The file must lie in a folder of the expected name and carry the app's name in its own
        // name.
        assertEquals("Lakme", file.getParentFile().getName());
        assertTrue(file.getName().contains("Makeup Pro"));
        // A toast confirms the save.
        assertNotNull(ShadowToast.getLatestToast());
        // the after image at the photo's size with its watermark: the GL surface's colour (GL draws nothing here), and the mark in the corner
        Bitmap stored = decode(file);
        // 240 is the face photo's width, so the saved image keeps the photo's size, not the
        // screen's.
        assertEquals(240, stored.getWidth());
        // A corner pixel far from the mark, red within 3 of 0.
        assertEquals(0, Color.red(stored.getPixel(10, 10)), 3);
        // With a 240-wide image the mark spans x 161 to 232 (240 minus 7 minus 72 gives its left
        // edge), so x 197 lies inside it, and channels summing above 45 tell it from the dark
        // surface.
        int mark = stored.getPixel(197, 312); // the small mark, 72 x 14 px, 7 px in from the right edge
        assertTrue(Color.red(mark) + Color.green(mark) + Color.blue(mark) > 45);

        // back leaves the finalise screen; the saved look opens as the photo
        activity.onBackPressed();
        // Back must leave finalise without finishing the activity.
        assertFalse(activity.finaliseLayout.isFinalised());
        assertFalse(activity.isFinishing());
        // Opens the looks popup straight in saved-looks mode rather than through the menu.
        activity.looksLayout.setMode(LooksLayout.Mode.SAVED_LOOKS);
        activity.looksLayout.show();
        GridView grid = grid();
        // The saved look sits at the same index in the grid as in the catalog's photos.
        grid.performItemClick(grid.getChildAt(photos), photos, 0);
        shadowOf(getMainLooper()).idle();
        // Opening a saved look switches to gallery mode and shows the saved 240-wide image.
        assertEquals(MakeupProActivity.CaptureMode.GALLERY, activity.captureMode);
        assertEquals(240, ((BitmapDrawable) activity.photoView.getDrawable()).getBitmap().getWidth());

        // delete asks first; yes deletes the photo
        activity.looksLayout.show();
        // The grid is measured and laid out again after show, so the cell at that index exists
        // before its delete button is clicked.
        grid().getChildAt(photos).findViewById(R.id.grid_item_delete_button).performClick();
        shadowOf(getMainLooper()).idle();
        View alert = activity.findViewById(R.id.alert_content_popup);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // The file is still there while the alert is up, so deleting waits for the answer.
        assertTrue(file.exists());
        alert.findViewById(R.id.popup_alert_button_text_yes).performClick();
        assertFalse(file.exists());
        // After the yes, the photo count is back to where it was before saving.
        assertEquals(photos, activity.catalog.getPhotoCount());
    }

    @Test public void theComparisonZoomsUpToThreeTimesTheFitAndFinalisingAgainFitsIt() throws Exception {
        finalise();
        com.selverel.lakme.makeuppro.widgets.BeforeAfterSliderView slider =
                (com.selverel.lakme.makeuppro.widgets.BeforeAfterSliderView) activity.finaliseLayout.getChildAt(0);
        // The scale at which the image fits; the zoom limit and the reset are both measured
        // against it.
        float fit = slider.getBaseScale();
        com.selverel.libs.widget.Touches t = new com.selverel.libs.widget.Touches();
        // two fingers, away from the split in the middle, spread wide
        t.send(slider, android.view.MotionEvent.ACTION_DOWN, 100, 400);
        // A second finger comes down 100 px right of the first, both at y 400, so the starting
        // spread is 100 px.
        t.send(slider, com.selverel.libs.widget.Touches.second(android.view.MotionEvent.ACTION_POINTER_DOWN), 100, 400, 200, 400);
        t.send(slider, android.view.MotionEvent.ACTION_MOVE, 50, 400, 400, 400);
        // The spread goes from 100 to 350 and then 700 px, a sevenfold pinch, well past the limit,
        // so the scale must stop at three times the fit.
        t.send(slider, android.view.MotionEvent.ACTION_MOVE, 0, 400, 700, 400);
        // Clamped at 3 times the fit, compared within 0.001.
        assertEquals(3 * fit, scale(slider), 1e-3);
        // Going back and finalising again must put the slider's zoom back to the fit.
        activity.onBackPressed();
        activity.findViewById(R.id.makeup_bottom_finalise).performClick();
        LocalServerAccess.idleUntil(() -> activity.finaliseLayout.isFinalised());
        assertEquals(fit, scale(slider), 1e-3);
    }

    /**
     * Reads the slider's current horizontal scale by letting it write its transform into a fresh
     * matrix; MSCALE_X is that scale while the matrix has no rotation or skew.
     */
    static float scale(com.selverel.lakme.makeuppro.widgets.BeforeAfterSliderView slider) {
        android.graphics.Matrix m = new android.graphics.Matrix();
        slider.applyMatrix(m);
        float[] v = new float[9];
        m.getValues(v);
        return v[android.graphics.Matrix.MSCALE_X];
    }

    @Test public void shareHandsTheAfterImageToTheChosenApp() throws Exception {
        finalise();
        // Index 2 of the finalise layout is the share button, the same one emailPopup taps in
        // beauty advisor mode.
        activity.finaliseLayout.findView(2).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The test reads the stream URI's path as a local file and decodes it.
        Bitmap shared = decode(new File(stream.getPath()));
        assertEquals(240, shared.getWidth());
        // The shared JPEG must be the 240-wide after image with the same near-zero red at the
        // corner, within 4.
        assertEquals(0, Color.red(shared.getPixel(10, 10)), 4);
    }

    /** The finalised look's share button (in beauty advisor mode, "email look to self"): its popup, filled in. */
    View emailPopup() throws Exception {
        finalise();
        Dimens.beautyAdvisorMode = true; // the share button reads it when tapped
        // The flag is static and outlives the test, so it is reset in finally even when the tap
        // throws.
        try {
            activity.finaliseLayout.findView(2).performClick();
        } finally {
            Dimens.beautyAdvisorMode = false;
        }
        // The popup is part of the activity's own views, found by id after the tap.
        View popup = activity.findViewById(R.id.profile_email_ba_popup);
        ((android.widget.EditText) popup.findViewById(R.id.popup_email_field1)).setText("me@mail.example");
        ((android.widget.EditText) popup.findViewById(R.id.popup_email_field2)).setText("5550100");
        // Returned with both fields filled in; the callers press send.
        return popup;
    }

    @Test public void emailLookToSelfPostsTheFinalisedLookToTheUserApi() throws Exception {
        // The first lipstick in the catalog is applied before finalising, so the shared look
        // carries its product id.
        ProductsData lipstick = activity.catalog.getProductsByCategory(ProductsData.CategoryType.LIPSTICK).get(0);
        activity.catalog.applyProduct(lipstick, this);
        View popup = emailPopup();
        assertTrue(((com.selverel.lakme.makeuppro.widgets.BasicPopup) popup).isShowing());
        // Each heading and description of the popup must show some non-blank text.
        for (int id : new int[] {R.id.popup_email_title, R.id.popup_email_field_heading1, R.id.popup_email_field_heading2, R.id.popup_email_bottom_desc}) {
            assertFalse(((android.widget.TextView) popup.findViewById(id)).getText().toString().trim().isEmpty());
        }
        popup.findViewById(R.id.popup_email_send_button).performClick();

        // The toast's text is the signal that the post has finished.
        com.selverel.server.LocalServerAccess.idleUntil(() -> "email sent".equals(ShadowToast.getTextOfLatestToast()));
        // The local server keeps posted looks in shared_looks.json; the last entry is the one this
        // test sent.
        com.google.gson.JsonArray shared = com.selverel.server.LocalServerAccess.stored("shared_looks.json");
        com.google.gson.JsonObject look = shared.get(shared.size() - 1).getAsJsonObject();
        assertEquals("me@mail.example", look.get("email").getAsString());
        assertEquals("5550100", look.get("phone_number").getAsString());
        assertEquals(String.valueOf(lipstick.productId), look.get("product_id").getAsString());
        // The entry names the image file the server stored; its width must be 240, the face
        // photo's width.
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(look.get("file").getAsString()));
        assertEquals(240, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test public void emailLookWhileTheUserApiIsUnreachableSaysItWasNotSent() throws Exception {
        View popup = emailPopup();
        // ShareLookApi keeps the user API's address from its first use, so the way there is cut instead: through a proxy that is down
        int closed;
        // Binding port 0 takes a free port, and closing it at once leaves a port where nothing
        // listens, so a connection through the proxy fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Proxy down = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed));
        ProxySelector direct = ProxySelector.getDefault();
        // select routes every URI only to the dead proxy.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) { return Arrays.asList(down); }
            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            popup.findViewById(R.id.popup_email_send_button).performClick();
            LocalServerAccess.idleUntil(() -> "error sending email".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The default selector is JVM-wide, so it is put back in finally and later tests
            // connect directly again.
            ProxySelector.setDefault(direct);
        }
    }

    @Test public void productsUsedFromTheMenuListsThemWithTheirButtonsAndBuyNowFillsTheShopsCart() throws Exception {
        MakeupProActivityTest wheel = new MakeupProActivityTest();
        wheel.activity = activity;
        // Opens lips and then lipstick on the wheel and takes the first product on the product
        // ring.
        ProductsData lipstick = wheel.openSlot(com.selverel.lakme.makeuppro.layout.WheelMenuLayout.WheelSection.LIPS, com.selverel.lakme.makeuppro.layout.WheelMenuLayout.WheelSection.LIPSTICK);
        wheel.tap(lipstick);
        activity.menuButton.performClick();
        // The drop menu's items are indexed by MenuItem ordinals.
        activity.dropMenu.getItem(MenuState.MenuItem.PRODUCT_USED.ordinal()).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.looksLayout.isShowing());
        assertEquals(LooksLayout.Mode.PRODUCTS_USED, activity.looksLayout.getMode());
        // The first cell's tag is the product that was used.
        assertEquals(lipstick, grid().getChildAt(0).getTag());
        // Positive heights mean both buttons are laid out and not gone.
        assertTrue(activity.looksLayout.findViewById(R.id.popup_looks_explore_more_button).getHeight() > 0);
        assertTrue(activity.looksLayout.findViewById(R.id.popup_looks_buy_now_button).getHeight() > 0);

        activity.looksLayout.findViewById(R.id.popup_looks_buy_now_button).performClick();
        final android.webkit.WebView page = (android.webkit.WebView) activity.webView.findViewById(R.id.webview);
        // The page loads after the click, so the test waits until a URL has been loaded.
        com.selverel.server.LocalServerAccess.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        String cart = shadowOf(page).getLastLoadedUrl();
        // The cart URL starts at the shop server named by the shop.server system property and
        // lists the product id followed by a tilde.
        assertTrue(cart, cart.startsWith(System.getProperty("shop.server") + "/cart/additems/") && cart.contains("products=" + lipstick.productId + "~"));
    }

    @Test public void aProductWithARecommendationOffersItAndTryAppliesIt() {
        MakeupProActivityTest wheel = new MakeupProActivityTest();
        wheel.activity = activity;
        wheel.openSlot(com.selverel.lakme.makeuppro.layout.WheelMenuLayout.WheelSection.LIPS, com.selverel.lakme.makeuppro.layout.WheelMenuLayout.WheelSection.LIPSTICK);
        ProductsData recommending = activity.catalog.getProductById(104); // recommends 108
        // The dialog is expected to apply the product whose id is recommending.sizeClass.
        ProductsData recommended = activity.catalog.getProductById(recommending.sizeClass);
        wheel.tap(recommending);
        assertTrue(activity.loginFlow.productRecommendationDialog.isShowing());
        View content = activity.loginFlow.productRecommendationDialog.getWindow().getDecorView();
        // The button is found by its text inside the dialog's window.
        find(content, android.widget.Button.class, "APPLY NOW").performClick();
        assertTrue(activity.catalog.getSelectedProducts().contains(recommended));
    }

    @Test public void aGalleryPhotosFacePointsAreSeededForAdjust() throws Exception {
        // A plain grey 900 by 600 image has no face in it.
        Bitmap blank = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.GRAY);
        choose(blank);
        LocalServerAccess.idleUntil(() -> activity.facePointsReady);
        // no face found: the face is taken to be the middle third of the photo as loaded
        Bitmap shown = ((BitmapDrawable) activity.photoView.getDrawable()).getBitmap();
        // Bounds come from the bitmap as shown, which can differ from 900 by 600 once loaded.
        int w = shown.getWidth(), h = shown.getHeight();
        // The first eight points must lie strictly inside the middle third on both axes; with a
        // 900-wide bitmap, for example, x must fall between 300 and 600.
        for (int i = 0; i < 8; i++) {
            assertTrue(activity.facePoints.getPoint(i).x > w / 3 && activity.facePoints.getPoint(i).x < 2 * w / 3);
            assertTrue(activity.facePoints.getPoint(i).y > h / 3 && activity.facePoints.getPoint(i).y < 2 * h / 3);
        }
        activity.findViewById(R.id.makeup_bottom_adjust).performClick();
        // Adjust opens on the seeded points.
        assertEquals(View.VISIBLE, activity.adjustView.getVisibility());
    }

    /** The lipstick mask's corners on the GL surface (x, y in -1..1), as its filter draws them. */
    float[] lipstickVertices() throws Exception {
        // Reaches the private lipstick filter of FaceFeatures, then the vertex array field
        // declared on GPUImageDrawMakeupThreeInput, both by reflection.
        java.lang.reflect.Field filter = com.selverel.mfaam.FaceFeatures.class.getDeclaredField("mLipstickFilter");
        filter.setAccessible(true);
        java.lang.reflect.Field vertices = com.selverel.mfaam.effects.GPUImageDrawMakeupThreeInput.class.getDeclaredField("mVertexBufferArray");
        vertices.setAccessible(true);
        // Cloned so later frames writing to the array cannot change values a test compares.
        return ((float[]) vertices.get(filter.get(activity.faceFeatures))).clone();
    }

    @Test public void aLipstickOnAGalleryPhotoIsMaskedOnTheSurface() throws Exception {
        pick(MakeupProActivityTest.facePhoto());
        MakeupProActivityTest wheel = new MakeupProActivityTest();
        wheel.activity = activity;
        // Cleared so the check below sees a result drawn after the lipstick tap.
        activity.faceResult = null;
        wheel.tap(wheel.openSlot(com.selverel.lakme.makeuppro.layout.WheelMenuLayout.WheelSection.LIPS, com.selverel.lakme.makeuppro.layout.WheelMenuLayout.WheelSection.LIPSTICK));
        // Checked right after the tap, so the redraw must have happened within the looper idle
        // that tap runs.
        assertNotNull("the still is drawn again with the lipstick", activity.faceResult);
        float[] lips = lipstickVertices();
        // Every coordinate strictly inside -1..1 means the whole mask lies on the surface.
        for (float v : lips) assertTrue(Arrays.toString(lips), v > -1 && v < 1);
    }

    @Test public void aSecondPhotoOfAnotherSizeGivesItsOwnSkinTone() throws Exception {
        pick(MakeupProActivityTest.facePhoto());
        // The same face at 480 by 640, twice the first photo's 240 by 320 on each side.
        pick(Bitmap.createScaledBitmap(MakeupProActivityTest.facePhoto(), 480, 640, true));
        // the skin tone kept from the second photo's frame is its face's colour
        float[] skin = activity.skinTone.samples.get(activity.skinTone.samples.size() - 1);
        // The expected values are the face oval's colour, rgb 210, 160, 130, within 3.
        assertEquals(210, skin[0], 3);
        assertEquals(160, skin[1], 3);
        assertEquals(130, skin[2], 3);
    }

    @Test public void aPhotoWithTwoFacesOffersTheChoiceAndTheChosenFaceIsMadeUp() throws Exception {
        // Room for two 240 by 320 face photos side by side, the second starting at x 240.
        Bitmap two = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(two);
        canvas.drawBitmap(MakeupProActivityTest.facePhoto(), 0, 0, null);
        canvas.drawBitmap(MakeupProActivityTest.facePhoto(), 240, 0, null);
        pick(two);
        // Two faces bring up the face choice view.
        assertEquals(View.VISIBLE, activity.faceDetectView.getVisibility());
        // a tap on the second face
        com.selverel.libs.widget.BitmapView photo = (com.selverel.libs.widget.BitmapView) activity.faceDetectView.findViewById(R.id.vm_bv_facedetect_photo);
        android.graphics.Matrix m = new android.graphics.Matrix();
        photo.applyMatrix(m);
        // The second face's oval spans x 280 to 440 (40 to 200 shifted by 240) and y 60 to 280, so
        // 360, 170 is its centre.
        float[] p = {360, 170};
        // Maps from bitmap to view coordinates, where the touches are sent.
        m.mapPoints(p);
        com.selverel.libs.widget.Touches t = new com.selverel.libs.widget.Touches();
        t.send(photo, android.view.MotionEvent.ACTION_DOWN, p[0], p[1]);
        t.send(photo, android.view.MotionEvent.ACTION_UP, p[0], p[1]);
        LocalServerAccess.idleUntil(() -> activity.facePointsReady);
        assertFalse(activity.faceDetectView.getVisibility() == View.VISIBLE);
        // Every face point lies right of x 240, so the chosen face is the second one.
        for (int i = 0; i < activity.facePoints.getPointCount(); i++) assertTrue(activity.facePoints.getPoint(i).x > 240);
        // the next frame's lipstick lies on the right of the photo's middle
        shadowOf(getMainLooper()).idle();
        float[] lips = lipstickVertices();
        // Even indices hold x, so the first four x values must be positive, right of the surface's
        // middle.
        for (int i = 0; i < 8; i += 2) assertTrue(Arrays.toString(lips), lips[i] > 0);
    }

    @Test public void adjustMovesALipCornerOfTheModelsFaceAndItsMakeup() throws Exception {
        // Model mode brings the model's photo with its stored face points.
        activity.findViewById(R.id.makeup_mode_model).performClick();
        activity.findViewById(R.id.select_model_select_button).performClick();
        LocalServerAccess.idleUntil(() -> activity.faceResult != null);
        float[] lips = lipstickVertices();
        // The lip corner's position is kept from before the drag, to compare with afterwards.
        com.selverel.math.FacePoint corner = activity.facePoints.getPoint(com.selverel.libs.facedetector_vis.FacePoints2.MOUTH_START + 4);
        activity.findViewById(R.id.makeup_bottom_adjust).performClick();
        View next = activity.adjustView.findViewById(R.id.adjust_btn_next);
        for (int i = 0; i < 4; i++) {   // the zoom to the left eye; next: the right eye, iris, outer lip
            if (i > 0) next.performClick();
            // A second of looper time lets each zoom animation finish before the next step.
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        assertEquals(View.VISIBLE, activity.adjustView.getVisibility());

        com.selverel.libs.widget.dotview.DotView dots = (com.selverel.libs.widget.dotview.DotView) activity.adjustView.findViewById(R.id.adjust_dv_dots);
        // Drags that point by 30 along x and 0 along y.
        com.selverel.makeup.base.widgets.adjustview.AdjustViewTest.drag(dots, corner, 30, 0);
        next.performClick();   // "is the mouth open?"
        // Answering no closes adjust.
        activity.adjustView.findViewById(R.id.popup_alert_button_text_no).performClick();
        assertFalse(activity.adjustView.getVisibility() == View.VISIBLE);
        // The corner must have moved more than 1 to the right.
        assertTrue(activity.facePoints.getPoint(com.selverel.libs.facedetector_vis.FacePoints2.MOUTH_START + 4).x > corner.x + 1);
        assertFalse(activity.facePoints.isValid()); // the mouth is closed
        // the next frame's lipstick mask reaches further right
        shadowOf(getMainLooper()).idle();
        // Index 4 is the third corner's x, which must grow by more than 0.01 in surface units.
        assertTrue(Arrays.toString(lips) + " " + Arrays.toString(lipstickVertices()), lipstickVertices()[4] > lips[4] + 0.01f);
    }
}
