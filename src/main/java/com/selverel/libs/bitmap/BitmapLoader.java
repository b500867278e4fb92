package com.selverel.libs.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.LruCache;

import com.selverel.utils.AppContext;
import com.selverel.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes, creates, crops, scales, converts and saves bitmaps. Images are named by URL:
 * "asset://path" (an asset), "file://path" or a plain file path.
 * <p>
 * The sample argument of the loaders: -1 (and 0) decodes at full size, -n decodes at 1/n of the
 * width and height (Android rounds n down to a power of two), and a positive value caps the pixel
 * count: the image is halved until width times height is at most that value. With cache set, the
 * bitmap is kept in a memory cache and later loads of the same URL, config and sample return it.
 */
public class BitmapLoader {
    private static final String TAG = "BitmapLoader";
    private static final String ASSET_PREFIX = "asset://";

    /** Decoded bitmaps by URL, config and sample, sized in KB to an eighth of the heap. */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };

    // decoding -----------------------------------------------------------------------------------

    private static InputStream open(String url) throws IOException {
        if (url.startsWith(ASSET_PREFIX)) {
            return AppContext.getAssets().open(url.substring(ASSET_PREFIX.length()));
        }
        return new java.io.FileInputStream(FileUtils.fileUrlToPath(url));
    }

    /** Only the size (outWidth, outHeight) and type of the image; outWidth is -1 when it cannot be read. */
    public static BitmapFactory.Options decodeBounds(String url) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.outWidth = -1;
        opts.outHeight = -1;
        try {
            InputStream in = open(url);
            try {
                BitmapFactory.decodeStream(in, null, opts);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + url, e);
        }
        return opts;
    }

    public static BitmapFactory.Options readImageOptions(String url) {
        return decodeBounds(url);
    }

    /** The power-of-two down-sampling factor for a sample argument and an image size. */
    static int inSampleSize(int sample, int width, int height) {
        if (sample < 0) {
            return -sample;
        }
        int n = 1;
        if (sample > 0) {
            while ((long) (width / n) * (height / n) > sample && width / n > 1) {
                n *= 2;
            }
        }
        return n;
    }

    /** Decodes an image; throws IOException when it cannot be read or is not an image. */
    public static Bitmap decode(String url, Bitmap.Config config, boolean useCache, int sample) throws IOException {
        String key = url + "|" + config + "|" + sample;
        if (useCache) {
            Bitmap cached = cache.get(key);
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = config != null ? config : Bitmap.Config.ARGB_8888;
        if (sample > 0) {
            BitmapFactory.Options bounds = decodeBounds(url);
            opts.inSampleSize = inSampleSize(sample, bounds.outWidth, bounds.outHeight);
        } else {
            opts.inSampleSize = inSampleSize(sample, 0, 0);
        }
        Bitmap bitmap;
        InputStream in = open(url);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + url);
        }
        if (useCache) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    public static Bitmap decodeBitmap(String url, Bitmap.Config config, boolean useCache, int sample) throws IOException {
        return decode(url, config, useCache, sample);
    }

    public static Bitmap load(String url, Bitmap.Config config, boolean useCache, int sample) throws IOException {
        return decode(url, config, useCache, sample);
    }

    /** An asset, named with or without "asset://". */
    public static Bitmap loadAsset(String path, Bitmap.Config config, boolean useCache, int sample) throws IOException {
        return decode(path.startsWith(ASSET_PREFIX) ? path : ASSET_PREFIX + path, config, useCache, sample);
    }

    public static Bitmap loadBitmap(File file, Bitmap.Config config, boolean useCache, int sample) throws IOException {
        return decode(file.getPath(), config, useCache, sample);
    }

    /** A null config decodes ARGB_8888; maxPixels caps width times height. */
    public static Bitmap loadScaledBitmap(String url, Bitmap.Config config, boolean useCache, int maxPixels) throws IOException {
        return decode(url, config, useCache, maxPixels);
    }

    public static Bitmap loadBitmap(String url, Bitmap.Config config, boolean useCache, int sample) throws IOException {
        return decode(url, config, useCache, sample);
    }

    private static Bitmap loadOrNull(String url, Bitmap.Config config, boolean useCache, boolean mutable) {
        try {
            if (mutable) {
                Bitmap bitmap = decode(url, config, false, -1);
                return bitmap.isMutable() ? bitmap : bitmap.copy(bitmap.getConfig(), true);
            }
            return decode(url, config, useCache, -1);
        } catch (IOException e) {
            Log.e(TAG, "Could not load " + url, e);
            return null;
        }
    }

    /** Full size; a mutable bitmap (one that can be drawn on) when asked; null when it cannot be read. */
    public static Bitmap loadBitmap(String url, Bitmap.Config config, boolean mutable) {
        return loadOrNull(url, config, false, mutable);
    }

    /** Full size, ARGB_8888, not cached; null when it cannot be read. */
    public static Bitmap loadBitmap(String url) {
        return loadOrNull(url, Bitmap.Config.ARGB_8888, false, false);
    }

    public static Bitmap load(String url) {
        return loadBitmap(url);
    }

    /** Full size, ARGB_8888, through the cache; null when it cannot be read. */
    public static Bitmap getBitmap(String url) {
        return loadOrNull(url, Bitmap.Config.ARGB_8888, true, false);
    }

    // sizes --------------------------------------------------------------------------------------

    private static int bytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        return 4;
    }

    /**
     * The pixel count of a bitmap of that config that takes the given fraction of the heap; the
     * loaders take it as their size cap.
     */
    public static int getBitmapSize(double heapFraction, Bitmap.Config config) {
        return (int) Math.min(Integer.MAX_VALUE, heapFraction * Runtime.getRuntime().maxMemory() / bytesPerPixel(config));
    }

    /**
     * Limits a bitmap side to what the memory class (MB) allows: a square ARGB_8888 bitmap of that
     * side takes at most a sixteenth of it, e.g. 1024 at 64 MB.
     */
    public static int limitSize(int size, int memoryClassMb) {
        int max = (int) Math.sqrt(memoryClassMb * 1024.0 * 1024.0 / 16 / 4);
        return Math.min(size, max);
    }

    /** The pixel cap for an image shown at the given size: a square of that side. */
    public static int getLoadSize(int size) {
        return size * size;
    }

    public static int getMaxDecodeSize(int size) {
        return getLoadSize(size);
    }

    // creating and converting --------------------------------------------------------------------

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    public static Bitmap create(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    /** An empty bitmap of the same size and config. */
    public static Bitmap createCompatible(Bitmap bitmap) {
        return createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }

    public static Bitmap copyBitmap(Bitmap bitmap, Bitmap.Config config) {
        return bitmap.copy(config, true);
    }

    public static Bitmap convertBitmap(Bitmap bitmap, Bitmap.Config config) {
        return copyBitmap(bitmap, config);
    }

    /** An RGB_565 copy of even width (the right column dropped if needed), as face detection needs. */
    public static Bitmap convertForDetection(Bitmap bitmap) {
        Bitmap result = createBitmap(bitmap.getWidth() & ~1, bitmap.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(result).drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /** The bitmap scaled (filtered) to width by height, in the given config. */
    public static Bitmap scale(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        Bitmap result = createBitmap(width, height, config);
        new Canvas(result).drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /** The part of the bitmap inside rect, as a new bitmap of that size in the given config. */
    public static Bitmap crop(Rect rect, Bitmap bitmap, Bitmap.Config config) {
        Bitmap result = createBitmap(rect.width(), rect.height(), config);
        new Canvas(result).drawBitmap(bitmap, rect, new Rect(0, 0, rect.width(), rect.height()), null);
        return result;
    }

    public static Bitmap cropBitmap(Rect rect, Bitmap bitmap, Bitmap.Config config) {
        return crop(rect, bitmap, config);
    }

    public static Bitmap cropBitmap(Rect rect, Bitmap bitmap) {
        return crop(rect, bitmap, bitmap.getConfig());
    }

    // saving -------------------------------------------------------------------------------------

    /** Writes the bitmap as JPEG (for a .jpg or .jpeg name) or else PNG; false when it failed. */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        String ext = FileUtils.getExtension(file.getName()).toLowerCase(java.util.Locale.US);
        Bitmap.CompressFormat format = ext.equals("jpg") || ext.equals("jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(format, 95, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + file, e);
            return false;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        return saveBitmap(bitmap, new File(FileUtils.fileUrlToPath(path)));
    }

    /** Saves the bitmap as a JPEG into the pictures folder and the device gallery, then tells the listener. */
    public static void saveBitmap(android.app.Activity activity, Bitmap bitmap, String title, com.selverel.libs.files.FileCallbacks.FileListener listener) {
        saveToGallery(activity, bitmap, title, listener, null);
    }

    /** Saves the bitmap as title.jpg (or title_n.jpg) in Pictures/folder and adds it to the media store; the listener gets the file, or nothing when the write failed. */
    public static void saveToGallery(android.app.Activity activity, Bitmap bitmap, String title, com.selverel.libs.files.FileCallbacks.FileListener listener, String folder) {
        File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), folder == null ? "" : folder);
        dir.mkdirs();
        File file = new File(dir, FileUtils.uniqueName(dir, title) + ".jpg");
        if (!saveBitmap(bitmap, file)) {
            return;
        }
        android.media.MediaScannerConnection.scanFile(activity, new String[] {file.getAbsolutePath()}, new String[] {"image/jpeg"}, null);
        if (listener != null) {
            listener.onFileReady(file);
        }
    }
}
