/*
 * Checks copying a named folder from external storage into a subfolder of the save directory. A
 * "tracker" folder holding one small file is written to shadow external storage. The copy returns
 * null while the destination folder is missing, and once that folder exists it returns its
 * absolute path and the file's bytes have arrived there.
 */
package com.selverel.libs.livefacetracking.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.selverel.utils.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalFilesCopierTest {

    @Test public void trackerDataIsCopiedFromExternalStorageIntoTheSaveDirectory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Marks the shadow external storage as mounted before any file is written to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File source = new File(Environment.getExternalStorageDirectory(), "tracker");
        source.mkdirs();
        Files.write(new File(source, "model.dat").toPath(), "points".getBytes(StandardCharsets.UTF_8));

        // without its destination folder nothing is copied
        assertNull(ExternalFilesCopier.copyFromExtDirToSaveDir(context, "tracker", "data"));

        // Builds the same destination the copier is given: the "data" folder under the save
        // directory.
        File target = new File(FileUtils.getSaveDir(), "data");
        target.mkdirs();
        String path = ExternalFilesCopier.copyFromExtDirToSaveDir(context, "tracker", "data");

        // The returned value is the destination's absolute path, not the source's.
        assertEquals(target.getAbsolutePath(), path);
        assertEquals("points", new String(Files.readAllBytes(new File(target, "model.dat").toPath()), StandardCharsets.UTF_8));
    }
}
