/*
 * Saves a 40 by 60 rendered bitmap twice into a "Looks" folder under the public Pictures folder
 * and expects a single "look.jpg" there. It then shares by e-mail and decodes the first attachment
 * to check it is the rendered image. The mail app registered by ShareControllerTest lets the send
 * intent start.
 */
package com.selverel.libs.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.selverel.libs.share.ShareControllerTest;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSharerTest {
    static Bitmap decode(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // BitmapFactory returns null for data it cannot decode, so a bad file fails in the
            // caller's size check.
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test public void lookIsSavedToTheGalleryFolderOnceAndMailedAsAnAttachment() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareControllerTest.mailApp(activity);
        ImageSharer sharer = new ImageSharer("look", activity, new ImageSharer.ImageProvider() {
            public Bitmap renderBitmap(ImageSharer isv) { return Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888); }
            public ArrayList<Bitmap> renderBitmaps(ImageSharer isv) { return null; }
        });
        sharer.setFolderName("Looks");

        sharer.save();
        // The second save must not add a file: the folder still lists exactly one.
        sharer.save();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Looks");
        assertEquals(1, folder.list().length);
        // A width of 40 shows the saved JPEG is the rendered bitmap.
        assertEquals(40, decode(new File(folder, "look.jpg")).getWidth());

        sharer.shareEmail("My look", "<b>made up</b>");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("My look", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment URI's path is read as a local file path to decode it.
        Uri attachment = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // A height of 60 matches the rendered bitmap.
        assertEquals(60, decode(new File(attachment.getPath())).getHeight());
    }
}
