package com.selverel.libs.network;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimedDownloaderTest {
    @Test public void fileIsCopiedIntoTheCacheUnderItsId() throws Exception {
        File source = File.createTempFile("photo", ".jpg");
        Files.write(source.toPath(), new byte[] {9, 8, 7});

        String path = TimedDownloader.downloadFromString("photo-1", "file://" + source.getPath(), 1);

        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(new File(path).toPath()));
        // Looking the id up again finds the cached copy without the URL.
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(new File(TimedDownloader.resolveLocalPath("photo-1")).toPath()));
    }
}
