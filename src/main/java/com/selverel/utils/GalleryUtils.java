/*
 * Lets an activity or fragment pick an image from a gallery app and turns the returned Uri into a
 * readable local file path. Static startPicker methods launch the picker with a request code
 * derived from caller and parent; an instance built with the same pair receives the result in
 * handleActivityResult, extracts the Uri and runs UriResolveTask. That task chains ResolveUriTask,
 * ResolvePathTask and DownloadTask as sub-tasks, trying a cached path, a direct file path, a
 * MediaStore DATA column and finally a copy into the cache's downloads folder. The listener and
 * progress dialog are kept as instance state.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import com.selverel.libs.IdGenerator;
import com.selverel.libs.async.BasicTask;
import org.apache.commons.io.IOUtils;

public class GalleryUtils {

    final static String TAG = GalleryUtils.class.getSimpleName();

    /**
     * Provisional code from this instance's own id; both constructors replace it with the
     * caller-derived code or 0.
     */
    public int requestCode = IdGenerator.getId(this);

    Activity activity;
    public boolean showErrors = true;
    Intent intent;
    PathListener pathListener;
    ProgressDialog progressDialog;
    /**
     * Bound to the main looper so postError can run listener callbacks and dialog changes on the
     * UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * With a null activity the request code becomes 0, and any RESULT_OK later passed to
     * handleActivityResult throws.
     */
    public GalleryUtils(Activity activity, Object parent) {
        this.activity = activity;
        if (activity == null) {
            Log.e(TAG, "Do not pass null here; just call static method GalleryUtils.resolve() instead");
        }

        if (activity != null) {
            this.requestCode = getRequestCode(activity, parent);
        } else {
            this.requestCode = 0; // not set
        }
    }

    /**
     * Uses the fragment's current activity for dialogs and derives the code from the fragment,
     * matching startPicker(Fragment, parent).
     */
    public GalleryUtils(Fragment frag, Object parent) {
        if (frag == null) {
            throw new NullPointerException("frag is null");
        } else {
            this.activity = frag.getActivity();
            this.requestCode = getRequestCode(frag, parent);
        }
    }

    /**
     * When the activity is itself the parent, the id is keyed on (class, parent), otherwise on
     * (class, activity, parent); launcher and receiving instance must pass the same pair for codes
     * to match.
     */
    public static int getRequestCode(Activity activity, Object parent) {
        return activity == parent ? IdGenerator.getId(GalleryUtils.class, parent) : IdGenerator.getId(GalleryUtils.class, activity, parent);
    }

    public static int getRequestCode(Fragment fragment, Object parent) {
        return fragment == parent ? IdGenerator.getId(GalleryUtils.class, parent) : IdGenerator.getId(GalleryUtils.class, fragment, parent);
    }

    /**
     * Always wraps the GET_CONTENT image intent in a chooser, with camera capture added, and
     * returns false without launching when no app handles it.
     */
    public static boolean startPicker(Activity activity, Object parent) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        int count = DisplayUtils.countActivities(intent);

        if (count == 0) {
            MessageUtils.show("You don't have any gallery app");
            return false;
        } else {
            Intent chooser = Intent.createChooser(intent, activity.getString(R.string.select_picture));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
            activity.startActivityForResult(chooser, getRequestCode(activity, parent));
            return true;
        }
    }

    /**
     * Opens a chooser only when more than one app can handle the intent; a single app is launched
     * directly.
     */
    public static boolean startPickerIfAvailable(Activity activity, Object parent) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        int count = DisplayUtils.countActivities(intent);

        if (count == 0) {
            MessageUtils.show("You don't have any gallery app");
            return false;
        } else {
            if (count > 1) {
                activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_picture)), getRequestCode(activity, parent));
            } else {
                activity.startActivityForResult(intent, getRequestCode(activity, parent));
            }
            return true;
        }
    }

    /**
     * Launches from the fragment so the result reaches the fragment's onActivityResult under the
     * fragment-derived code.
     */
    public static boolean startPicker(Fragment fragment, Object parent) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        int count = DisplayUtils.countActivities(intent);

        if (count == 0) {
            MessageUtils.show("You don't have any gallery app");
            return false;
        } else {
            if (count > 1) {
                fragment.startActivityForResult(Intent.createChooser(intent, fragment.getString(R.string.select_picture)), getRequestCode(fragment, parent));
            } else {
                fragment.startActivityForResult(intent, getRequestCode(fragment, parent));
            }
            return true;
        }
    }

    public static interface PathListener {
        abstract void onError(String errorMessage);
    }

    public void setPathListener(PathListener listener) {
        this.pathListener = listener;
    }

    // add to activity's onActivityResult
    public void onActivityResult(int requestCode, int resultCode, Intent intent, PathListener listener) {
        handleActivityResult(requestCode, resultCode, intent, listener, true);
    }


    /**
     * Ignores non-OK results and other request codes; the activity check comes first, so any OK
     * result throws on an instance without an activity, even one meant for another requester.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent, PathListener listener, boolean showProgress) {
        if (resultCode == Activity.RESULT_OK) {
            if (activity == null) {
                throw new NullPointerException("you didn't specify an activity when constructing a GalleryUtils object");
            }
            if (requestCode == this.requestCode) {
                pathListener = listener;
                this.intent = intent;
                processIntent(intent, showProgress);
            }
        }
    }

    // use null if can't cancel
    void showProgress(final Runnable cancelAction) {
        // Only one dialog may be open per instance, so starting a second resolution with progress
        // before the first hides its dialog throws here.
        if (progressDialog != null) {
            throw new RuntimeException("progress dialog should be null");
        }

        String msg = AppContext.getContext().getString(R.string.loading);
        boolean canCancel = cancelAction != null;
        progressDialog = ProgressDialog.show(this.activity, "", msg, true, canCancel, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelAction.run();
            }
        });
    }

    /**
     * Tolerates having no dialog open, so both the cancel action and reportError may call it.
     */
    void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Touches the dialog, so it must run on the main thread; pathListener must be set or this
     * throws.
     */
    void reportError(String errorMsg) {
        hideProgress();
        pathListener.onError(errorMsg);
    }

    /**
     * Queues reportError on the main-looper handler for callers on background threads.
     */
    void postError(final String errorMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportError(errorMsg);
            }
        });
    }

    /**
     *
     * Resolving is a two step process.
     *
     * 1. Try to resolve the given Uri into a filesystem path string
     * 2. If unsuccessful, try to download the data
     *
     * It's basically a "ResolveUriToReadablePathString()" step and a
     * Download step hidden by a single facade
     *
     */

    private static PathCache pathCache = new PathCache();

    /**
     * Map from Uri strings to resolved file paths shared by all instances; access is synchronized
     * because it is read from the tasks' doInBackground.
     */
    static class PathCache {
        /**
         * Capacity counts characters, not entries: a 60-character Uri mapped to a 40-character
         * path costs 100 of the 1,048,576 units.
         */
        android.support.v4.util.LruCache<String, String> cache = new android.support.v4.util.LruCache<String, String>(1024 * 1024) {
            @Override
            protected int sizeOf(String key, String value) {
                return (key.length() + value.length());
            }
        };

        public synchronized void put(String key, String value) {
            cache.put(key, value);
        }

        // should return null if not found
        public synchronized String get(String key) {
            // A hit counts only if the file still exists; stale entries are removed so later
            // lookups fall through to full resolution.
            String path = cache.get(key);
            if (path != null) {
                if (FileUtils.exists(path)) {
                    return path;
                } else {
                    // path doesn't exist anymore, so evict this entry
                    cache.remove(key);
                }
            }
            return null;
        }

        public synchronized void clear() {
            cache.evictAll();
        }
    }


    /**
     * One resolution step for a single Uri, trying in order the cache, a FileUtils path, the
     * MediaStore DATA column and a download.
     */
    private static class ResolvePathTask extends BasicTask {
        Uri uri;
        /**
         * Tells ResolveUriTask whether the result is final: false with a non-null result means the
         * string must be resolved again as a Uri.
         */
        boolean found = false;

        public ResolvePathTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected Object doInBackground() {
            return queryPath();
        }

        protected String queryPath() {
            String s = pathCache.get(uri.toString());
            if (s != null) {
                found = true;

                return s;
            } else {
                // 1st step
                s = FileUtils.getPath(uri);

                if (isCancelled()) {
                    found = true;
                    return null;
                }

                try {
                    // Opening and closing a stream proves the path is readable;
                    // FileNotFoundException or another IOException falls through to the MediaStore
                    // query.
                    new FileInputStream(s).close();
                    found = true;
                    return s;
                } catch (FileNotFoundException e) {
                    // file not found - go on
                } catch (IOException e) {
                    // can't access - go on
                }

                // 2nd step
                if (isCancelled())
                    return null;

                // Now let's try getting paths from Uris

                String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};

                Cursor cursor = null;
                String result = null;
                Context c = AppContext.getContext();
                try {
                    cursor = c.getContentResolver().query(uri, proj, null, null, null);

                    // Cancellation is checked between provider steps and raised as
                    // CancellationException, which the catch below turns into a final null.
                    if (isCancelled())
                        throw new CancellationException();

                    // Only the first row is read; a null or empty cursor skips to the download
                    // fallback.
                    if (cursor!=null && cursor.getCount() > 0) { // getCount not always implemented :(
                        cursor.moveToFirst();
                        if (isCancelled())
                            throw new CancellationException();

                        // search for path column
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (isCancelled())
                            throw new CancellationException();

                        // gallery providers: copy the data to a temp file instead
                        if (uri.toString().startsWith("content://com.google.android.gallery3d") || uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                            // Gallery provider Uris are copied to a temp file instead of read
                            // through DATA, but only when a DISPLAY_NAME column exists; otherwise
                            // control falls to the final download.
                            int name_index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                            if (isCancelled())
                                throw new CancellationException();

                            if (name_index != -1) {
                                // The cursor is closed and nulled before the download so the
                                // finally block does not close it again.
                                cursor.close();
                                cursor = null;
                                DownloadTask download = new DownloadTask(uri);
                                download.executeAsSubTask(this);
                                result = (String) download.getSubed();
                                found = true;
                                return result;
                            }
                        } else if (column_index != -1) {
                            // regular codepath..
                            String column = cursor.getString(column_index);
                            // The DATA value is read before closing; a null value skips to the
                            // download fallback.
                            cursor.close();
                            cursor = null;
                            if (column != null) {
                                // 3rd step
                                ResolveUriTask temp = resolveUri(Uri.parse(column));
                                // The DATA value is resolved by a nested ResolveUriTask; found
                                // stays false, so the outer loop passes the returned string
                                // through another ResolvePathTask.
                                temp.executeAsSubTask(this);
                                result = (String) temp.getSubed();
                                return result; // cursor already closed
                            }
                        }
                    }

                    if (isCancelled())
                        throw new CancellationException();
                } catch (CancellationException e) {
                    // Cancellation anywhere in the query ends resolution with null and found set.
                    found = true;
                    return null;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                // last resort: download the data
                if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                    // Last resort for any non-empty Uri: copy its bytes into the download cache; a
                    // failed download yields null.
                    DownloadTask download = new DownloadTask(uri);
                    download.executeAsSubTask(this);
                    result = (String) download.getSubed();
                    found = true;
                    return result;
                }
                found = true;
                return null;
            }
        }
    }

    /**
     * Entry point for resolution; the constructor rejects a null or empty Uri with
     * IllegalArgumentException before any work starts.
     */
    public static class ResolveUriTask extends BasicTask {
        Uri uri;

        public ResolveUriTask(Uri uri) {
            this.uri = uri;
            if (this.uri == null || TextUtils.isEmpty(this.uri.toString())) {
                throw new IllegalArgumentException("Selected image is corrupted");
            }
        }

        @Override
        protected Object doInBackground() {
            return resolveLoop();
        }

        protected String resolveLoop() {
            String next = uri.toString();
            while(true) {
                Uri aUri = Uri.parse(next);
                ResolvePathTask task = new ResolvePathTask(aUri);
                task.executeAsSubTask(this);
                if (isCancelled())
                    return null;
                String result = (String)task.getSubed();
                // Stops on null or a final result; otherwise the result becomes the next Uri.
                // Example: a content Uri whose DATA is /sdcard/a.jpg returns with found false, so
                // the loop runs ResolvePathTask on /sdcard/a.jpg, which sets found if the file is
                // readable.
                if (result == null || task.found)
                    return result;
                next = result;
            }
        }
    }

    /**
     * Copies the bytes behind a Uri into a file under the cache's downloads folder, with three
     * attempts by default.
     */
    public static class DownloadTask extends BasicTask {
        String fileName;
        Uri uri;
        int retries;

        public DownloadTask(Uri uri) {
            this(null, uri, 3);
        }

        public DownloadTask(String fileName, Uri uri) {
            this(fileName, uri, 3); // 3 retries
        }

        public DownloadTask(String fileName, Uri uri, int retries) {
            this.fileName = fileName;
            this.uri = uri;
            this.retries = retries;

            // Without a name each download gets a random UUID file name, so repeated downloads of
            // one Uri do not overwrite each other.
            if (this.fileName == null) {
                this.fileName = UUID.randomUUID().toString();
            }
        }

        /**
         * One attempt: returns the absolute path, or null on cancellation, malformed URL, missing
         * source or other I/O error; a negative retry count throws IndexOutOfBoundsException.
         */
        String downloadToFile() {
            if (retries < 0) {
                throw new IndexOutOfBoundsException("retry is negative? " + retries);
            }

            File appCache = FileUtils.getCacheDir();
            File extCacheFolder = new File(appCache, "downloads");
            Context c = AppContext.getContext();
            if (!isCancelled()) {
                // A failed mkdirs surfaces later as FileNotFoundException from FileOutputStream.
                if (!extCacheFolder.exists())
                    extCacheFolder.mkdirs();
                File out = new File(extCacheFolder, fileName);
                InputStream in = null;
                OutputStream fos = null;
                try { // for FileNotFoundException
                    try { // for MalformedUrlException
                        // http and https Uris are streamed through java.net.URL; other schemes go
                        // through the ContentResolver.
                        if (uri.toString().startsWith("http://") || uri.toString().startsWith("https://")) {
                            in = new URL(uri.toString()).openStream();
                        } else {
                            in = c.getContentResolver().openInputStream(uri);
                        }
                        // Cancellation is signalled as InterruptedIOException so it lands in the
                        // IOException catch and yields null.
                        if (isCancelled())
                            throw new InterruptedIOException("canceled");

                        fos = new FileOutputStream(out);
                        if (isCancelled())
                            throw new InterruptedIOException("canceled");
                        IOUtils.copy(in, fos);
                        fos.close();
                        in.close();
                        return out.getAbsolutePath();
                    } catch (MalformedURLException mue) {
                        // MalformedURLException is an IOException, so this inner catch must see it
                        // before the outer catches do.
                        Log.d(TAG, "Malformed url " + uri.toString());
                    }
                } catch (FileNotFoundException fnfe) {
                    // retry with the other gallery authority
                    Log.d(TAG, "File not found " + uri.toString());
                    // A missing source switches between the two gallery provider authorities, so
                    // the next retry tries the other one.
                    uri = GalleryUtils.toggleGalleryAuthority(uri);
                } catch (IOException ioe) {
                    // (also means canceled)
                } finally {
                    IOUtils.closeQuietly(fos);
                    IOUtils.closeQuietly(in);
                }
            } else {
                return null;
            }

            return null;
        }

        /**
         * Counts attempts down from retries: with the default 3 and every attempt failing,
         * downloadToFile runs three times and null is returned; 0 makes no attempt.
         */
        protected String retryDownload() {
            while (retries > 0 && !isCancelled()) {
                String result = downloadToFile();
                if (result != null)
                    return result; // success!
                --retries;
            }
            return null; // failed :(
        }

        @Override
        protected Object doInBackground() {
            return retryDownload();
        }
    }

    public static interface ResultListener {
        abstract void onPathResult(String path);

        abstract void onUriResult(Uri uri);
    }

    public static interface ReadyListener {
        // onReady gets called if Intent data is null
        abstract void onReady(GalleryUtils access);
    }

    public static Uri toggleGalleryAuthority(Uri uri) {
        if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
            return Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        } else {
            return Uri.parse(uri.toString().replace("com.google.android.gallery3d", "com.android.gallery3d"));
        }
    }

    /**
     * Prefers the intent's data Uri, then EXTRA_STREAM, taking the first element when it holds a
     * list; returns null for a null intent or when nothing usable is found.
     */
    public static Uri getUriFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getData();
        if (uri == null) {
            // try getting from extras
            Bundle extras = data.getExtras();
            if (extras != null) {
                Object streamObj = extras.get(android.content.Intent.EXTRA_STREAM); // can be object or arraylist
                try {
                    if (streamObj instanceof Uri) {
                        uri = (Uri)streamObj;
                    } else if (streamObj instanceof List) {
                        // The cast is unchecked, so a list of non-Uri items fails only at the
                        // assignment, which the ClassCastException catch absorbs.
                        uri = ((List<Uri>)streamObj).get(0);
                    }
                } catch (ClassCastException e) {
                    // contents not compatible
                }
            }
        }
        return uri;
    }

    /**
     * A missing Uri optionally shows a message, then notifies both listeners; otherwise resolution
     * runs asynchronously.
     */
    void processIntent(Intent data, boolean showProgress) {
        Uri uri = getUriFromIntent(data);

        if (uri == null) {
            if (showErrors) {
                MessageUtils.show("error getting file");
            }
            notifyEmpty();
        } else {
            resolveAndDeliver(uri, showProgress);
        }
    }

    /**
     * Runs a full resolution for this instance: opens the progress dialog, resolves through
     * ResolveUriTask in the background, then hands the outcome to the listener.
     */
    class UriResolveTask extends BasicTask {
        // delivers its result through the path listener

        Uri uri;
        boolean showProgress;

        UriResolveTask(Uri uri) {
            this(uri, true);
        }

        UriResolveTask(Uri uri, boolean showProgress) {
            this.uri = uri;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {

            // pathListener must be set by loadUri or handleActivityResult before execute, or the
            // task fails before doing any work.
            if (pathListener == null) {
                throw new RuntimeException("no listener for results, calling this function is useless");
            }

            if (this.showProgress) {
                showProgress(new Runnable() {
                    @Override
                    public void run() {
                        // hideProgress also clears the dialog field, which showProgress requires
                        // to be null for the next resolution.
                        cancel(true);
                        hideProgress();
                    }
                });
            }
        }

        @Override
        protected Object doInBackground() {
            return resolveInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }

        protected String resolveInBackground() {
            ResolveUriTask task = resolveUri(uri);
            task.executeAsSubTask(this);
            return (String) task.getSubed();
        }

        /**
         * The resolved path, or null on failure, goes to reportError, which closes the dialog and
         * passes it to the listener's onError.
         */
        protected void deliverResult(String path) {
            reportError(path);
        }

    }

    public static ResolveUriTask resolveUri(Uri uri) {
        return new ResolveUriTask(uri);
    }

    public void loadUri(Uri uri, PathListener listener) {
        this.loadUri(uri, listener, true);
    }

    /**
     * Resolves any Uri without a picker round trip; a null listener is rejected at once instead of
     * failing inside the task.
     */
    public void loadUri(Uri uri, PathListener listener, boolean showProgress) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        pathListener = listener;

        resolveAndDeliver(uri, showProgress);
    }

    void resolveAndDeliver(Uri uri, boolean showProgress) {
        new UriResolveTask(uri, showProgress).execute();
    }

    public void setReadyListener(ReadyListener listener) {
        this.readyListener = listener;
    }

    ReadyListener readyListener;

    /**
     * Called when a result carried no Uri: the ready listener gets this instance and the path
     * listener gets onError(null).
     */
    public void notifyEmpty() {
        if (readyListener != null) {
            readyListener.onReady(this);
        }

        if (pathListener != null) {
            pathListener.onError(null);
        }
    }
}
