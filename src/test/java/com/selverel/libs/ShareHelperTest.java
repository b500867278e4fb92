/*
 * Tests ShareHelper's intents under Robolectric, reading started intents back from the activity's
 * shadow. It covers a chooser wrapping a send intent whose MIME type comes from the file's
 * extension, setMimeType used on its own, and an SMS intent. Each started intent must carry the
 * file's Uri in EXTRA_STREAM.
 */
package com.selverel.libs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    @Test public void sharedImageGetsTheTypeOfItsExtension() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The upper-case JPEG extension must still map to image/jpeg, and the dot inside the
        // looks.v2 directory name must not be taken as the extension.
        File file = new File("/data/looks.v2/look.JPEG");

        ShareHelper.shareFileWithIntent(activity, file, null);

        // shareFileWithIntent starts a chooser; the actual share intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent png = new Intent(Intent.ACTION_SEND);
        ShareHelper.setMimeType(png, new File("/data/looks.v2/look.png"));
        assertEquals("image/png", png.getType());
    }

    @Test public void smsShareIsStartedWithThePicture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File("/data/looks.v2/look.jpg");

        ShareHelper.shareViaSms(activity, file);

        Intent sms = shadowOf(activity).getNextStartedActivity();
        // This MIME type opens the SMS/MMS composer rather than a general share target.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(Uri.fromFile(file), sms.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
