package com.selverel.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the local server stand-in, started once a run, its settings set as system properties before the callers load. */
public final class LocalServerAccess {
    public static void start() throws IOException {
        if (System.getProperty("local.server.store") == null) {
            File store = Files.createTempDirectory("local-server").toFile();
            for (Map.Entry<String, String> setting : new LocalServer(LocalServer.DATA, store, 0).settings().entrySet()) {
                System.setProperty(setting.getKey(), setting.getValue());
            }
            System.setProperty("local.server.store", store.getPath());
        }
    }

    /** What the server has kept in the JSON file of its store. */
    public static JsonArray stored(String name) throws IOException {
        return LocalServer.readArray(new File(System.getProperty("local.server.store"), name));
    }

    public static JsonObject storedObject(String name) throws IOException {
        return LocalServer.GSON.fromJson(new String(Files.readAllBytes(new File(System.getProperty("local.server.store"), name).toPath()), "UTF-8"), JsonObject.class);
    }

    /** Runs the main looper, the clock going on, until the condition holds (the callers answer from their own threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
