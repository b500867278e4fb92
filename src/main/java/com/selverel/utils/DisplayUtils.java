package com.selverel.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import java.util.Locale;

/**
 * Screen, density, memory and device-capability queries, answered from the application context
 * that AppContext holds. Sizes are in pixels unless a name says otherwise.
 */
public class DisplayUtils {

    private static DisplayMetrics metrics() {
        return AppContext.getContext().getResources().getDisplayMetrics();
    }

    // density ------------------------------------------------------------------------------------

    /** Pixels per centimetre: the physical unit that sizes and speeds are measured in. */
    public static double getPixelsPerCm() {
        return metrics().xdpi / 2.54;
    }

    public static double getPpc() {
        return getPixelsPerCm();
    }

    public static double getDensity() {
        return getPixelsPerCm();
    }

    public static double getDensityScale() {
        return getPixelsPerCm();
    }

    public static double screenScale() {
        return getPixelsPerCm();
    }

    public static double getDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static double dpToPx(double dp) {
        return dp * metrics().density;
    }

    public static int dpToPx(int dp) {
        return (int) Math.round(dpToPx((double) dp));
    }

    public static int dpToPixel(int dp) {
        return dpToPx(dp);
    }

    public static int dpToPixels(int dp) {
        return dpToPx(dp);
    }

    public static int scaled(int dp) {
        return dpToPx(dp);
    }

    public static int toPixels(int dp) {
        return dpToPx(dp);
    }

    /** Scale-independent pixels (dp times the user's font scale) to pixels. */
    public static int sp(int sp) {
        return Math.round(sp * metrics().scaledDensity);
    }

    public static int scaledPixels(int sp) {
        return sp(sp);
    }

    // screen -------------------------------------------------------------------------------------

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int screenHeight() {
        return getScreenHeight();
    }

    public static int getWidth() {
        return getScreenWidth();
    }

    public static int getHeight() {
        return getScreenHeight();
    }

    /** The shorter screen side. */
    public static int getMinScreenSize() {
        return Math.min(getScreenWidth(), getScreenHeight());
    }

    public static int getScreenSize() {
        return getMinScreenSize();
    }

    public static int getMaxScreenSize() {
        return Math.max(getScreenWidth(), getScreenHeight());
    }

    /** A small layout unit: 20 dp. */
    public static int getUnitSize() {
        return dpToPx(20);
    }

    /** The size of a comfortable touch target: 48 dp. */
    public static int getTouchSize() {
        return dpToPx(48);
    }

    /** The side of a grid cell; grids use multiples of it. */
    public static int getBaseCellSize() {
        return getTouchSize();
    }

    public static int getTouchSlop() {
        return ViewConfiguration.get(AppContext.getContext()).getScaledTouchSlop();
    }

    // device -------------------------------------------------------------------------------------

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int sdkVersion() {
        return getSdkVersion();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** The class of the device, as its memory class in MB (64 and above is a full device). */
    public static int getDeviceClass() {
        return getMemoryClass();
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** The heap an app normally gets, in MB. */
    public static int getMemoryClass() {
        return activityManager().getMemoryClass();
    }

    /** The heap an app gets with a large heap, in MB. */
    public static int getLargeMemoryClass() {
        return activityManager().getLargeMemoryClass();
    }

    /** The heap this process may really use, in MB, and at least the memory class. */
    public static int getMaxMemoryClass() {
        return (int) Math.max(getMemoryClass(), getMaxMemory() / (1024 * 1024));
    }

    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static long getUsedMemory() {
        Runtime r = Runtime.getRuntime();
        return r.totalMemory() - r.freeMemory();
    }

    /** For example 1536 gives "1.5 KB" and 3145728 gives "3.0 MB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    public static String formatSize(long bytes) {
        return formatBytes(bytes);
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public static boolean hasCamera() {
        return getCameraCount() > 0;
    }

    /** The number of activities that can handle the intent. */
    public static int countActivities(Intent intent) {
        return AppContext.getContext().getPackageManager().queryIntentActivities(intent, 0).size();
    }

    public static boolean canSendEmail() {
        return countActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))) > 0;
    }

    public static boolean hasEmailAccount() {
        return canSendEmail();
    }

    public static boolean supportsMultipleImages() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        return countActivities(intent) > 0;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasInternetConnection() {
        return isNetworkAvailable();
    }

    /** Whether external storage is mounted and writable; the activity is told otherwise. */
    public static boolean isStorageReady(Activity activity) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        MessageUtils.showToast("Storage is not available");
        return false;
    }
}
