/*
 * Checks and requests Android runtime permissions against one Activity kept in a static field.
 * setActivity must supply that Activity before any other method runs, because every check, request
 * and preference access dereferences it. A caller passes a PermissionRequest constant, and
 * hasPermissions checks that constant's permission array. Only when a permission is missing does
 * requestPermissionsNow open the system dialog under the constant's request code. Both request
 * methods first write a "ran once" flag into the user-info SharedPreferences, and
 * shouldShowRationale reads that flag so that it answers true until the first request has been
 * made.
 */
package com.selverel.lakme.makeuppro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Requests runtime permissions through a single stored Activity, using a request code per
 * PermissionRequest to identify the request, and remembers whether a request has run before.
 */
public class PermissionHelper
{
    /**
     * Preference key under which setPermissionsRanOnce stores its flag, in the file named by
     * R.string.preference_file_key_user_info.
     */
    static final String PERMISSIONS_RAN_ONCE_KEY = "permissions_ran_once";
    private static Activity activity;
    /**
     * Each PermissionRequest constant reads and increments this counter as the enum initializes,
     * so constants get consecutive codes in declaration order: starting from 0, INIT_FROM_LOGO
     * gets 0 and GET_TELEPHONE gets 7.
     */
    static int enumCounter = 0;

    // set when all requested permissions were already granted at request time
    public static boolean permissionsGranted = false;
    /**
     * Same meaning as permissionsGranted, but only for FLURRY_PROPERTY; within this class neither
     * flag is set from the dialog's outcome, and neither is reset to false.
     */
    public static boolean flurryPermissionsGranted = false;

    public static void setActivity(Activity a) { activity = a; }

    public static void requestPermissions(PermissionRequest permissionRequest) {
        int requestCode = permissionRequest.getCode();
        String[] permissions = permissionRequest.getPermissions();
        // Recorded before the check, so even a request that finds everything already granted
        // counts as having run.
        setPermissionsRanOnce(true);
        if(!hasPermissions(permissions))
            requestPermissionsNow(permissions, requestCode);
        else
            permissionsGranted = true;
    }

    public static void requestFlurryPermissions() {
        int requestCode = PermissionRequest.FLURRY_PROPERTY.getCode();
        String[] permissions = PermissionRequest.FLURRY_PROPERTY.getPermissions();
        setPermissionsRanOnce(true);
        if(!hasPermissions(permissions))
            requestPermissionsNow(permissions, requestCode);
        else
            flurryPermissionsGranted = true;
    }

    public static void requestPermissionsNow(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Stops at the first permission that is not granted and returns false; an empty array skips
     * the loop and returns true.
     */
    public static boolean hasPermissions(String[] permissions) {
        boolean result = true;
        for(int i = 0; i < permissions.length; i++)
        {
            result = (ContextCompat.checkSelfPermission(activity, permissions[i])
                    == PackageManager.PERMISSION_GRANTED);

            if(!result)
                return result;
        }
        return result;
    }

    public static boolean shouldShowRationale(String[] permissions) {
        boolean initialResult = false;
        for(int i = 0; i < permissions.length; i++)
        {
            // Before any request has been recorded, the first permission alone yields true;
            // afterwards the platform's rationale answer for each permission decides, and the
            // first true ends the loop. An empty array returns false.
            initialResult = (!hasPermissionsRanOnce() || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permissions[i]));

            if(initialResult)
                return initialResult;
        }
        return initialResult;
    }

    public static void setPermissionsRanOnce(boolean b){

        SharedPreferences.Editor sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE).edit();
        sharedPref.putBoolean(PERMISSIONS_RAN_ONCE_KEY, b);
        // commit writes synchronously, so a following hasPermissionsRanOnce call already sees the
        // new value.
        sharedPref.commit();
    }

    public static boolean hasPermissionsRanOnce() {

        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE);
        // Returns false when the key has never been written.
        return  sharedPref.getBoolean(PERMISSIONS_RAN_ONCE_KEY, false);
    }

    /**
     * Each constant pairs the request code sent with the dialog with the permissions it needs;
     * several constants share a permission set but still get distinct codes, so their results can
     * be told apart.
     */
    public enum PermissionRequest {

        INIT_FROM_LOGO      (enumCounter++, new String[] {Manifest.permission.CAMERA,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}),
        INIT_NO_LOGO        (enumCounter++, new String[] {Manifest.permission.CAMERA,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}),
        TRACKING            (enumCounter++, new String[] {Manifest.permission.CAMERA}),
        TAKE_PHOTO          (enumCounter++, new String[] {Manifest.permission.CAMERA,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}),
        FLURRY_PROPERTY     (enumCounter++, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}),
        SAVE_PHOTO          (enumCounter++, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}),
        GET_LOCATION        (enumCounter++, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}),
        GET_TELEPHONE       (enumCounter++, new String[] {Manifest.permission.READ_PHONE_STATE});

        private int code;
        private String[] permissions;

        PermissionRequest(int code, String[] permissions) {
            this.code = code;
            this.permissions = permissions;
        }

        public int getCode() { return code; }
        public String[] getPermissions() { return permissions; }
    }
}
