/*
 * Tests that AssetImageAdapter's cell for an asset path shows that asset. The cell's drawable must
 * have the size of the bitmap that BitmapLoader decodes from the same path, and its centre pixel,
 * drawn into a fresh bitmap, must match. NATIVE graphics mode makes Robolectric decode and draw
 * real pixels.
 */
package com.selverel.libs.assets;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selverel.libs.bitmap.BitmapLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetImageAdapterTest {
    @Test public void cellShowsTheAssetImage() throws Exception {
        AssetImageAdapter adapter = new AssetImageAdapter(RuntimeEnvironment.getApplication(),
                new String[] { "gui/close.png" });
        // Position 0 with no view to recycle; the cell comes back as an ImageView.
        ImageView cell = (ImageView) adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        Drawable image = cell.getDrawable();
        Bitmap asset = BitmapLoader.loadAsset("gui/close.png", Bitmap.Config.ARGB_8888, false, 0);
        assertEquals(asset.getWidth(), image.getIntrinsicWidth());
        assertEquals(asset.getHeight(), image.getIntrinsicHeight());

        Bitmap shown = Bitmap.createBitmap(asset.getWidth(), asset.getHeight(), Bitmap.Config.ARGB_8888);
        image.setBounds(0, 0, asset.getWidth(), asset.getHeight());
        image.draw(new Canvas(shown));
        int x = asset.getWidth() / 2, y = asset.getHeight() / 2;
        // Compared as hex strings so a failure shows readable ARGB values; the centre pixel keeps
        // away from the edges.
        assertEquals(Integer.toHexString(asset.getPixel(x, y)), Integer.toHexString(shown.getPixel(x, y)));
    }
}
