/*
 * Tests PhotoSelectActivity's photo sources end to end: a Facebook friend's profile-album photo, a
 * gallery pick and a model pick. Each is checked by the intent that starts the Editor result
 * activity. The result and model activity classes are set statically, and photos are written into
 * a fresh temp directory, before each test. Pickers are built from the intents that select
 * requests, and their results are handed back with receiveResult, so the test stands in for the
 * system between activities. editorStarted polls for the Editor intent and skips the pickers' own
 * started activities.
 */
package com.selverel.libs.activities;

import static com.ralnedex.lakmemup1.StudioServerAccess.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.selverel.libs.facebook.FriendPickerActivity;
import com.selverel.libs.facebook.PhotoPickerActivity;
import com.selverel.server.LocalServer;
import com.selverel.server.LocalServerAccess;
import com.selverel.utils.GalleryApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The photo source screen: each source's photo reaches the result activity it is given. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSelectActivityTest {
    /**
     * An empty activity used only as the result target, so its start can be recognised by its
     * component.
     */
    public static class Editor extends Activity { }

    /**
     * A new temp directory per test holds the account file and any written photos.
     */
    File dir;
    PhotoSelectActivity select;

    @Before public void start() throws Exception {
        dir = Files.createTempDirectory("photos").toFile();
        // These are static, so they apply to every activity built afterwards; they are set before
        // select is built.
        PhotoSelectActivity.setResultActivityClass(Editor.class);
        PhotoSelectActivity.setModelActivityClass(ModelPickerActivity.class);
        select = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
    }

    /**
     * facebook.account is a system property; clearing it keeps one test's account from reaching
     * others.
     */
    @After public void noAccount() {
        System.clearProperty("facebook.account");
    }

    /**
     * Writes the given ints as bytes, each cut to its low 8 bits; for example album.jpg with 8, 9
     * is a two-byte file that the editor's file must match exactly.
     */
    File photo(String name, int... values) throws Exception {
        File f = new File(dir, name);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** The next editor started; the pickers' own requests before it are passed over. */
    Intent editorStarted() throws InterruptedException {
        // A one-element array lets the lambda keep the found intent between polls.
        Intent[] editor = new Intent[1];
        idleUntil(() -> {
            // Drains started activities until one targets Editor, dropping the pickers' requests
            // on the way; polling continues while none has appeared.
            for (Intent i; editor[0] == null && (i = shadowOf(select).getNextStartedActivity()) != null; ) {
                if (new ComponentName(select, Editor.class).equals(i.getComponent())) editor[0] = i;
            }
            return editor[0] != null;
        });
        return editor[0];
    }

    @Test public void friendsFacebookProfilePhotoGoesToTheEditor() throws Exception {
        LocalServerAccess.start(); // the photos' host
        // Both photo URLs are on the local server; the downloaded file is later compared with the
        // second one's bytes under LocalServer.DATA.
        String first = System.getProperty("modipage.server") + "/icons/hairstyles.png", second = System.getProperty("modipage.server") + "/icons/nails.png";
        File account = new File(dir, "facebook.json");
        // Canned responses keyed by request path. Friend 300's albums come in two pages joined by
        // the after cursor p2, and profile album 202 appears only on the second page, so reaching
        // its photos requires following the cursor.
        Files.write(account.toPath(), ("{\"me\":{\"id\":\"100\",\"name\":\"Asha Rao\",\"gender\":\"female\"},"
                + "\"me/friends\":{\"data\":[{\"id\":\"300\",\"name\":\"Meera\"}]},"
                + "\"300/albums\":{\"data\":[{\"id\":\"201\",\"name\":\"Trips\",\"type\":\"normal\"}],\"paging\":{\"cursors\":{\"after\":\"p2\"}}},"
                + "\"300/albums?after=p2\":{\"data\":[{\"id\":\"202\",\"name\":\"Profile Pictures\",\"type\":\"profile\"}]},"
                + "\"202/photos\":{\"data\":[{\"source\":\"" + first + "\",\"picture\":\"" + first + "\"},"
                + "{\"source\":\"" + second + "\",\"picture\":\"" + second + "\"}]}}").getBytes("UTF-8"));
        // Points the Facebook code at this JSON file; noAccount clears it again.
        System.setProperty("facebook.account", account.getPath());

        // signing in with the photo permission, then the friend picker
        select.findViewById(R.id.fbBut).performClick();
        // Idles so that the sign-in runs before the friend-picker request is read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult friendRequest = shadowOf(select).getNextStartedActivityForResult();
        FriendPickerActivity friends = Robolectric.buildActivity(FriendPickerActivity.class, friendRequest.intent).setup().get();
        // The list is the first child of the fragment's container; item 0 is friend 300.
        ListView list = (ListView) ((ViewGroup) friends.findViewById(com.selverel.libs.facebook.R.id.friend_picker_fragment)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        assertTrue(friends.isFinishing());
        shadowOf(select).receiveResult(friendRequest.intent, Activity.RESULT_OK, null);

        // the friend's profile album
        IntentForResult photoRequest = shadowOf(select).getNextStartedActivityForResult();
        // The photo picker is asked for friend 300's photos, with the friend id as the intent
        // data.
        assertEquals(Uri.parse("300"), photoRequest.intent.getData());
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, photoRequest.intent).setup().get();
        GridView grid = (GridView) picker.findViewById(com.selverel.libs.facebook.R.id.gridView1);
        // The adapter is set only once the album's photos have loaded; without this wait it would
        // still be null.
        idleUntil(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is the second photo, nails.png.
        grid.performItemClick(null, 1, 1);
        idleUntil(picker::isFinishing);
        // Hands the picker's own result code and intent back to select.
        shadowOf(select).receiveResult(photoRequest.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        File picked = new File(editorStarted().getData().getPath());
        // The editor's file must match the server's nails.png byte for byte, so the photo was
        // fully downloaded.
        assertArrayEquals(Files.readAllBytes(new File(LocalServer.DATA, "modipage/icons/nails.png").toPath()), Files.readAllBytes(picked.toPath()));
    }

    @Test public void albumAndModelPhotosGoToTheEditor() throws Exception {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(select.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);

        select.findViewById(R.id.albumBut).performClick();
        IntentForResult album = shadowOf(select).getNextStartedActivityForResult();
        // GalleryApp.picked builds the gallery's result intent for the two-byte file written here.
        shadowOf(select).receiveResult(album.intent, Activity.RESULT_OK, GalleryApp.picked(photo("album.jpg", 8, 9)));
        assertArrayEquals(new byte[] {8, 9}, Files.readAllBytes(new File(editorStarted().getData().getPath()).toPath()));

        select.findViewById(R.id.modelBut).performClick();
        IntentForResult model = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(new ComponentName(select, ModelPickerActivity.class), model.intent.getComponent());
        shadowOf(select).receiveResult(model.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("public_model://2")));
        assertEquals("public_model://2", editorStarted().getDataString());
    }
}
