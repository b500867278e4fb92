package com.selverel.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The app's file locations and small path helpers. */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final String ASSET_PREFIX = "asset://";
    private static final String FILE_PREFIX = "file://";

    /** "a/b.PNG" gives "PNG"; a name without a dot gives "". */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot + 1);
    }

    /** "a/b.png" gives "a/b". */
    public static String removeExtension(String path) {
        String ext = getExtension(path);
        return ext.isEmpty() && !path.endsWith(".") ? path : path.substring(0, path.length() - ext.length() - 1);
    }

    /** A relative path as one file name: "dir/sub/a.xml" gives "dir_sub_a.xml". */
    public static String toFileName(String path) {
        return path.replace('/', '_').replace('\\', '_').replace(':', '_');
    }

    /**
     * A name, without extension, that no file in the folder has yet: the base itself, else base_1,
     * base_2 and so on.
     */
    public static String uniqueName(File folder, String base) {
        String name = base;
        for (int n = 1; nameTaken(folder, name); n++) {
            name = base + "_" + n;
        }
        return name;
    }

    private static boolean nameTaken(File folder, String name) {
        String[] files = folder.list();
        if (files != null) {
            for (String f : files) {
                if (removeExtension(f).equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String fileUrlToPath(String url) {
        return url.startsWith(FILE_PREFIX) ? url.substring(FILE_PREFIX.length()) : url;
    }

    /**
     * The file path of a file:// Uri, or of a media content Uri; "" when it has none, which opens as a missing file,
     * so that the caller's readability test goes on to the provider query and the download.
     */
    public static String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor c = AppContext.getContext().getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        if (c == null) {
            return "";
        }
        try {
            String path = c.moveToFirst() ? c.getString(0) : null;
            return path != null ? path : "";
        } finally {
            c.close();
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(fileUrlToPath(path)).exists();
    }

    private static File ensure(File dir) {
        dir.mkdirs();
        return dir;
    }

    /** The app's external files directory, or its internal one when there is no external storage. */
    public static File getExternalDir() {
        Context c = AppContext.getContext();
        File dir = c.getExternalFilesDir(null);
        return ensure(dir != null ? dir : c.getFilesDir());
    }

    public static File getCacheDir() {
        return ensure(AppContext.getContext().getCacheDir());
    }

    public static File getTempDir() {
        return ensure(new File(getCacheDir(), "temp"));
    }

    public static File getStorageDir() {
        return getExternalDir();
    }

    /** Where the app saves its pictures and extracted data. */
    public static File getSaveDir() {
        return ensure(new File(getExternalDir(), "saved"));
    }

    /** Where debug exports (points, crops, timings) are written. */
    public static File getExportDir() {
        return ensure(new File(getExternalDir(), "export"));
    }

    public static String readFileToString(File file, String encoding) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, encoding);
    }

    /** Copies an asset (with or without "asset://") to a file; a failure is logged. */
    public static void copyAsset(String assetUrl, File target) {
        String path = assetUrl.startsWith(ASSET_PREFIX) ? assetUrl.substring(ASSET_PREFIX.length()) : assetUrl;
        try {
            InputStream in = AppContext.getAssets().open(path);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    org.apache.commons.io.IOUtils.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not copy " + assetUrl + " to " + target, e);
        }
    }

    /** Copies a directory tree; false when it failed. */
    public static boolean copyDirectory(File source, File target) {
        try {
            org.apache.commons.io.FileUtils.copyDirectory(source, target);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not copy " + source + " to " + target, e);
            return false;
        }
    }
}
