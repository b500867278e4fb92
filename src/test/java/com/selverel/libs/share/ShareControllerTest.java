/*
 * Checks mail sharing and saving. mailApp registers a mail app for the mailto send intent with the
 * shadow package manager, and it is public and static so other tests can reuse it. sendEmail
 * builds a multi-attachment intent with the recipient, the subject and each bitmap from the
 * handler. saveImage writes one JPEG named after the title into the public Pictures folder;
 * calling it again shows the already-saved toast and leaves a single matching file.
 */
package com.selverel.libs.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareControllerTest {
    /** Registers a mail app, so that e-mail can be sent. */
    public static void mailApp(Activity activity) {
        // A ResolveInfo needs an ActivityInfo with package and class name for the package manager
        // to resolve the intent to it.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
    }

    @Test public void emailGoesToItsRecipientWithEveryImageAndSavingKeepsOneCopy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mailApp(activity);
        ShareController sharer = new ShareController("my look", activity, new ShareController.ShareHandler() {
            public List<Bitmap> loadImages(ShareController sc) {
                // List.of gives an immutable list; wrapping it in an ArrayList hands the
                // controller a modifiable one.
                return new ArrayList<>(List.of(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));
            }
            public boolean shareFiles(ShareController sc, List<File> files) { return true; }
        });

        sharer.sendEmail("friend@mail.example", "Before and after");

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {"friend@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Before and after", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // One stream per bitmap returned by loadImages, so two.
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        sharer.saveImage();
        // The file is named after the title passed to the constructor, plus .jpg.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "my look.jpg");
        assertEquals(true, saved.isFile());
        sharer.saveImage();
        assertEquals(activity.getString(com.selverel.libs.facebook.R.string.toast_already_saved), ShadowToast.getTextOfLatestToast());
        // The filter counts every file whose name begins with the title, so a second copy under a
        // changed name would also be counted here.
        assertEquals(1, saved.getParentFile().list((dir, name) -> name.startsWith("my look")).length);
    }
}
