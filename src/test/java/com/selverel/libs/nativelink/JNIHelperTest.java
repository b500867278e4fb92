/*
 * Writes a 2000 by 1500 red PNG to the cache folder and loads it back through the helper. The
 * result is expected to be sampled down by 4 on each side while keeping its colour.
 */
package com.selverel.libs.nativelink;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JNIHelperTest {

    @Test public void largeImageIsDecodedAtAQuarterOfItsSides() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap big = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        File file = new File(activity.getCacheDir(), "big.png");
        // The stream is closed before loading, so the whole PNG is on disk when it is decoded.
        try (FileOutputStream out = new FileOutputStream(file)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // 12 MB of pixels take more than a quarter of the memory class, so the image is sampled by 4
        Bitmap loaded = JNIHelper.init(activity).loadBitmapSmart(file.getPath());

        // 2000 / 4 = 500 and 1500 / 4 = 375.
        assertEquals(500, loaded.getWidth());
        assertEquals(375, loaded.getHeight());
        // A pixel near the centre keeps the red of the source.
        assertEquals(Color.RED, loaded.getPixel(250, 180));
    }
}
