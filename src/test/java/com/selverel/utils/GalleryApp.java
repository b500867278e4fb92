package com.selverel.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Test helper: a gallery app's content provider. A pick is answered as gallery apps do, with a content:// Uri; a query
 * gives the photo's display name and no file path, opening it gives its bytes.
 */
public class GalleryApp extends ContentProvider {
    static final String AUTHORITY = "com.example.gallery.photos";

    /** The gallery app's answer to a pick of this photo. */
    public static Intent picked(File photo) {
        Robolectric.setupContentProvider(GalleryApp.class, AUTHORITY);
        return new Intent().setData(new Uri.Builder().scheme("content").authority(AUTHORITY).path(photo.getPath()).build());
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < row.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = uri.getLastPathSegment();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "image/*"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
