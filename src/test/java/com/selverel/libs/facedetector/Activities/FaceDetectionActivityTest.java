/*
 * Tests that FaceDetectionActivity outlines the face and lips on its demo image, cate.png. The
 * shown bitmap is compared with the asset pixel by pixel, counting changed pixels that are close
 * to red or close to blue. The test polls until some red appears, then requires enough red for a
 * box and at least one blue pixel.
 */
package com.selverel.libs.facedetector.Activities;

import static com.ralnedex.lakmemup1.StudioServerAccess.idleUntil;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.facedetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectionActivityTest {
    /** Pixels changed from the asset's to mostly the colour's one channel (the outlines are drawn anti-aliased). */
    static int count(Bitmap b, Bitmap asset, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // Pixels unchanged from the asset are skipped even if they are already red or
                // blue, so only drawn outlines count.
                if (p == asset.getPixel(x, y)) continue;
                int[] c = {Color.red(p), Color.green(p), Color.blue(p)}, want = {Color.red(color), Color.green(color), Color.blue(color)};
                boolean near = true;
                // A channel is near when it is above 160 where the colour has 255 and below 90
                // elsewhere; for RED, (200, 40, 30) counts but (200, 120, 30) does not.
                for (int i = 0; i < 3; i++) near &= want[i] == 255 ? c[i] > 160 : c[i] < 90;
                if (near) n++;
            }
        return n;
    }

    @Test public void faceBoxAndLipsAreOutlinedOnTheDemoImage() throws Exception {
        FaceDetectionActivity activity = Robolectric.buildActivity(FaceDetectionActivity.class).setup().get();
        ImageView image = (ImageView) activity.findViewById(R.id.face_detection_imageview);
        Bitmap asset = BitmapLoader.loadAsset("cate.png", Bitmap.Config.ARGB_8888, false, 0);

        // Polls until the shown bitmap has at least one red outline pixel.
        idleUntil(() -> count(((BitmapDrawable) image.getDrawable()).getBitmap(), asset, Color.RED) > 0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // the box is drawn one pixel wide around the face, the lips as a blue oval inside it
        int red = count(shown, asset, Color.RED);
        // The red count must exceed half the shorter side; on a 400×300 bitmap that means more
        // than 2·300/4 = 150 pixels.
        assertEquals(true, red > 2 * Math.min(shown.getWidth(), shown.getHeight()) / 4);
        assertEquals(true, count(shown, asset, Color.BLUE) > 0);
    }
}
