package com.ralnedex.lakmemup1.d;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.ralnedex.lakmemup1.model.RemoteApi;
import com.selverel.utils.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The studio's shared state and device facts: resources by name, screen and network, app
 * version, the article cache limit, the launch count, the image cache (one file per URL in the
 * app's cache folder, for offline reading) and the push registration.
 */
public class AppHelper {
    private static final String TAG = AppHelper.class.getSimpleName();
    private static final String PREFS = "beauty_studio_helper";
    /** Articles kept in the cache until the server's config says otherwise. */
    private static final int DEFAULT_CACHE_LIMIT = 20;
    private static final String[] SCREEN_SIZES = {"undefined", "small", "normal", "large", "xlarge"};
    private static AppHelper instance;

    public static AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Id of the app's resource of this type and name, looked up through the application context; 0 if none. */
    public int getResourceId(String pkg, String type, String name) {
        return AppContext.getContext().getResources().getIdentifier(name, type, pkg);
    }

    /** Keeps the screen's size class and its resolution in pixels, which requests send along. */
    public void saveScreenInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        prefs(context).edit()
                .putString("screen_size", SCREEN_SIZES[Math.min(size, SCREEN_SIZES.length - 1)])
                .putString("resolution", metrics.widthPixels + "x" + metrics.heightPixels)
                .apply();
    }

    public String getSavedScreenSize(Context context) {
        return prefs(context).getString("screen_size", "");
    }

    public String getSavedResolution(Context context) {
        return prefs(context).getString("resolution", "");
    }

    public int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The device's Android id, or an id made once for this install where the device has none. */
    public String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = prefs(context).getString("install_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs(context).edit().putString("install_id", id).apply();
            }
        }
        return id;
    }

    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getPlatform() {
        return "android";
    }

    public void saveCacheLimit(Context context, int limit) {
        prefs(context).edit().putInt("cache_limit", limit).apply();
    }

    /** Most articles the cache keeps; the config reply sets it. */
    public int getCacheLimit(Context context) {
        return prefs(context).getInt("cache_limit", DEFAULT_CACHE_LIMIT);
    }

    public void incrementLaunchCount(Context context) {
        prefs(context).edit().putInt("launch_count", getLaunchCount(context) + 1).apply();
    }

    public int getLaunchCount(Context context) {
        return prefs(context).getInt("launch_count", 0);
    }

    /**
     * Gets this install's push token in the background and sends it to the server when it differs
     * from the one sent last, or always when force is set.
     */
    public void registerForPush(Context context, final boolean force) {
        final Context app = context.getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return InstanceID.getInstance(app).getToken(AppConstants.gcmSenderId,
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                } catch (Exception e) {
                    Log.d(TAG, "no push token: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                if (token != null && (force || !token.equals(prefs(app).getString("push_token", null)))) {
                    RemoteApi.getInstance().registerDeviceToken(app, token);
                    prefs(app).edit().putString("push_token", token).apply();
                }
            }
        }.execute();
    }

    private File cachedImage(Context context, String url) {
        return new File(new File(context.getCacheDir(), "studio_images"), DigestUtils.md5Hex(url));
    }

    /** Saves the image at url in the cache in the background, unless it is there already. */
    public void downloadToCache(Context context, final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        final File file = cachedImage(context, url);
        if (file.exists()) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                File part = new File(file.getPath() + ".part");
                HttpURLConnection connection = null;
                try {
                    file.getParentFile().mkdirs();
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    part.renameTo(file);
                } catch (Exception e) {
                    part.delete();
                    Log.d(TAG, "could not cache " + url + ": " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        }.execute();
    }

    /** The cached image of url, or null when it was never cached. */
    public Bitmap loadCachedBitmap(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        File file = cachedImage(context, url);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void deleteCachedImage(Context context, String url) {
        if (url != null && !url.isEmpty()) {
            cachedImage(context, url).delete();
        }
    }
}
