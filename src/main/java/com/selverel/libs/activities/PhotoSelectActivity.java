/*
 * Shows a picker screen where the user takes a camera photo or picks an image from the album, a
 * Facebook friend or a model activity, then opens the configured result activity with the chosen
 * image's URI. Button handlers start the chosen source, and onActivityResult routes each returned
 * result by request code to launchEditor, launchEditorWithPath or handleCameraResult. Values read
 * through ActivityValues by key can override the layout, replace or suppress the model picker, and
 * suppress the hand-off to the result activity. The static model and result activity classes are
 * shared by every instance and are read when a button or result needs them. The screen can also
 * compose a feedback email.
 */
package com.selverel.libs.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.selverel.libs.CameraHelper2;
import com.selverel.libs.facebook.FacebookManager;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.utils.AppContext;
import com.selverel.utils.DebugLog;
import com.selverel.utils.GalleryUtils;

public class PhotoSelectActivity extends SignalActivity
{
    /**
     * Only Model is used here: its ordinal, 1, is the model picker's request code.
     */
    static public enum PickSource {
        Camera , Model, Album
    }
    public static enum ImageKind {
        Bitmap
    }

    private static final String TAG = "PhotoSelectActivity";
    /**
     * Static, so every instance shares it. onCreate sets it from the application label, and
     * sendFeedback reads it for the subject.
     */
    private static String appName;

    /**
     * MODEL_KEY, LAYOUT_KEY, BITMAP_REQUEST_CODE and URI_REQUEST_CODE serve as ActivityValues keys
     * in this class.
     */
    public final static int MODEL_KEY = 1;
    public final static int OPTION_KEY = 2;
    public final static int ALBUM_REQUEST_CODE = 3;
    public final static int CAMERA_REQUEST_CODE = 4;
    public final static int BITMAP_REQUEST_CODE = 5;
    public final static int FACEBOOK_REQUEST_CODE = 6;
    public final static int LAYOUT_KEY = 9;
    public final static int URI_REQUEST_CODE = 7;
    /**
     * Shared by all instances: modelActivityClass is the fallback model picker, and
     * resultActivityClass receives the chosen image URI.
     */
    public static Class<?> modelActivityClass = null, resultActivityClass = null;

    public static void setModelActivityClass(Class<?> cls)
    {
        Log.d(TAG, "setModelActivityClass " + cls);
        modelActivityClass = cls;
    }

    public static void setResultActivityClass(Class<?> cls)
    {
        resultActivityClass = cls;
    }

    GalleryUtils albumPicker;
    CameraHelper2 cameraHelper = null;
    /**
     * getLayoutId sets this when a custom layout id is configured, and while it is true
     * updateFullyResumed leaves the button text sizes alone.
     */
    public boolean layoutOverridden = false;

    /**
     * Sizes the text of the four source buttons by screen density and skips any button the layout
     * does not contain.
     */
    void updateFullyResumed()
    {
        if (!layoutOverridden)
        {
            int density = 0;
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager mWinMan = (WindowManager)
                    getSystemService(Context.WINDOW_SERVICE);
            mWinMan.getDefaultDisplay().getMetrics(metrics);
            density = metrics.densityDpi;

            int textSize = 27;
            // Medium and any unlisted density keep 27. For example, a high-density (240 dpi)
            // screen gets 30 and a low-density one 24, while extra-high density also falls back to
            // 27.
            switch (density)
            {
                case DisplayMetrics.DENSITY_MEDIUM:
                    textSize = 27;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    textSize = 30;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    textSize = 24;
                    break;
            }
            Button showAlbum, showCamera , showFacebook, showModelPicker;
            showAlbum = (Button) findViewById(R.id.albumBut);
            showCamera = (Button) findViewById(R.id.cameraBut);
            showFacebook = (Button) findViewById(R.id.fbBut);
            showModelPicker = (Button) findViewById(R.id.modelBut);

            if (showFacebook != null)
            {
                showFacebook.setTextSize(textSize);
            }
            if (showAlbum != null)
            {
                showAlbum.setTextSize(textSize);
            }
            if (showCamera != null)
            {
                showCamera.setTextSize(textSize);
            }
            if (showModelPicker != null)
            {
                showModelPicker.setTextSize(textSize);
            }
        }
    }

