/*
 * Keeps an input bitmap as the source, a same-sized scratch copy, output and preview bitmaps that
 * callers set, and the scale the source was loaded at. loadSource must succeed before
 * renderScratch, which throws otherwise. renderScratch redraws the source onto the scratch bitmap
 * and returns it. The private helpers write the source to a PNG under the app's files directory
 * and read it back into source.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;

import com.selverel.makeup.base.util.MemoryManager;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class ImageBuffers {

    private final static String TAG = ImageBuffers.class.getSimpleName();
    private final static String TEMP_DIR_NAME = "temp_image";
    private final static String IMAGE_FILE_NAME = "image.png";

    float scale = 1.f;
    Bitmap source = null;
    Bitmap scratch = null;
    Bitmap output = null;
    Bitmap preview = null;

    Canvas scratchCanvas = null;

    public boolean hasSource() {
        return source != null;
    }

    public boolean loadSource(Bitmap image, float scale) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        // image must not be null, because getWidth throws before any field changes; the bitmap is
        // kept by reference.
        this.source = image;

        try {

            // The scratch bitmap and its canvas are reused when the size matches, so loading
            // images of one size allocates only once.
            if (scratch == null || scratch.getWidth() != w
                    || scratch.getHeight() != h) {
                scratch = BitmapLoader.createBitmap(w, h,
                        Config.ARGB_8888);
                scratchCanvas = new Canvas(scratch);
            }

            scratchCanvas.drawBitmap(source, 0.f, 0.f, null);

            // Scale is stored only after the copy succeeds; after an OutOfMemoryError the old
            // value stays.
            this.scale = scale;

            return true;

        } catch (OutOfMemoryError e) {
            // All three image fields are cleared, so hasSource reports false and renderScratch
            // throws until a later load succeeds.
            source = null;
            scratch = null;
            scratchCanvas = null;

            MemoryManager.reduceMultiplier();
            MemoryManager.onOutOfMemory(true);
            return false;
        }

    }


    public void setOutput(Bitmap output) {
        this.output = output;
    }

    public Bitmap getOutput() {
        return output;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public Bitmap getSource() {
        return source;
    }

    public Bitmap getScratch() {
        return scratch;
    }


    public boolean isModified() {
        return false;
    }


    /**
     * Redraws source over scratch at (0, 0) on every call and returns the same scratch bitmap, not
     * a copy.
     */
    public Bitmap renderScratch() {
        if (source == null || scratch == null || scratchCanvas == null) {
            throw new NullPointerException("Images are not set correctly.  All null.");
        }

        scratchCanvas.drawBitmap(source, 0.f, 0.f, null);
        return scratch;
    }


    public float getScale() {
        return scale;
    }

    /**
     * A scale of 0.5 gives 2; float division by a zero scale gives infinity rather than throwing.
     */
    public float getInverseScale() {
        return 1.f / scale;
    }



    private File getTempDir() {
        File dir = new File(AppContext.getContext().getFilesDir(), TEMP_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }


    private boolean saveToPng() {
        boolean success = false;
        File tempDir = getTempDir();
        File pngFile = new File(tempDir, IMAGE_FILE_NAME);
        // Any existing file is deleted first so the new PNG replaces it.
        if (pngFile.isFile()) {
            pngFile.delete();
        }

        FileOutputStream pngOut = null;
        try {
            pngOut = new FileOutputStream(pngFile);
            source.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
            // Closing here lets a close error count as failure; closeQuietly in finally also
            // covers a stream left open when compression throws.
            pngOut.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(pngOut);
        }

        return success;
    }


    private void reloadOriginal() {
        final File tempDir = getTempDir();
        final File pngFile = new File(tempDir, IMAGE_FILE_NAME);
        // With no saved file nothing changes; when the file exists, any load or memory failure
        // becomes a RuntimeException and source keeps its old value.
        if (pngFile.isFile()) {
            boolean success = false;
            try {
                source = BitmapLoader.loadBitmap(pngFile, Config.ARGB_8888, true, -1);
                success = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (!success) throw new RuntimeException("Loading original image FAILED!");
            else MemoryManager.logBitmapSize(source, "Reloaded original");

        }
    }

}
