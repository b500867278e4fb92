/*
 * Drives the app from its launcher activity through each activity it starts, as the system would,
 * and saves a PNG of every screen reached to target/screens. It starts both test servers and fakes
 * a device with a front camera and granted permissions. It then loops: build and show the activity
 * named by the pending intent, run the main looper so posted work finishes, draw the window to a
 * file, and take the next started intent. The run must begin at LoginActivity and end in
 * MakeupProActivity in real-time capture with the wheel and bottom bar shown. StudioArticleTest
 * reuses setUpDevice.
 */
package com.selverel.lakme.makeuppro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import com.ralnedex.lakmemup1.StudioServerAccess;
import com.selverel.server.LocalServerAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * The start: runs the app from the manifest's launcher activity, starts each activity that is
 * started as the system would, and writes a PNG of each screen reached to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /** A device with a front camera whose user allows the camera when asked. */
    static void setUpDevice(Application app) {
        // Camera 0 is the only camera registered here; it faces front with a sensor orientation of
        // 270 degrees.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // Granted on the application rather than on one activity, so every activity the run builds
        // finds both permissions already granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test public void startReachesTheMakeover() throws Exception {
        StudioServerAccess.start();
        LocalServerAccess.start();
        Application app = RuntimeEnvironment.getApplication();
        setUpDevice(app);
        File dir = new File("target/screens");
        dir.mkdirs();

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> reached = new ArrayList<>();
        // The cap of 10 ends the loop if activities keep starting one another. next turns null
        // once the last built activity started nothing.
        while (next != null && reached.size() < 10) {
            // The class comes from the intent's component name, so each intent must be explicit;
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().visible().get();
            // Runs whatever the new activity posted to the main looper, so the screenshot and the
            // next started intent reflect its finished start.
            shadowOf(getMainLooper()).idle();
            reached.add(activity);
            // The file name is the position in the run, padded to two digits, plus the class name;
            // for example, the first screen is 01-LoginActivity.png.
            File png = new File(dir, String.format("%02d-%s.png", reached.size(), type.getSimpleName()));
            shoot(activity, png);
            System.out.println(png.getPath());
            // Gives the intent of an activity started since the last check, or null when none was.
            next = shadowOf(app).getNextStartedActivity();
        }

        assertEquals(LoginActivity.class, reached.get(0).getClass());
        // The last activity reached must be the makeover; the cast throws ClassCastException if
        // the run stopped elsewhere.
        MakeupProActivity makeover = (MakeupProActivity) reached.get(reached.size() - 1);
        assertEquals(MakeupProActivity.CaptureMode.REAL_TIME, makeover.captureMode);
        assertTrue(makeover.wheel.isShown() && makeover.findViewById(R.id.makeup_bottom_bar).isShown());
    }

    static void shoot(Activity activity, File png) throws Exception {
        View v = activity.getWindow().getDecorView();
        // The decor view has a size only because visible() attached and laid it out; a zero width
        // or height would make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