    public boolean shouldSetContentView()
    {
        return true;
    }

    /**
     * A non-zero LAYOUT_KEY value is used as the layout and marks it as overridden, while zero
     * selects the bundled photoselect layout.
     */
    public int getLayoutId()
    {
        int res = ActivityValues.getInt(this , LAYOUT_KEY);
        if (res != 0)
            layoutOverridden = true;
        else
        {
            layoutOverridden = false;
            res = R.layout.photoselect;
        }
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.appName = getApplicationInfo().loadLabel(getPackageManager()).toString();

        // regular phone v tablet decision:
        // only an xlarge screen on honeycomb and above counts as a tablet.
        boolean onTablet = false;
        int xlargeBit=4; // Configuration.SCREENLAYOUT_SIZE_XLARGE
        android.content.res.Configuration config = getResources().getConfiguration();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
                && (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= xlargeBit )
            onTablet=true;
        // The title bar is removed on phones only. requestWindowFeature has to run before
        // setContentView, so this step comes first.
        if (!onTablet)
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (shouldSetContentView())
        {
            // getLayoutId runs first because it sets layoutOverridden, which updateFullyResumed
            // then reads.
            setContentView(getLayoutId());
            updateFullyResumed();
        }
        else
            updateFullyResumed();
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * A Boolean is returned as is and an Integer is true when non-zero. null and every other type,
     * such as the string "true", give false.
     */
    public boolean isTruthy(Object o)
    {
        boolean retValue = false;
        if (o != null)
        {
            if (o instanceof Boolean)
                retValue = (Boolean) o;
            else if (o instanceof Integer)
                retValue = (Integer) o != 0;
        }
        return retValue;
    }

    public void onModelButton(View v)
    {
        // A Boolean true value stops the model picker from starting at all.
        Object val = ActivityValues.getValue(this, MODEL_KEY);
        // Boolean true -> no model picker is started
        if (val instanceof Boolean && (Boolean)val)
            return;

        Intent modelPickerIntent;
        // A Class value replaces the static default. When the value is not a Class and
        // modelActivityClass is null, the press does nothing.
        if (val instanceof Class<?>)
        {
            Class<?> cls = (Class<?>) val;
            modelPickerIntent = new Intent(this, cls);
            // onActivityResult matches request code 1 (Model's ordinal) and sends the returned
            // data URI to launchEditor.
            startActivityForResult(modelPickerIntent, PickSource.Model.ordinal());
        } else if (null != modelActivityClass) {
            modelPickerIntent = new Intent(this, modelActivityClass);
            startActivityForResult(modelPickerIntent, PickSource.Model.ordinal());
        }
    }

    public void onFacebookButton(View v) { FacebookManager.pickFriendPhoto(this); }
    public void onAlbumButton(View v) {
        GalleryUtils.startPickerIfAvailable(this, this);

    }
    public void onCameraButton(View v)
    {
        // Each press builds a new helper and keeps it in the field.
        cameraHelper = new CameraHelper2(this);
        cameraHelper.start(this);
    }
    /**
     * Opens a chooser for a plain-text email whose subject names the app and its version. The body
     * holds three prompts, followed by the device model, app id, version, build info and Android
     * release.
     */
    public void sendFeedback(View v)
    {
        final Intent email = new Intent(android.content.Intent.ACTION_SEND);
        email.setType("plain/text");
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_for) + " " + appName + " " + this.getAppVersion() + " Android app");
        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@company.example"});
        String deviceName = android.os.Build.MODEL;
        String app = AppContext.getAppId();

