package com.selverel.libs.facebook;

import static com.ralnedex.lakmemup1.StudioServerAccess.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Facebook photo picker: the user's profile album from the graph, one photo picked and handed back as a local file. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {
    @After public void noAccount() {
        System.clearProperty("facebook.account");
    }

    /** Writes a local Facebook account whose profile album (found on the second page of albums) holds the given photos. */
    public static void account(File dir, File... photos) throws Exception {
        StringBuilder data = new StringBuilder();
        for (File p : photos) {
            data.append(data.length() == 0 ? "" : ",").append("{\"source\":\"file://").append(p).append("\",\"picture\":\"file://").append(p).append("\"}");
        }
        File account = new File(dir, "facebook.json");
        Files.write(account.toPath(), ("{\"me\":{\"id\":\"100\",\"name\":\"Asha Rao\",\"gender\":\"female\"},"
                + "\"me/friends\":{\"data\":[{\"id\":\"100\",\"name\":\"Asha Rao\"}]},"
                + "\"100/albums\":{\"data\":[{\"id\":\"201\",\"name\":\"Trips\",\"type\":\"normal\"}],\"paging\":{\"cursors\":{\"after\":\"p2\"}}},"
                + "\"100/albums?after=p2\":{\"data\":[{\"id\":\"202\",\"name\":\"Profile Pictures\",\"type\":\"profile\"}]},"
                + "\"202/photos\":{\"data\":[" + data + "]}}").getBytes("UTF-8"));
        System.setProperty("facebook.account", account.getPath());
        Session.openActiveSession(null, true, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void pickedProfilePhotoComesBackAsALocalFile() throws Exception {
        File dir = Files.createTempDirectory("fb").toFile();
        File first = new File(dir, "first.jpg"), second = new File(dir, "second.jpg");
        Files.write(first.toPath(), new byte[] {1, 2, 3});
        Files.write(second.toPath(), new byte[] {4, 5, 6, 7});
        account(dir, first, second);

        Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("100"));
        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class, start).setup();
        PhotoPickerActivity picker = controller.get();
        GridView grid = (GridView) picker.findViewById(R.id.gridView1);
        idleUntil(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(null, 1, 1);
        idleUntil(picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        File picked = new File(shadowOf(picker).getResultIntent().getData().getPath());
        assertArrayEquals(new byte[] {4, 5, 6, 7}, Files.readAllBytes(picked.toPath()));
    }
}
