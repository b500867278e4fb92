package com.selverel.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.Uri;

/**
 * Process-wide holder of the application context, the app's identity and its store links. The
 * Application class sets it (initialize) before any activity runs; init only fills it when empty.
 */
public class AppContext {

    /** The store the app is distributed through; it picks the store page links. */
    public enum Market { GooglePlay, Samsung, Amazon }

    /** Ad unit ids of the app. None are configured, so both lists are empty. */
    public static class AppData {
        public String[] bannerAdIds = new String[0];
        public String[] interstitialAdIds = new String[0];
    }

    private static final AppContext instance = new AppContext();
    private static Context context;
    private static boolean editMode;

    /** Null is taken as GooglePlay. */
    public Market market = Market.GooglePlay;
    private final AppData appData = new AppData();

    public static AppContext getInstance() {
        return instance;
    }

    public static void initialize(Application application) {
        context = application.getApplicationContext();
    }

    public static void init(Context c) {
        if (context == null) {
            context = c.getApplicationContext();
        }
    }

    /** Used by views in layout preview, where no application runs. */
    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }

    public static Context get() {
        return getContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static Context getCurrentContext() {
        return getContext();
    }

    public static AssetManager getAssets() {
        return getContext().getAssets();
    }

    public static String getAppId() {
        return getContext().getPackageName();
    }

    /** "debug" or "release", after the debuggable flag of the installed app. */
    public static String getBuildInfo() {
        boolean debug = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debug ? "debug" : "release";
    }

    public static AppData getAppData() {
        return instance.appData;
    }

    public static boolean isEditMode() {
        return editMode;
    }

    public static void setEditMode(boolean mode) {
        editMode = mode;
    }

    public static void openRatePage(Context c) {
        openStorePage(c, c.getPackageName());
    }

    /**
     * Opens a URL as given, or the store page of a package name in the market's app; when no app
     * handles that link, the store's web page is opened instead.
     */
    public static void openStorePage(Context c, String packageOrUrl) {
        if (packageOrUrl.contains("://")) {
            startView(c, packageOrUrl);
            return;
        }
        Market m = instance.market == null ? Market.GooglePlay : instance.market;
        String app;
        String web;
        switch (m) {
        case Samsung:
            app = "samsungapps://ProductDetail/" + packageOrUrl;
            web = "https://www.samsungapps.com/appquery/appDetail.as?appId=" + packageOrUrl;
            break;
        case Amazon:
            app = "amzn://apps/android?p=" + packageOrUrl;
            web = "https://www.amazon.com/gp/mas/dl/android?p=" + packageOrUrl;
            break;
        default:
            app = "market://details?id=" + packageOrUrl;
            web = "https://play.google.com/store/apps/details?id=" + packageOrUrl;
            break;
        }
        try {
            startView(c, app);
        } catch (ActivityNotFoundException e) {
            startView(c, web);
        }
    }

    private static void startView(Context c, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(c instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        c.startActivity(intent);
    }
}
