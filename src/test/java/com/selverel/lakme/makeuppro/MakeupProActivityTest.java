/*
 * Drives the makeover activity through its wheel, slider and bottom buttons, checking each product
 * tap against the catalog's selection and FaceFeatures' effect parameters, and takes each capture
 * mode through its outside app by faking that app's answer. tap and openSlot find a section or
 * product on whichever wheel ring is visible, and other suites reuse them by setting activity.
 * Capture tests end when the tracker on the GL thread reports a valid result, polled through
 * idleUntil, and the social media tests use a local server and canned Facebook responses that
 * signOut clears.
 */
package com.selverel.lakme.makeuppro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.facebook.Session;
import com.ralnedex.lakmemup1.StudioServerAccess;
import com.selverel.lakme.makeuppro.common.UserInfo;
import com.selverel.lakme.makeuppro.layout.WheelMenuLayout.WheelSection;
import com.selverel.lakme.makeuppro.widgets.wheel.WheelMenu;
import com.selverel.libs.facebook.FriendPickerActivity;
import com.selverel.libs.facebook.PhotoPickerActivity;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingViewTest;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.utils.GalleryApp;
import com.selverel.server.LocalServerAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/** The makeover as LoginActivity starts it: the wheel, its slider, undo and reset, and each capture mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MakeupProActivityTest {
    MakeupProActivity activity;
    /**
     * Kept for lifecycle steps, such as the pause and resume in the gallery test.
     */
    org.robolectric.android.controller.ActivityController<MakeupProActivity> controller;

    @Before public void start() {
        StartTest.setUpDevice(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MakeupProActivity.class);
        intent.putExtra(UserInfo.EXTRA_FIRST_NAME, "").putExtra(UserInfo.EXTRA_PLATFORM, 0).putExtra(UserInfo.EXTRA_USER_ID, "null");
        controller = Robolectric.buildActivity(MakeupProActivity.class, intent).setup().visible();
        activity = controller.get();
        // Drains the looper so work posted during startup has run before a test begins.
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the item on the shown wheel that carries this section or product, as a finger would. */
    void tap(Object item) {
        // Searches the visible WheelMenu children for one whose items contain item by equals,
        // selects it there and drains the looper so the tap's effects have run.
        for (int i = 0; i < activity.wheel.getChildCount(); i++) {
            View child = activity.wheel.getChildAt(i);
            if (child instanceof WheelMenu && child.getVisibility() == View.VISIBLE && ((WheelMenu) child).getItemData() != null) {
                int index = Arrays.asList(((WheelMenu) child).getItemData()).indexOf(item);
                if (index >= 0) {
                    ((WheelMenu) child).selectItem(index, true);
                    shadowOf(getMainLooper()).idle();
                    return;
                }
            }
        }
        // Fails loudly when the item is not reachable from the wheel's current state.
        throw new AssertionError("not on a shown wheel: " + item);
    }

    /**
     * Taps the parent and then the section, and returns the first item of the first visible ring
     * whose items are products, the ring that the section opened.
     */
    ProductsData openSlot(WheelSection parent, WheelSection section) {
        tap(parent);
        tap(section);
        for (int i = 0; i < activity.wheel.getChildCount(); i++) {
            View child = activity.wheel.getChildAt(i);
            if (child instanceof WheelMenu && child.getVisibility() == View.VISIBLE && ((WheelMenu) child).getItemData() != null
                    && ((WheelMenu) child).getItemData()[0] instanceof ProductsData) {
                return (ProductsData) ((WheelMenu) child).getItemData()[0];
            }
        }
        throw new AssertionError("no product wheel for " + section);
    }

    /**
     * Clicks by id, then drains the main looper so work posted by the click has run.
     */
    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test public void aSwatchAppliesTheProductAndATapAgainRemovesIt() {
        ProductsData lipstick = openSlot(WheelSection.LIPS, WheelSection.LIPSTICK);
        tap(lipstick);
        assertTrue(activity.catalog.getSelectedProducts().contains(lipstick));
        assertTrue(activity.faceFeatures.lipstickParams.enable);
        // tar_r must equal the red channel of the product's minValue.
        assertEquals(Color.red(lipstick.minValue), activity.faceFeatures.lipstickParams.tar_r);
        assertEquals(75 / 110f, activity.faceFeatures.lipstickParams.scale, 1e-4);

        // A second tap on the same swatch toggles it off.
        tap(lipstick);
        assertFalse(activity.catalog.getSelectedProducts().contains(lipstick));
        assertFalse(activity.faceFeatures.lipstickParams.enable);
    }

    @Test public void theSliderSetsTheIntensityAndUndoRestoresIt() {
        ProductsData lipstick = openSlot(WheelSection.LIPS, WheelSection.LIPSTICK);
        tap(lipstick);
        assertTrue(activity.intensitySlider.isSliderShown());
        SeekBar seekBar = find(activity.intensitySlider, SeekBar.class);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to end
        // the drag as a finger would.
        seekBar.setProgress(90);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(112 / 110f, activity.faceFeatures.lipstickParams.scale, 1e-4);

        // Undo reverts the intensity but keeps the lipstick selected.
        click(R.id.makeup_bottom_undo);
        assertTrue(activity.catalog.getSelectedProducts().contains(lipstick));
        assertEquals(75 / 110f, activity.faceFeatures.lipstickParams.scale, 1e-4);
    }

    @Test public void undoStepsBackAProductAndResetClearsAll() {
        ProductsData lipstick = openSlot(WheelSection.LIPS, WheelSection.LIPSTICK);
        tap(lipstick);
        // Back to the main ring so the face section can be opened.
        activity.wheel.resetToMain();
        ProductsData blush = openSlot(WheelSection.FACE, WheelSection.FACE_BLUSH);
        tap(blush);
        assertTrue(activity.faceFeatures.blushParams.enable);

        click(R.id.makeup_bottom_undo);
        // Undo removes only the last product, the blush.
        assertEquals(1, activity.catalog.getSelectionCount());
        assertTrue(activity.catalog.getSelectedProducts().contains(lipstick));
        assertFalse(activity.faceFeatures.blushParams.enable);
        assertTrue(activity.faceFeatures.lipstickParams.enable);

        click(R.id.makeup_bottom_reset);
        assertEquals(0, activity.catalog.getSelectionCount());
        assertFalse(activity.faceFeatures.lipstickParams.enable);
        // Reset also leaves nothing to undo.
        assertFalse(activity.catalog.getSelection().canUndo());
    }

    // ---- capture modes: each reaches the makeover with face points ----

    /** The GL thread draws until the activity has the tracker's points. */
    void drawUntilFacePoints() throws InterruptedException {
        // Set once the tracker reports; the result must also be a valid face track.
        LocalServerAccess.idleUntil(() -> activity.faceResult != null);
        assertTrue(activity.faceResult.isFaceTrackResultValid());
    }

    /** A skin-coloured face on a dark background. */
    static Bitmap facePhoto() {
        // 240 by 320 with an oval from (40, 60) to (200, 280), centred at (120, 170); other tests
        // rely on these sizes and the skin colour.
        Bitmap photo = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 40, 60));
        Paint skin = new Paint();
        skin.setColor(Color.rgb(210, 160, 130));
        new Canvas(photo).drawOval(40, 60, 200, 280, skin);
        return photo;
    }

    /** The face photo saved where a gallery app would have it. */
    static File facePhoto(File file) throws Exception {
        // PNG is lossless, so the quality argument has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            facePhoto().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Delivers RESULT_OK for the given request, then waits up to 300 rounds of idle plus a 10 ms
     * sleep, about 3 s, for the photo; it returns quietly on timeout, so callers check the
     * drawable themselves.
     */
    void answer(ShadowActivity.IntentForResult request, Intent result) throws InterruptedException {
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        for (int i = 0; i < 300 && activity.photoView.getDrawable() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The mode, a shown still and a valid tracking result.
     */
    void assertStill(MakeupProActivity.CaptureMode mode) throws InterruptedException {
        assertEquals(mode, activity.captureMode);
        assertNotNull(activity.photoView.getDrawable());
        drawUntilFacePoints();
    }

    @Test public void realTimeTracksTheCameraFramesAndSwitchTurnsToTheOtherCamera() throws Exception {
        assertEquals(MakeupProActivity.CaptureMode.REAL_TIME, activity.captureMode);
        // The camera sits two levels deep in private fields both named mCamera, read with field().
        Camera camera = (Camera) field(field(activity.faceTrackingView, "mCamera"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Feeds a face frame of the preview size through the preview callback, as the camera
        // would.
        shadowOf(camera).invokePreviewCallback(FaceTrackingViewTest.faceFrame(size.width, size.height));
        drawUntilFacePoints();

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back camera with id 1, so switching has one to open.
        ShadowCamera.addCameraInfo(1, back);
        click(R.id.makeup_bottom_switch);
        // The facing field is compared through its string form, so the test need not know its
        // type.
        assertEquals("BACK", String.valueOf(field(activity.faceTrackingView, "mCameraFacingOrientation")));
    }

    @Test public void modelBringsItsPhotoAndFacePoints() throws Exception {
        click(R.id.makeup_mode_model);
        click(R.id.select_model_select_button);
        FacePoints2 points = activity.facePoints;
        assertTrue(points.isValid());
        // Exact values from the model's stored points, with zero tolerance.
        assertEquals(170f, points.getPoint(0).x, 0f);
        assertEquals(400f, points.getPoint(FacePoints2.MOUTH_START).y, 0f);
        assertStill(MakeupProActivity.CaptureMode.MODEL);
    }

    @Test public void takePhotoTracksTheCameraAppsPhoto() throws Exception {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, cameraApp);
        assertEquals(34, activity.getApplicationInfo().targetSdkVersion); // the manifest's target
        click(R.id.makeup_mode_take_photo);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The camera app must be granted write access to the output URI.
        assertTrue((request.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The typed getParcelableExtra overload exists from API 33, below the target of 34.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // A content URI rather than a file URI, so another app can write it under the grant.
        assertEquals("content", output.getScheme());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { // the camera app writes its photo there
            facePhoto().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The answer carries no data; the photo is read from the output URI.
        answer(request, new Intent());
        assertStill(MakeupProActivity.CaptureMode.TAKE_PHOTO);
    }

    /** Taps Gallery with a gallery app installed; gives its pick request. */
    ShadowActivity.IntentForResult openGallery() {
        // Same fake gallery app as the finalise suite's choose helper, so the Gallery tap starts a
        // request.
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new android.content.pm.ActivityInfo();
        galleryApp.activityInfo.packageName = "com.example.gallery";
        galleryApp.activityInfo.name = "Gallery";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), galleryApp);
        click(R.id.makeup_mode_gallery);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test public void galleryTracksThePickedPhoto() throws Exception {
        // GalleryApp.picked builds the pick result from the saved file.
        answer(openGallery(), GalleryApp.picked(facePhoto(new File(activity.getCacheDir(), "picked.png"))));
        assertStill(MakeupProActivity.CaptureMode.GALLERY);
        // Home and back: the still's session starts again
        controller.pause().stop().restart().start().resume();
        // Cleared so drawUntilFacePoints waits for a result from the restarted session.
        activity.faceResult = null;
        drawUntilFacePoints();
    }

    /** A picked file that is no image: the makeover falls back to the live camera instead of waiting. */
    @Test public void galleryFallsBackToTheCameraWhenThePickIsNoImage() throws Exception {
        File notAPhoto = new File(activity.getCacheDir(), "notes.png");
        // Text bytes under a .png name, so only decoding can tell it is no image.
        Files.write(notAPhoto.toPath(), "not an image".getBytes("UTF-8"));
        answer(openGallery(), GalleryApp.picked(notAPhoto));
        // The fallback leaves live mode on and no still shown.
        assertEquals(MakeupProActivity.CaptureMode.REAL_TIME, activity.captureMode);
        assertNull(activity.photoView.getDrawable());
    }

    @Test public void socialMediaTracksTheGooglePlusPhoto() throws Exception {
        click(R.id.makeup_mode_social_media);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // With no Facebook sign-in done, the pick request targets the Google+ app's package.
        assertEquals("com.google.android.apps.plus", request.intent.getPackage());
        answer(request, new Intent().setData(Uri.fromFile(facePhoto(new File(activity.getCacheDir(), "plus.png")))));
        assertStill(MakeupProActivity.CaptureMode.SOCIAL_MEDIA);
    }

    @Test public void socialMediaBringsAFacebookFriendsPhoto() throws Exception {
        LocalServerAccess.start(); // the user API that the sign-in reaches
        String photo = Uri.fromFile(facePhoto(new File(activity.getCacheDir(), "friend.png"))).toString();
        // The facebook.account property holds canned Graph responses keyed by path: the signed-in
        // user, one friend with id 300, that friend's profile album 202 and one photo whose source
        // is the local file.
        System.setProperty("facebook.account", MenuScreensTest.account("{\"me\":{\"id\":\"100\",\"name\":\"Asha Rao\"},"
                + "\"me/friends\":{\"data\":[{\"id\":\"300\",\"name\":\"Meera\"}]},"
                + "\"300/albums\":{\"data\":[{\"id\":\"202\",\"name\":\"Profile Pictures\",\"type\":\"profile\"}]},"
                + "\"202/photos\":{\"data\":[{\"source\":\"" + photo + "\",\"picture\":\"" + photo + "\"}]}}"));
        // Signing in from the profile popup sends social media mode through the friend picker.
        activity.loginFlow.profileLoginPopup.show();
        click(R.id.profile_fb_login_button);
        click(R.id.makeup_mode_social_media);

        ShadowActivity.IntentForResult friendRequest = shadowOf(activity).getNextStartedActivityForResult();
        // The picker runs as its own activity built from the request, and its result is handed
        // back by hand with receiveResult.
        FriendPickerActivity friends = Robolectric.buildActivity(FriendPickerActivity.class, friendRequest.intent).setup().get();
        ((ListView) ((ViewGroup) friends.findViewById(com.selverel.libs.facebook.R.id.friend_picker_fragment)).getChildAt(0)).performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(friendRequest.intent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());

        ShadowActivity.IntentForResult photoRequest = shadowOf(activity).getNextStartedActivityForResult();
        // The photo request carries the chosen friend's id, 300, as its data URI.
        assertEquals(Uri.parse("300"), photoRequest.intent.getData());
        PhotoPickerActivity album = Robolectric.buildActivity(PhotoPickerActivity.class, photoRequest.intent).setup().get();
        GridView grid = (GridView) album.findViewById(com.selverel.libs.facebook.R.id.gridView1);
        // The album grid gets its adapter once the canned photos are loaded.
        StudioServerAccess.idleUntil(() -> grid.getAdapter() != null);
        grid.performItemClick(null, 0, 0);
        // The picker finishes after the pick, and then its result intent is ready.
        StudioServerAccess.idleUntil(album::isFinishing);
        answer(photoRequest, shadowOf(album).getResultIntent());
        assertStill(MakeupProActivity.CaptureMode.SOCIAL_MEDIA);
    }

    /**
     * Clears the static Facebook session and the account property, so the next test starts without
     * them.
     */
    @After public void signOut() {
        Session.setActiveSession(null);
        System.clearProperty("facebook.account");
    }

    /**
     * Depth-first, first match in child order, the root itself included.
     */
    static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads a field declared on the object's own class; getDeclaredField does not find one
     * inherited from a superclass.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
