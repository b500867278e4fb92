package com.ralnedex.lakmemup1;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ralnedex.server.ArticleServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the article server stand-in, started once and set as the studio.server setting; the device's network. */
public final class StudioServerAccess {
    private static File store;

    /** Starts the server unless running, and makes AsyncTasks run at once (their results still go through the main looper). */
    public static void start() throws Exception {
        if (System.getProperty("studio.server") == null) {
            File dir = Files.createTempDirectory("studio-server").toFile();
            System.setProperty("studio.server", new ArticleServer(ArticleServer.DATA, dir).start(0));
            System.setProperty("studio.server.store", dir.getPath());
        }
        store = new File(System.getProperty("studio.server.store"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The push token the server has stored for the device, or null. */
    public static String storedToken(String deviceId) {
        try {
            com.google.gson.JsonObject device = new ArticleServer(ArticleServer.DATA, store).deviceTokens().getAsJsonObject(deviceId);
            return device == null ? null : device.get("device_token").getAsString();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
