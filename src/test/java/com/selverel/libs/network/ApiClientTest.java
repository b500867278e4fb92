/*
 * Sends a drawn face picture to the detection service on the local test server. It checks that the
 * face box, the eye centres and a mouth point come back within a few pixels of where they were
 * drawn. It also checks that the client's base address is the faces.server property followed by
 * /api.
 */
package com.selverel.libs.network;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selverel.libs.facedetector.impl.MFServerFaceDetect;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.math.FacePoint;
import com.selverel.server.LocalServerAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiClientTest {
    @Before public void startServer() throws Exception {
        LocalServerAccess.start();
    }

    static void oval(Canvas canvas, int colour, float left, float top, float right, float bottom) {
        // Anti-aliasing softens the oval edges, so the shapes are less hard-edged for detection.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        canvas.drawOval(new RectF(left, top, right, bottom), paint);
    }

    /** Server detection finds the drawn face, its eyes and mouth; the picture is downscaled to 500 wide on the way and the points scaled back. */
    @Test public void serverDetectionFindsTheFaceInThePicture() {
        Bitmap photo = Bitmap.createBitmap(600, 700, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(40, 60, 110));
        // The skin oval is the expected face box: 150, 150, 450, 600, checked within 15 px per
        // side.
        oval(canvas, Color.rgb(220, 170, 140), 150, 150, 450, 600);
        // Eye centres: ((227 + 263) / 2, (321 + 339) / 2) = (245, 330) and, for the next oval,
        // (355, 330), checked within 8 px.
        oval(canvas, Color.rgb(30, 20, 20), 227, 321, 263, 339);
        oval(canvas, Color.rgb(30, 20, 20), 337, 321, 373, 339);
        // The mouth oval's centre line is y = (465 + 495) / 2 = 480, which point 14 must match
        // within 10 px.
        oval(canvas, Color.rgb(200, 40, 60), 250, 465, 350, 495);

        FacePoints2 face = new MFServerFaceDetect(photo).detect(photo);

        // the host comes from the assign service
        assertEquals(System.getProperty("faces.server") + "/api", ApiClient.getInstance().getBaseUrl());
        Rect box = face.getBounds();
        assertEquals(150, box.left, 15);
        assertEquals(150, box.top, 15);
        assertEquals(450, box.right, 15);
        assertEquals(600, box.bottom, 15);
        FacePoint left = face.getEyeCenter(true), right = face.getEyeCenter(false);
        assertEquals(245, left.x, 8);
        assertEquals(330, left.y, 8);
        assertEquals(355, right.x, 8);
        assertEquals(330, right.y, 8);
        assertEquals(480, face.getPoint(14).y, 10);
    }
}