        String message = "1) " + getString(R.string.feedback_or_suggestions) + "\n\n\n";
        message += "2) " + getString(R.string.contact_you) + "\n\n\n";
        message += "3) " + getString(R.string.has_crashed) + "\n\n\n";
        message += getString(R.string.thank_feedback) + "\n";
        message += "This is a " + deviceName + "\n" + app + " " + getAppVersion() + " " + AppContext.getBuildInfo() + "\n" + getString(R.string.on_android) + " " + android.os.Build.VERSION.RELEASE;
        email.putExtra(android.content.Intent.EXTRA_TEXT, message);
        this.startActivity(Intent.createChooser(email, getString(R.string.send_mail)));
    }

    /**
     * Returns the package versionName, or an empty string when the package lookup throws
     * NameNotFoundException.
     */
    private String getAppVersion()
    {
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
        return packageInfo.versionName;
    }

    public void onSelectionReset()
    {
    }

    /**
     * Receives a file path from the album flow. A true BITMAP_REQUEST_CODE value suppresses the
     * launch; otherwise the path is parsed as a URI and sent to resultActivityClass.
     */
    public void launchEditorWithPath(String path)
    {
        DebugLog.trace();
        DebugLog.logValue("image_file", (Object) path);
        boolean moreVal = ActivityValues.getBoolean(this , BITMAP_REQUEST_CODE);
        if (!moreVal)
        {
            DebugLog.trace();
            Uri uri = Uri.parse(path);

            Intent i = new Intent(this, resultActivityClass);
            i.setData(uri);
            startActivity(i);
        }
    }

    /**
     * Does the same hand-off for a URI from the model or Facebook picker, but URI_REQUEST_CODE
     * decides whether it runs.
     */
    public void launchEditor(Uri uri)
    {
        Object moreVal = ActivityValues.getValue(this , URI_REQUEST_CODE);
        boolean useBitmap = ActivityValues.toBoolean(moreVal);
        if (!useBitmap)
        {
            DebugLog.trace();
            Intent i = new Intent(this, resultActivityClass);
            i.setData(uri);
            startActivity(i);
        }
    }

    public void handleCameraResult(CameraHelper2 cameraHelper , int requestCode, int resultCode, Intent data)
    {
        // Like launchEditorWithPath, this is gated by BITMAP_REQUEST_CODE. When no result class is
        // set, only a trace is logged.
        boolean moreVal = ActivityValues.getBoolean(this , BITMAP_REQUEST_CODE);
        if (!moreVal)
        {
            if (PhotoSelectActivity.resultActivityClass == null)
            {
                DebugLog.trace();
            }
            else
            {
                DebugLog.trace();
                Intent i = new Intent(this, resultActivityClass);
                // Uses the field, which onActivityResult assigned just before calling here, so it
                // is the same object as the cameraHelper parameter.
                i.setData(Uri.parse(this.cameraHelper.getResultPath(this, requestCode, resultCode, data)));
                startActivity(i);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "resultCode = " + resultCode);
        // FacebookManager gets the first chance, and when it reports the result as handled nothing
        // else runs.
        if (!FacebookManager.handleActivityResult(this, requestCode, resultCode, data))
        {
            // Cancelled results are dropped for every source.
            if (resultCode != Activity.RESULT_CANCELED) {
                // A fresh helper is built here only so its requestCode can be compared, and the
                // GalleryUtils below is used the same way.
                cameraHelper = new CameraHelper2(this);
                if (requestCode == cameraHelper.requestCode )
                    handleCameraResult(cameraHelper , requestCode , resultCode , data);
                else {
                    albumPicker = new GalleryUtils(this , this);
                    // Model (1) and Facebook picker results need RESULT_OK and carry the image as
                    // the intent's data URI.
                    if ((requestCode == PickSource.Model.ordinal() || requestCode == FacebookManager.PHOTO_PICKER_REQUEST) && resultCode == Activity.RESULT_OK) {
                        launchEditor(data.getData());
                    } else if (resultCode == Activity.RESULT_OK && requestCode == albumPicker.requestCode) {
                        // GalleryUtils resolves the album result and hands a path to this
                        // listener, which forwards it to launchEditorWithPath.
                        albumPicker.onActivityResult(requestCode, resultCode, data, new GalleryUtils.PathListener() {
                            @Override public void onError(String path) {
                                launchEditorWithPath(path);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        // Back finishes this screen and then ends the whole app process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
