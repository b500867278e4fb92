/*
 * Checks that an EyeView, linked to a BitmapView through an EyeController, follows the photo's
 * zoom. It also checks that a drag in view pixels becomes a move in image pixels.
 */
package com.selverel.makeup.base.widgets.adjustview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.selverel.libs.control.EyeController;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.Touches;
import com.selverel.math.FacePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EyeViewTest {
    @Test public void irisFollowsThePhotosZoomAndIsDraggedInImagePixels() {
        BitmapView photo = new BitmapView(RuntimeEnvironment.getApplication());
        Touches.layout(photo, 400, 400);
        photo.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        EyeView eye = new EyeView(RuntimeEnvironment.getApplication());
        Touches.layout(eye, 400, 400);
        // joined as AdjustView joins them
        EyeController controller = new EyeController();
        controller.setBitmapView(photo);
        eye.attachTo(controller);
        eye.setImageSize(200, 100);
        eye.setIrisRadius(10);
        // Two iris centres in image pixels; only the first is under the finger.
        eye.setIrisItems(new FacePoint(100, 40), new FacePoint(160, 40));

        // zoomed to 4 about the middle, image (100, 40) is shown at (200, 160)
        photo.setZoom(4);
        Touches t = new Touches();
        // The touch lands 2 px from the first iris centre, which picks that iris. The 20, 20 move
        // at scale 4 is 5, 5 image pixels, giving (105, 45).
        t.send(eye, MotionEvent.ACTION_DOWN, 202, 162);
        t.send(eye, MotionEvent.ACTION_MOVE, 222, 182);
        t.send(eye, MotionEvent.ACTION_UP, 222, 182);

        FacePoint[] irises = eye.getIrisItems();
        assertEquals(105, irises[0].x, 1e-3);
        assertEquals(45, irises[0].y, 1e-3);
        // The second iris keeps its x of 160.
        assertEquals(160, irises[1].x, 1e-3);
    }
}
