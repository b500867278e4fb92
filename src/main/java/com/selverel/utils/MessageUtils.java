/*
 * Shows short or long toasts from any thread and alert dialogs on an activity. Every toast method
 * ends in toast(), which posts the work through LibraryLoader.runOnUiThread and builds the toast
 * with the application context, so callers need no activity. The dialog methods build and show an
 * AlertDialog at once and return it, so they belong on the activity's UI thread.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selverel.libs.util.LibraryLoader;

/** Toasts (shown through the application context, from any thread) and alert dialogs. */
public class MessageUtils {

    /**
     * message and longDuration are final so the posted Runnable can capture them; true picks
     * LENGTH_LONG, false LENGTH_SHORT.
     */
    private static void toast(final String message, final boolean longDuration) {
        LibraryLoader.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(String message) {
        toast(message, false);
    }

    /**
     * Resolves the string resource with the application context, then shows a short toast.
     */
    public static void showToast(int messageRes) {
        showToast(AppContext.getContext().getString(messageRes));
    }

    /**
     * Same as showToast(int); show and showMessage(String) below are likewise short-toast aliases.
     */
    public static void showToastResource(int messageRes) {
        showToast(messageRes);
    }

    public static void show(String message) {
        showToast(message);
    }

    public static void showMessage(String message) {
        showToast(message);
    }

    public static void showMessage(String message, boolean longDuration) {
        toast(message, longDuration);
    }

    /** A message with an OK button. */
    public static Dialog showMessage(Activity activity, String message) {
        return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Title and message are resource ids; the OK button has no listener, so it only closes the
     * dialog.
     */
    public static Dialog showDialog(Activity activity, int titleRes, int messageRes) {
        return new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static Dialog showOkDialog(Activity activity, int titleRes, int messageRes) {
        return showDialog(activity, titleRes, messageRes);
    }

    /** The listener hears the yes button; no only closes the dialog. */
    public static Dialog showConfirm(Activity activity, String message, String yes, String no, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(yes, listener)
                .setNegativeButton(no, null).show();
    }
}
