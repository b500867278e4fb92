/*
 * Sends a small solid-colour image through ShareLookApi.shareLookByEmail to the local test server
 * and checks the "email sent" toast. It then checks what the server kept last: the trimmed email,
 * the phone number, the product id, and a stored PNG whose centre pixel has the original colour.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.selverel.server.LocalServerAccess;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLookApiTest {
    /**
     * The local server is started before each test so that the share request has somewhere to go.
     */
    @Before public void startServer() throws Exception {
        LocalServerAccess.start();
    }

    @Test public void sharedLookReachesTheServerWithItsImage() throws Exception {
        Bitmap look = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        look.eraseColor(Color.rgb(200, 40, 90));

        // The email has spaces on both sides; the stored value shows that they were trimmed.
        ShareLookApi.shareLookByEmail("101", look, " friend@mail.example ", "5550100");
        // Runs the posted completion work on the main looper so the toast exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("email sent", ShadowToast.getTextOfLatestToast());
        com.google.gson.JsonArray all = LocalServerAccess.stored("shared_looks.json"); // this look is the last one kept
        JsonObject shared = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("friend@mail.example", shared.get("email").getAsString());
        assertEquals("5550100", shared.get("phone_number").getAsString());
        assertEquals("101", shared.get("product_id").getAsString());
        byte[] png = Files.readAllBytes(Paths.get(shared.get("file").getAsString()));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Point (20, 15) is the centre of the 40 by 30 image; because the image is one colour,
        // this checks that the PNG was written and decoded intact.
        assertEquals(Color.rgb(200, 40, 90), image.getPixel(20, 15));
    }
}
