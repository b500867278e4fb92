/*
 * Runs the makeover screen, where makeup is drawn over either a live camera feed or a still photo.
 * The tracking view reports face points to onPointsUpdate, which passes them to FaceFeatures. For
 * a still, the points that FaceDetectView, a stock model's file or AdjustView wrote into the
 * shared facePoints take over once facePointsReady is set. The wheel and the catalog share the
 * product selection: changes from the wheel are drawn by the toggle and select handlers, and the
 * others by applySelection. After each user change, saveUndoState records a snapshot for UNDO and
 * RESET. Drop-menu screens, the in-app Beauty Studio fragments, the cart web view and the login
 * popups are all stacked over the camera in a single view tree that onCreate builds.
 */
package com.selverel.lakme.makeuppro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.ralnedex.lakmemup1.article.ArticleActionListener;
import com.ralnedex.lakmemup1.article.ArticleSelectionListener;
import com.ralnedex.lakmemup1.article.DiyFragment;
import com.ralnedex.lakmemup1.article.StudioFragment;
import com.ralnedex.lakmemup1.c.ErrorCallback;
import com.selverel.gcmclient.GCMClient;
import com.selverel.lakme.makeuppro.common.LookSettings;
import com.selverel.lakme.makeuppro.common.ProductCatalog;
import com.selverel.lakme.makeuppro.common.SavedLook;
import com.selverel.lakme.makeuppro.common.UserInfo;
import com.selverel.lakme.makeuppro.common.UserSession;
import com.selverel.lakme.makeuppro.layout.EmailBAPopup;
import com.selverel.lakme.makeuppro.layout.FinaliseLayout;
import com.selverel.lakme.makeuppro.layout.IntensitySlider;
import com.selverel.lakme.makeuppro.layout.LooksLayout;
import com.selverel.lakme.makeuppro.layout.ProductRecommendationDialog;
import com.selverel.lakme.makeuppro.ralnedex.ShareLookApi;
import com.selverel.libs.files.FileCallbacks;
import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;
import com.selverel.libs.signin.ImageSharer;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.makeup.base.widgets.FaceDetectView;
import com.selverel.makeup.base.widgets.adjustview.AdjustView;
import com.selverel.lakme.makeuppro.layout.SelectModelLayout;
import com.selverel.lakme.makeuppro.layout.WheelMenuLayout;
import com.selverel.lakme.makeuppro.profile.ColorAverager;
import com.selverel.lakme.makeuppro.profile.ProfileLoginPopup;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.ralnedex.UserApi;
import com.selverel.lakme.makeuppro.util.EventTracker;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.lifecycle.LifecycleHelper;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.livefacetracking.container.FaceTrackingResult;
import com.selverel.libs.livefacetracking.facetracker.mfe.MFEFaceTracker;
import com.selverel.libs.livefacetracking.widgets.FacePointsUpdateListener;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingView;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.mfaam.FaceFeatures;
import com.selverel.libs.bitmap.BitmapLoader;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.ralnedex.lakmemup1.article.ArticleDetailsFragment;
import com.ralnedex.lakmemup1.article.ArticleListFragment;
import com.ralnedex.lakmemup1.d.AppConstants;
import com.selverel.lakme.makeuppro.layout.AboutUsLayout;
import com.selverel.lakme.makeuppro.layout.FAQLayout;
import com.selverel.lakme.makeuppro.layout.tutorial.TutorialPopup;
import com.selverel.lakme.makeuppro.layout.tutorial.TutorialView;
import com.selverel.lakme.makeuppro.profile.ProfileAccountInfo;
import com.selverel.lakme.makeuppro.profile.ProfileLayout;
import com.selverel.lakme.makeuppro.profile.ProfileQuestionLayout;
import com.selverel.lakme.makeuppro.ralnedex.RalnedexLakmeStudioWrapper;
import com.selverel.lakme.makeuppro.ralnedex.YoutubeController;
import com.selverel.lakme.makeuppro.ralnedex.YoutubeOverlay;
import com.selverel.lakme.makeuppro.widgets.BasicPopup;
import com.selverel.lakme.makeuppro.widgets.DropMenu;
import com.selverel.lakme.makeuppro.widgets.LakmeWebView;
import com.selverel.libs.signin.GoogleSignInHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * The makeover screen: the live camera or a still photo with the makeup wheel over it, the bottom
 * bar and the popups of the login flow. Started by LoginActivity with the user's details as extras.
 */
public class MakeupProActivity extends SignalActivity implements EmailBAPopup.PopupListener, Session.StatusCallback,
        ProfileLoginPopup.ProfileLoginListener, StudioFragment.StudioListener, DiyFragment.DiySectionListener,
        ArticleSelectionListener, ArticleActionListener, ErrorCallback, WheelMenuLayout.Listener,
        ProductCatalog.CatalogListener, PhotoPicker.PhotoListener, SelectModelLayout.OnModelSelectedListener,
        LooksLayout.LooksListener, FinaliseLayout.ActionListener, FacePointsUpdateListener,
        FaceFeatures.FaceFeatureDelegate, FaceTrackingView.CaptureFrameListener, AdjustView.Listener,
        ProductRecommendationDialog.ApplyListener, FaceDetectView.Callback,
        ProfileLayout.ProfileLayoutListener, ProfileQuestionLayout.OnSubmitListener,
        RalnedexLakmeStudioWrapper.OnCloseListener {

    /**
     * bindButtons pairs each value with a button id by position, so this order must match its
     * barIds array.
     */
    public enum BottomBarButton { SWITCH, RESET, FINALISE, UNDO, STUDIO, ADJUST }

    /**
     * The order must match modeIds in bindButtons, which picks values()[i] for the i-th id.
     */
    public enum CaptureMode { REAL_TIME, TAKE_PHOTO, SOCIAL_MEDIA, GALLERY, MODEL }

    /** The screen the analytics events are reported under. */
    public static String currentScreen = "makeover";

    /**
     * This is true when the device has either camera. It picks REAL_TIME or MODEL as the starting
     * mode and as the fallback after a failed photo.
     */
    public boolean faceTrackingEnabled;
    /**
     * One popup serves instant looks, products used and saved looks; callers set its mode before
     * calling show.
     */
    public LooksLayout looksLayout;

    /**
     * This is built in onCreate after initMenuScreens. Its popups (emailPopup, profileLoginPopup,
     * alertPopup, productRecommendationDialog) are used directly by the handlers below.
     */
    LoginFlowController loginFlow;
    /**
     * This exists only if registration was enabled during onCreate; otherwise it stays null, which
     * is why onDestroy checks it.
     */
    GCMClient gcmClient;
    PhotoPicker photoPicker;
    /**
     * Holds the products, looks, saved photos and the selection with its undo history. It reports
     * changes back through the CatalogListener methods, with an origin object.
     */
    ProductCatalog catalog;
    UserSession userSession;
    /**
     * Collects the skin samples that FaceFeatures reports; onRescan reads their average.
     */
    ColorAverager skinTone = new ColorAverager();

    FaceTrackingView faceTrackingView;
    FaceFeatures faceFeatures;
    /**
     * The last tracking result. startStill clears it so that a result from the previous session is
     * not kept.
     */
    FaceTrackingResult faceResult;
    /**
     * A single instance is shared and filled in place by FaceDetectView, photoPicker.loadFaceData
     * and AdjustView. onPointsUpdate reads it only while facePointsReady is true.
     */
    FacePoints2 facePoints = new FacePoints2();
    /** facePoints hold the still's face (found, chosen, loaded or adjusted): its makeup follows them. */
    boolean facePointsReady;
    ImageView photoView;
    WheelMenuLayout wheel;
    IntensitySlider intensitySlider;
    FinaliseLayout finaliseLayout;
    AdjustView adjustView;
    FaceDetectView faceDetectView;
    SelectModelLayout selectModelLayout;
    /**
     * Null until setCaptureMode or startStill runs. MODEL is set only by onModelSelected through
     * startStill, never by setCaptureMode.
     */
    CaptureMode captureMode;

    /**
     * Sends each push token it is handed to UserApi.captureDevice; the result and message
     * callbacks ignore what they receive.
     */
    final GCMClient.Listener gcmListener = new GCMClient.Listener() {
        public boolean shouldSendToken(String token) {
            UserApi.captureDevice(token);
            return true;
        }

        public void onRegistrationResult(boolean success) {
        }

        public void onMessage(Bundle data, GCMClient.MessageType messageType) {
        }
    };

    /**
     * The order matters: userSession comes from the intent before anything reads it, the catalog
     * exists before the wheel and the looks popup get it, and setCaptureMode runs last because it
     * needs photoView, the tracking view, the picker and the model picker.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_makeup_pro);
        EventTracker.setContext(this);
        AnalyticsTracker.init(this);
        MenuState.initFlags();
        PermissionHelper.setActivity(this);

        takeUser(getIntent());

        catalog = new ProductCatalog(this);
        catalog.setListener(this);
        // Products and looks are loaded before the catalog is handed to the wheel and the looks
        // popup a few steps later.
        catalog.loadProducts("ralnedex/products.json");
        catalog.loadLooks("ralnedex/looks.json");
        catalog.loadPhotos();

        photoPicker = new PhotoPicker(this, this);
        // Activity results, such as the camera or gallery answers, reach the picker through this
        // lifecycle signal instead of an onActivityResult override.
        getSignals().connect(LifecycleHelper.ON_ACTIVITY_RESULT, photoPicker);

        photoView = (ImageView) findViewById(R.id.makeup_photo);
        faceTrackingView = (FaceTrackingView) findViewById(R.id.makeup_face_tracking);
        // The tracker must be set before startLiveSession or startStaticSession runs.
        faceTrackingView.setFaceTracker(new MFEFaceTracker(this));
        faceTrackingView.setToReceiveSignals(this);
        // back from Home or another app, the live camera or the still is tracked again
        faceTrackingView.setSessionOnResumeCondition(FaceTrackingView.StartPreviousSessionOnResumeConditions.START_LIVE_AND_STATIC_ON_RESUME);
        // Each frame's points come back to onPointsUpdate; FaceFeatures then reports skin samples
        // through storeSkinToneData.
        faceTrackingView.setPointsListener(this);
        faceFeatures = new FaceFeatures(faceTrackingView);
        faceFeatures.setFaceFeatureDelegate(this);
        // On a device without a camera this is false, and the screen opens on the model picker.
        faceTrackingEnabled = faceTrackingView.hasFrontCamera() || faceTrackingView.hasBackCamera();

        intensitySlider = (IntensitySlider) findViewById(R.id.makeup_intensity_slider);
        wheel = (WheelMenuLayout) findViewById(R.id.makeup_wheel);
        // The wheel owns the per-subcategory intensities that applySelection reads back with
        // getIntensities.
        wheel.setIntensitySlider(intensitySlider);
        wheel.setProductController(catalog);
        wheel.setListener(this);

        looksLayout = (LooksLayout) findViewById(R.id.makeup_looks_layout);
        looksLayout.setCatalog(catalog);
        looksLayout.setListener(this);
        finaliseLayout = (FinaliseLayout) findViewById(R.id.makeup_finalise_layout);
        finaliseLayout.setActionListener(this);
        // This connects the finalise screen and its children to this activity's lifecycle signals.
        LifecycleHelper.attachRecursive(this, getSignals(), finaliseLayout);
        adjustView = (AdjustView) findViewById(R.id.makeup_adjust);
        adjustView.setListener(this);
        faceDetectView = (FaceDetectView) findViewById(R.id.makeup_face_detect);
        faceDetectView.setCallback(this);
        selectModelLayout = (SelectModelLayout) findViewById(R.id.makeup_select_model);
        selectModelLayout.setDismissListener(this);

        // Called only after every view the click handlers use has been looked up.
        bindButtons();

        // The menu screens are added to the parent of the alert popup, so they share a stacking
        // order with the login popups.
        initMenuScreens((ViewGroup) findViewById(R.id.alert_content_popup).getParent());
        loginFlow = new LoginFlowController(this);
        loginFlow.loadPermissions();
        loginFlow.waitForRegistration();
        // registrationEnabled is read right after the login flow is set up. If it is false at this
        // point, no GCMClient is created and this activity registers no push receivers.
        if (LakmeApiManager.registrationEnabled) {
            gcmClient = new GCMClient(getString(R.string.gcm_sender_id), this, gcmListener);
            gcmClient.registerReceivers(this);
        }

        // The answer arrives in onRequestPermissionsResult, which tells the tracking view once the
        // camera is allowed.
        PermissionHelper.requestPermissions(PermissionHelper.PermissionRequest.TRACKING);
        setCaptureMode(faceTrackingEnabled ? CaptureMode.REAL_TIME : CaptureMode.MODEL);
    }

    /**
     * Pairs each id with the enum value at the same index. Example: the fourth mode id,
     * makeup_mode_gallery at index 3, gets GALLERY. An id array longer than its enum would throw
     * from values()[i].
     */
    void bindButtons() {
        final int[] modeIds = { R.id.makeup_mode_real_time, R.id.makeup_mode_take_photo, R.id.makeup_mode_social_media,
                R.id.makeup_mode_gallery, R.id.makeup_mode_model };
        for (int i = 0; i < modeIds.length; i++) {
            // A final copy per iteration so that each anonymous listener keeps its own mode.
            final CaptureMode mode = CaptureMode.values()[i];
            findViewById(modeIds[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AnalyticsTracker.trackModeMenuSelected(mode);
                    setCaptureMode(mode);
                }
            });
        }
        final int[] barIds = { R.id.makeup_bottom_switch, R.id.makeup_bottom_reset, R.id.makeup_bottom_finalise,
                R.id.makeup_bottom_undo, R.id.makeup_bottom_studio, R.id.makeup_bottom_adjust };
        for (int i = 0; i < barIds.length; i++) {
            final BottomBarButton button = BottomBarButton.values()[i];
            findViewById(barIds[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBottomBarButton(button);
                }
            });
        }
    }

    /**
     * SWITCH turns to the other camera, UNDO and RESET step the catalog's selection back. FINALISE,
     * STUDIO and ADJUST open their screens.
     */
    void onBottomBarButton(BottomBarButton button) {
        // Each press is reported before it is handled, including a SWITCH that does nothing
        // because a still is showing.
        AnalyticsTracker.trackActivityAction(button);
        switch (button) {
            case SWITCH:
                // Only the live camera can switch; with a still photo, SWITCH has no effect.
                if (captureMode == CaptureMode.REAL_TIME) {
                    faceTrackingView.switchCamera();
                }
                break;
            case UNDO:
                // UNDO and RESET work on the catalog's selection snapshots, which saveUndoState
                // records.
                catalog.getSelection().undo();
                break;
            case RESET:
                catalog.getSelection().reset();
                break;
            case FINALISE:
                finalise();
                break;
            case ADJUST:
                adjust();
                break;
            case STUDIO:
                // A new StudioFragment becomes the studio's base screen, outside the back stack.
                openStudio(new StudioFragment());
                break;
            default:
                break;
        }
    }

    /** Starts the live camera, or asks the picker for a still photo of the given kind. */
    public void setCaptureMode(CaptureMode mode) {
        // The choice is reported even for MODEL, where captureMode stays as it was until a model
        // is picked.
        AnalyticsTracker.trackImageModeSelected(mode);
        switch (mode) {
            case REAL_TIME:
                // This clears the still from photoView so that the live preview is not hidden
                // behind it.
                captureMode = mode;
                currentScreen = "makeover_live";
                photoView.setImageDrawable(null);
                faceTrackingView.startLiveSession();
                break;
            case TAKE_PHOTO:
                // captureMode is set before the photo arrives; onPhotoLoaded passes this value on
                // to startStill.
                captureMode = mode;
                photoPicker.initCamera();
                break;
            case GALLERY:
                captureMode = mode;
                photoPicker.registerListener();
                break;
            case SOCIAL_MEDIA:
                captureMode = mode;
                // With an active Facebook session the photo comes from Facebook; with none, it
                // comes from Google+.
                if (Session.getActiveSession() != null) {
                    photoPicker.pickFromFacebook();
                } else {
                    photoPicker.pickFromGooglePlus();
                }
                break;
            case MODEL:
                // Only the picker opens here. Dismissing it without a choice leaves the previous
                // mode and view as they were.
                selectModelLayout.show();
                break;
        }
    }

    /** A still photo: shown at once, and tracked by the view's static session for the makeup. */
    void startStill(CaptureMode mode, Bitmap photo) {
        // Clearing facePointsReady makes onPointsUpdate use the tracker's own static result until
        // detection, adjustment or a model's data marks facePoints as ready.
        captureMode = mode;
        currentScreen = "makeover_photo";
        faceResult = null;
        facePointsReady = false;
        photoView.setImageBitmap(photo);
        // The photo shows at once in photoView, while the static session tracks the same bitmap
        // for the makeup.
        faceTrackingView.startStaticSession(photo);
    }

    /** The user that LoginActivity hands on (the anonymous user after a sign-out). */
    void takeUser(Intent intent) {
        // A fresh session is made on each call. Missing extras give null strings, and TYPE_NONE as
        // the login type.
        userSession = new UserSession();
        userSession.userInfo = new UserInfo();
        userSession.userInfo.firstName = intent.getStringExtra(UserInfo.EXTRA_FIRST_NAME);
        userSession.userInfo.lastName = intent.getStringExtra(UserInfo.EXTRA_LAST_NAME);
        userSession.userInfo.email = intent.getStringExtra(UserInfo.EXTRA_EMAIL);
        userSession.userInfo.loginType = intent.getIntExtra(UserInfo.EXTRA_PLATFORM, UserInfo.TYPE_NONE);
        userSession.userInfo.platformId = intent.getStringExtra(UserInfo.EXTRA_PLATFORM_ID);
        userSession.userInfo.userId = intent.getStringExtra(UserInfo.EXTRA_USER_ID);
    }

    /** singleTask: LoginActivity's start comes back here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this start and not the
        // first one.
        setIntent(intent);
        takeUser(intent);
    }

    /** LoginActivity signs out of the platform; a signed-in account is cleared and the login prompt offered again. */
    public void logout() {
        // Only a signed-in account is cleared and its SIGN_OUT item hidden. LoginActivity is
        // started either way, with the current login type as an extra.
        ProfileAccountInfo account = ProfileAccountInfo.getInstance();
        if (account.isSignedIn()) {
            account.clear();
            MenuState.setItemVisible(MenuState.MenuItem.SIGN_OUT.ordinal(), false);
            loginFlow.loginPopupActive = false;
            loginFlow.waitForRegistration();
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(UserInfo.EXTRA_PLATFORM, userSession.userInfo.loginType);
        startActivity(intent);
    }

    /** The selection with each product at its slot's intensity, as the wheel applies them; a still is drawn again. */
    void applySelection() {
        // Each selected product is copied so that scaling never changes the catalog's own
        // instance. Example: a product with subCategory 2 and intensities[2] = 0.5 gets a copy
        // scaled by 0.5. The intensities array must therefore cover every subCategory index in
        // use.
        ArrayList<ProductsData> products = new ArrayList<>();
        float[] intensities = wheel.getIntensities();
        for (ProductsData product : catalog.getSelectedProducts()) {
            ProductsData copy = product.copy();
            copy.scaleSize(intensities[product.subCategory]);
            copy.opacity = ProductsData.getSubType(product.subCategory);
            copy.duration = ProductsData.defaultLevel(product.subCategory);
            products.add(copy);
        }
        // The whole list replaces the drawn products in one step. requestRender redraws a still as
        // well, which gets no new frames by itself.
        faceFeatures.setParams(products);
        faceTrackingView.requestRender();
    }

    void saveUndoState() {
        // The selection is copied into a new ordered set, so later changes to the selection do not
        // alter the stored snapshot.
        catalog.getSelection().saveState(new LinkedHashSet<>(catalog.getSelectedProducts()), wheel.getIntensities());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission result triggers this check, whatever the request code. The camera is told
        // only when every TRACKING permission is held.
        if (PermissionHelper.hasPermissions(PermissionHelper.PermissionRequest.TRACKING.getPermissions())) {
            faceTrackingView.cameraPermissionGranted();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when registration was off during onCreate.
        if (gcmClient != null) {
            gcmClient.unregisterReceivers(this);
        }
        // The tracking view is closed before the activity's own teardown.
        faceTrackingView.close();
        super.onDestroy();
    }

    // ---- face ----

    @Override
    public void onPointsUpdate(FaceTrackingResult result, ResultType type) {
        // Kept for later use; startStill resets it to null.
        faceResult = result;
        // Height is passed before width.
        faceFeatures.setDims(result.frame.height, result.frame.width);
        // Example: for a still after detection finished, type is STATIC and facePointsReady is
        // true, so FaceFeatures gets the result with facePoints in place of the tracker's points.
        // Live frames, or a still still being detected, pass the result unchanged.
        faceFeatures.updatePoints(type == ResultType.STATIC && facePointsReady ? FaceFeatures.withPoints(result, facePoints) : result);
    }

    @Override
    public void storeSkinToneData(float[] skinRGB) {
        // The array is cloned because the caller may reuse its buffer for the next sample.
        skinTone.addSample(skinRGB.clone());
    }

    // ---- photos ----

    @Override
    public void onPhotoLoaded(PhotoPicker picker, Bitmap photo) {
        // startStill gets the mode set when the picker was opened (TAKE_PHOTO, GALLERY or
        // SOCIAL_MEDIA). Detection then runs on the same photo, with onDetectionStarted and
        // onDetectionFinished bracketing it.
        startStill(captureMode, photo);
        faceDetectView.detectFaces(photo, facePoints);
    }

    @Override
    public void onPhotoFailed(PhotoPicker picker) {
        // Falls back to the default mode. On a device without a camera this reopens the model
        // picker.
        setCaptureMode(faceTrackingEnabled ? CaptureMode.REAL_TIME : CaptureMode.MODEL);
    }

    /** A stock model: its photo from the assets, its face points from the copy SelectModelLayout made. */
    @Override
    public void onModelSelected(View.OnClickListener source, Bitmap thumbnail, int index) {
        selectModelLayout.dismiss();
        // Example: index 3 reads model3.jpg in the app's files directory into facePoints, and the
        // photo from asset LakmeModel/model3.jpg. The two indices must match.
        photoPicker.loadFaceData(new File(getFilesDir(), "model" + index + ".jpg").getPath(), facePoints);
        startStill(CaptureMode.MODEL, BitmapLoader.loadBitmap("asset://LakmeModel/model" + index + ".jpg"));
        // This must come after startStill, which clears the flag; the model's points are ready
        // without detection.
        facePointsReady = true;
    }

    // ---- wheel and catalog ----

    @Override
    public void onProductToggled(WheelMenuLayout owner, ProductsData product, boolean isActive) {
        // Only this product's subcategory is updated and redrawn. A snapshot follows, and then any
        // recommendation for a product that was switched on.
        faceFeatures.setParams(product, product.subCategory);
        faceTrackingView.requestRender();
        saveUndoState();
        recommend(product, isActive);
    }

    @Override
    public void onProductSelected(WheelMenuLayout owner, ProductsData product) {
        // Same as a toggle, except that no recommendation is offered.
        faceFeatures.setParams(product, product.subCategory);
        faceTrackingView.requestRender();
        saveUndoState();
    }

    @Override
    public void onProductUpdated(ProductsData product) {
    }

    @Override
    public void onSectionChanged(WheelMenuLayout controller, int diyArticleId) {
        // The studio opens with no base screen of its own; the DIY article is then pushed onto its
        // back stack.
        openStudio(null);
        onArticleSelected(diyArticleId);
    }

    @Override
    public void onProstylistOpened() {
        // The same popup as the menu's looks screens, in instant-looks mode.
        looksLayout.setMode(LooksLayout.Mode.INSTANT_LOOKS);
        looksLayout.show();
    }

    @Override
    public void onProductsApplied(ArrayList<ProductsData> products, Object origin) {
        onProductsChanged(products, origin, true);
    }

    @Override
    public void onProductsRemoved(ArrayList<ProductsData> products, Object origin) {
        onProductsChanged(products, origin, false);
    }

    /** The wheel shows the change; one made elsewhere (looks, undo, the studio) is put on the face here. */
    void onProductsChanged(ArrayList<ProductsData> products, Object origin, boolean applied) {
        // The wheel mirrors every change whatever its origin. Changes the wheel made itself were
        // already drawn in onProductToggled or onProductSelected, so identity with the wheel skips
        // a second full apply.
        for (ProductsData product : products) {
            wheel.onProductChanged(product, applied);
        }
        if (origin != wheel) {
            applySelection();
        }
    }

    @Override
    public void onIntensitiesApplied(float[] intensities, Object origin) {
        // The wheel is updated first because applySelection reads the intensities back from it.
        wheel.setIntensities(intensities);
        applySelection();
    }

    @Override
    public void onPhotoAdded(SavedLook look, Object origin) {
    }

    @Override
    public void onPhotoRemoved(SavedLook look, Object origin) {
    }

    // ---- looks and finalise ----

    @Override
    public void onLookSelected(LookSettings look) {
        // Both lists go through the catalog with this as origin, so onProductsChanged redraws
        // them. A single snapshot is taken after both are applied.
        catalog.applyProducts(new ArrayList<>(look.products), false, this);
        catalog.applyProducts(new ArrayList<>(look.extraProducts), false, this);
        saveUndoState();
    }

    /** A look's DIY button: the look goes on, and its DIY article opens in the studio as the wheel's DIY item's does. */
    @Override
    public void onLookApplied(LookSettings look) {
        onLookSelected(look);
        // An articleId of -1 means the look has no DIY article; only the look is applied.
        if (look.articleId != -1) onSectionChanged(wheel, look.articleId);
    }

    /** A saved look is its finalised photo: it is opened as a still. */
    @Override
    public void onSavedLookSelected(SavedLook look) {
        looksLayout.dismiss();
        // Opened as a GALLERY still with no face detection, so facePointsReady stays false and the
        // tracker's own static result drives the makeup.
        startStill(CaptureMode.GALLERY, BitmapLoader.loadBitmap(look.file.getPath()));
    }

    /** A delete was tapped in the grid: the login flow asks, and deletes on yes. */
    @Override
    public void onLooksOpened() {
        loginFlow.showDeleteConfirm();
    }

    /** "Explore more" under the products used: the Beauty Studio. */
    @Override
    public void onExploreMoreClicked() {
        onMenuItem(MenuState.MenuItem.LAKME_STUDIO);
    }

    /** "Buy now": the products used go to the shop's cart in the web view; none known to the shop, an alert. */
    @Override
    public void onBuyNowClicked() {
        looksLayout.dismiss();
        // A copy of the current selection, in its set order.
        openCart(new ArrayList<>(catalog.getSelectedProducts()));
    }

    void openCart(ArrayList<ProductsData> products) {
        // The listener is replaced on every call. A false result (nothing ordered) shows the login
        // flow's missing-products alert.
        webView.setListener(new LakmeWebView.WebViewListener() {
            public void onResult(boolean ordered) {
                if (!ordered) loginFlow.showShortlystMissingAlert();
            }

            public void onClose() {
            }
        });
        webView.setProducts(products, userSession);
    }

    @Override
    public void onPopupClosed() {
    }

    /** Captures the makeover's before and after frames for the finalise screen. */
    void finalise() {
        // The listener must be in place before the capture starts; both frames come back to
        // onFrameCaptured.
        faceTrackingView.setCaptureFrameListener(this);
        faceTrackingView.captureFrame(FaceTrackingView.CaptureState.BEFORE_AND_AFTER);
    }

    @Override
    public void onFrameCaptured(FaceTrackingFrame beforeFrame, FaceTrackingFrame afterFrame) {
        final Bitmap before = BitmapConverter.ConvertFrameToARGB8888Bitmap(beforeFrame);
        // the after frame is the GL surface's, scaled to the before frame's size for the slider (a missing one stays null)
        final Bitmap surface = BitmapConverter.ConvertFrameToARGB8888Bitmap(afterFrame);
        // Example: a 720x1280 before frame and a 1080x1920 surface give an after bitmap scaled to
        // 720x1280. With no before frame, the surface is used unscaled.
        final Bitmap after = before == null || surface == null ? surface : Bitmap.createScaledBitmap(surface, before.getWidth(), before.getHeight(), true);
        // The layout is only touched on the UI thread; runOnUiThread runs at once if already
        // there, or posts otherwise.
        runOnUiThread(new Runnable() {
            public void run() {
                // A copy of the selection, so later wheel changes do not alter the finalised
                // product list.
                finaliseLayout.setProducts(new LinkedHashSet<>(catalog.getSelectedProducts()));
                finaliseLayout.setImages(before, after);
                finaliseLayout.finalise();
            }
        });
    }

    ImageSharer sharer(final Bitmap bitmap) {
        // Both provider methods hand back the same single bitmap: alone, or as a one-item list.
        return new ImageSharer(getString(R.string.app_name), this, new ImageSharer.ImageProvider() {
            public Bitmap renderBitmap(ImageSharer isv) { return bitmap; }
            public ArrayList<Bitmap> renderBitmaps(ImageSharer isv) { return new ArrayList<>(Arrays.asList(bitmap)); }
        });
    }

    @Override
    public void onShare(Bitmap bitmap) {
        sharer(bitmap).share();
    }

    /** Saved where ProductCatalog.loadPhotos finds the saved looks: Pictures/Lakme, "Makeup Pro" in the name. */
    @Override
    public void onSave(Bitmap before, Bitmap after) {
        // Only the after image is saved.
        BitmapLoader.saveToGallery(this, after, "Lakme Makeup Pro", new FileCallbacks.FileListener() {
            public void onFileReady(File file) {
                // The new look enters the catalog with finaliseLayout as origin; Save is then
                // disabled for this finalised image.
                catalog.addPhoto(new SavedLook(file, file.getName()), finaliseLayout);
                finaliseLayout.setSaveEnabled(false);
                finaliseLayout.showSaveToast();
            }
        }, "Lakme");
    }

    @Override
    public void onShareAdvisor() {
        // The login flow's email popup collects the addresses for sending the finalised look.
        loginFlow.emailPopup.show();
    }

    @Override
    public void onExploreMore() {
        // Same as the menu's PRODUCT_USED item, but without closing other screens first.
        looksLayout.setMode(LooksLayout.Mode.PRODUCTS_USED);
        looksLayout.setBottomButtonsExpanded(true);
        looksLayout.show();
    }

    /** ADJUST: the points of the still photo, corrected step by step. */
    void adjust() {
        // Only a still held as a BitmapDrawable can be adjusted. In live mode, or with no photo
        // shown, ADJUST does nothing. AdjustView edits facePoints in place and then calls
        // onAdjustDone.
        if (captureMode != CaptureMode.REAL_TIME && photoView.getDrawable() instanceof BitmapDrawable) {
            adjustView.setImage(((BitmapDrawable) photoView.getDrawable()).getBitmap(), facePoints);
        }
    }

    /** FaceDetectView seeded facePoints from the face found (or the one tapped, of several); ADJUST corrects them. */
    @Override
    public void onDetectionStarted(FaceDetectView view) {
        // Cleared while detection writes into facePoints, so onPointsUpdate never draws
        // half-seeded points.
        facePointsReady = false;
    }

    @Override
    public void onDetectionFinished(FaceDetectView view) {
        // Finishing detection counts as a finished adjustment: the points are marked ready and the
        // still is redrawn.
        onAdjustDone(null);
    }

    /** AdjustView corrected the still's facePoints in place: the next frame's makeup takes them. */
    @Override
    public void onAdjustDone(AdjustView adjust) {
        facePointsReady = true;
        faceTrackingView.requestRender();
    }

    /** After a product with a recommendation is put on: "try X". */
    void recommend(ProductsData product, boolean isActive) {
        // Offers a recommendation only when a product was switched on, its sizeClass is not -1,
        // and the catalog knows a product with that id. Otherwise nothing is shown.
        if (isActive && product.sizeClass != -1 && catalog.getProductById(product.sizeClass) != null) {
            // Set before showing, so that the dialog's Apply reaches onApply here.
            loginFlow.productRecommendationDialog.setApplyListener(this);
            loginFlow.productRecommendationDialog.showProduct(catalog.getRecommendedProduct(product));
        }
    }

    @Override
    public void onApply(ProductsData product) {
        // With this as origin, onProductsChanged redraws the full selection; the snapshot then
        // records it.
        catalog.applyProduct(product, this);
        saveUndoState();
    }

    // ---- login popups ----

    /** "Email look to self": the finalised look goes to the user API's share_look. */
    @Override
    public void onSubmit(final String email, final String to) {
        // Joins the ids with commas only between items. Example: products 12 and 40 give "12,40";
        // an empty selection gives an empty string.
        final StringBuilder ids = new StringBuilder();
        for (ProductsData product : catalog.getSelectedProducts()) {
            ids.append(ids.length() == 0 ? "" : ",").append(product.productId);
        }
        // Read on the UI thread before the background task starts, so the task sends the image as
        // it was at this moment.
        final Bitmap look = finaliseLayout.getAfterBitmap();
        LibraryLoader.runInBackground(new Runnable() {
            public void run() {
                // The network call runs off the UI thread.
                ShareLookApi.shareLookByEmail(ids.toString(), look, email, to);
            }
        });
    }

    @Override
    public void onCancel() {
    }

    /** Facebook's login button: once the session opens, the user's own graph entry signs them in. */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // Only the OPENED state is acted on; other states and any exception are ignored.
        if (state == SessionState.OPENED) {
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        org.json.JSONObject me = user.getInnerJSONObject();
                        // optString gives an empty string for any field missing from the graph
                        // entry.
                        signedIn(UserInfo.TYPE_SOCIAL, user.getId(), me.optString("name"), me.optString("email"), me.optString("gender"));
                    }
                }
            }).executeAsync();
        }
    }

    @Override
    public void onCloseClicked() {
        loginFlow.profileLoginPopup.dismiss();
    }

    @Override
    public void onGoogleClicked() {
        // Created on first use and reused for later sign-ins.
        if (googleHelper == null) googleHelper = new GoogleSignInHelper(this);
        googleHelper.signIn(new GoogleSignInHelper.Callback() {
            public void onSignInResult(GoogleSignInHelper g, boolean success, String reason) {
                com.google.android.gms.plus.model.people.Person person = g.getCurrentPerson();
                if (success && person != null) {
                    // The name is the given and family names joined with a space; the account name
                    // serves as the email, and the gender is empty.
                    signedIn(UserInfo.TYPE_SOCIAL_EXTENDED, person.getId(), person.getName().getGivenName() + " " + person.getName().getFamilyName(), g.getAccountName(), "");
                }
            }

            public void onSignInFailed(GoogleSignInHelper g) {
            }
        });
    }

    /** Keeps the signed-in account, logs it in to the user API, then congratulates; "go to profile" opens it. */
    void signedIn(int platform, String socialId, String name, String email, String gender) {
        // The values are stored as follows: social id in token, name in accountId, gender in
        // locale, and the platform label in phone. Code that reads the account must follow the
        // same mapping.
        userSession.userInfo.loginType = platform;
        final ProfileAccountInfo account = ProfileAccountInfo.getInstance();
        account.token = socialId;
        account.accountId = name;
        account.email = email;
        account.locale = gender;
        // "facebook" for TYPE_SOCIAL, and "google" for every other platform.
        account.phone = platform == UserInfo.TYPE_SOCIAL ? "facebook" : "google";
        // The callback is set before login starts in the background, so it is in place when the
        // result comes. The account is saved whether or not the login succeeded, and the UI work
        // is posted to the main thread.
        UserApi.loginCallback = new UserApi.LoginCallback() {
            public void onResult(final boolean success) {
                account.save();
                LibraryLoader.runOnUiThread(new Runnable() {
                    public void run() {
                        loginFlow.profileLoginPopup.dismiss();
                        if (success) {
                            MenuState.setItemVisible(MenuState.MenuItem.SIGN_OUT.ordinal(), true);
                            loginFlow.showLoginCongratulations();
                            // Replaces the alert's OK action so that closing the congratulations
                            // opens the profile.
                            loginFlow.alertPopup.setOkayClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    loginFlow.alertPopup.dismiss();
                                    onMenuItem(MenuState.MenuItem.PROFILE);
                                }
                            });
                        }
                    }
                });
            }
        };
        LibraryLoader.runInBackground(new Runnable() {
            public void run() {
                UserApi.login();
            }
        });
    }

    // ---- Beauty Studio inside the app ----

    /** Shows the Beauty Studio over the makeover, starting with the given screen (none: the caller places one). */
    void openStudio(Fragment first) {
        // The given fragment replaces the container's contents outside the back stack, making it
        // the base screen. With null, the container keeps what it held, and the caller pushes the
        // screen it wants.
        studioWrapper.setTitle(getString(R.string.main_top_drop_menu_studio));
        studioWrapper.setVisibility(View.VISIBLE);
        if (first != null) getSupportFragmentManager().beginTransaction().replace(studioWrapper.getContainerId(), first).commit();
    }

    void showInStudio(Fragment screen) {
        // Each pushed screen goes on the back stack under the package name, so Back returns to the
        // previous studio screen and onClose can pop them all.
        getSupportFragmentManager().beginTransaction().addToBackStack(getPackageName()).replace(studioWrapper.getContainerId(), screen).commit();
    }

    @Override
    public void openDiy() {
        showInStudio(new DiyFragment());
    }

    @Override
    public void openTrends() {
        // Trends open as an article list, through the same path as any other section.
        onSectionSelected(AppConstants.trendsInspirationCategory);
    }

    @Override
    public void onSectionSelected(String category) {
        Bundle b = new Bundle();
        // The list fragment reads its category from this key.
        b.putString("article_type", category);
        Fragment list = new ArticleListFragment();
        list.setArguments(b);
        showInStudio(list);
    }

    @Override
    public void onArticleSelected(int articleId) {
        Bundle b = new Bundle();
        // The details fragment reads the article from this key.
        b.putInt("article_id", articleId);
        Fragment details = new ArticleDetailsFragment();
        details.setArguments(b);
        showInStudio(details);
    }

    /** The studio's close button, and trying a look or products: back to the makeover. */
    @Override
    public void onClose(RalnedexLakmeStudioWrapper wrapper) {
        // Stops any video, then pops every back-stack entry (a null name with INCLUSIVE pops them
        // all) before hiding the wrapper. The base screen stays in the container until the next
        // openStudio replaces it.
        youtubeController.hide();
        getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        wrapper.setVisibility(View.GONE);
    }

    @Override
    public void tryProducts(int[] productIds) {
        // The studio is closed first. Ids the catalog doesn't know are skipped, and one snapshot
        // covers all products applied.
        onClose(studioWrapper);
        for (int id : productIds) {
            if (catalog.getProductById(id) != null) catalog.applyProduct(catalog.getProductById(id), this);
        }
        saveUndoState();
    }

    /** The studio's buy buttons: the article's products, or the look's, go to the shop's cart. */
    @Override
    public void buyProducts(int[] productIds) {
        onClose(studioWrapper);
        ArrayList<ProductsData> products = new ArrayList<>();
        // Unknown ids are skipped; if none are known, the cart still opens with an empty list.
        for (int id : productIds) {
            if (catalog.getProductById(id) != null) products.add(catalog.getProductById(id));
        }
        openCart(products);
    }

    @Override
    public void tryLook(int lookId) {
        onClose(studioWrapper);
        // An unknown look id just closes the studio.
        if (catalog.getLook(lookId) != null) onLookSelected(catalog.getLook(lookId));
    }

    @Override
    public void buyLook(int lookId) {
        onClose(studioWrapper);
        LookSettings look = catalog.getLook(lookId);
        if (look != null) {
            // The look's main products come first, followed by its extras.
            ArrayList<ProductsData> products = new ArrayList<>(look.products);
            products.addAll(look.extraProducts);
            openCart(products);
        }
    }

    @Override
    public void retry() {
    }

    /** A video article's play icon hands over its YouTube id: the video plays over the studio. */
    @Override
    public void onError(String videoId) {
        youtubeController.showVideo(videoId);
    }

    // ---- drop menu and the screens it opens ----

    TextView menuButton;
    DropMenu dropMenu;
    ProfileLayout profileLayout;
    ProfileQuestionLayout profileQuestionLayout;
    AboutUsLayout aboutUsLayout;
    FAQLayout faqLayout;
    LakmeWebView webView;
    TutorialView tutorialView;
    RalnedexLakmeStudioWrapper studioWrapper;
    YoutubeOverlay youtubeOverlay;
    YoutubeController youtubeController;
    GoogleSignInHelper googleHelper;

    /** The menu's screens go under the login popups; each menu item is a line of text after a divider. */
    void initMenuScreens(ViewGroup root) {
        // The studio wrapper starts hidden, and only openStudio shows it.
        studioWrapper = new RalnedexLakmeStudioWrapper(this);
        studioWrapper.closeListener = this;
        studioWrapper.setVisibility(View.GONE);
        youtubeOverlay = new YoutubeOverlay(this);
        // The overlay is given a generated id so that YoutubeController can refer to it by id.
        youtubeOverlay.setId(View.generateViewId());
        youtubeOverlay.setVisibility(View.GONE);
        ((ViewGroup) studioWrapper.findViewById(studioWrapper.getContainerId()).getParent()).addView(youtubeOverlay);
        youtubeController = new YoutubeController(this, youtubeOverlay.getId(), youtubeOverlay);
        profileLayout = new ProfileLayout(this);
        profileLayout.listener = this;
        profileLayout.setVisibility(View.GONE);
        profileQuestionLayout = new ProfileQuestionLayout(this);
        profileQuestionLayout.setListener(this);
        profileQuestionLayout.setVisibility(View.GONE);
        aboutUsLayout = new AboutUsLayout(this);
        faqLayout = new FAQLayout(this);
        webView = new LakmeWebView(this);
        tutorialView = new TutorialView(this);
        tutorialView.setVisibility(View.GONE);
        dropMenu = new DropMenu(this);
        menuButton = new TextView(this);
        menuButton.setText(R.string.main_top_drop_menu);
        menuButton.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_light));
        menuButton.setBackgroundColor(Color.BLACK);
        menuButton.setPadding(Dimens.ICON_PADDING, Dimens.ICON_PADDING, Dimens.ICON_PADDING, Dimens.ICON_PADDING);
        // Each view is inserted just before the email popup, and at++ keeps the array's order.
        // Example: with the popup at index 5, profileLayout lands at 5 and dropMenu at 13, and the
        // popup moves to 14. Later views draw above earlier ones, and the login popups stay on
        // top.
        int at = root.indexOfChild(findViewById(R.id.profile_email_ba_popup));
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT. The top margin equals the mode bar's height,
        // so the menu button sits just below it at the right.
        FrameLayout.LayoutParams underModeBar = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.TOP);
        underModeBar.topMargin = findViewById(R.id.makeup_mode_bar).getLayoutParams().height;
        for (View v : new View[] {profileLayout, profileQuestionLayout, studioWrapper, aboutUsLayout, faqLayout, webView, tutorialView, menuButton, dropMenu}) {
            root.addView(v, at++, v == menuButton ? underModeBar : new FrameLayout.LayoutParams(-1, -1));
        }
        // The menu is half the screen wide and anchored to the menu button at the top right.
        dropMenu.configure(Dimens.screenWidth / 2, Gravity.RIGHT | Gravity.TOP, menuButton, true, null);
        dropMenu.setHeaderPadding();
        dropMenu.setConsumeTouch(true);
        MenuState.setDropMenu(dropMenu);
        // One row per MenuItem in ordinal order. Titles and setItemVisible are both indexed by
        // ordinal, so the rows must stay in enum order.
        for (final MenuState.MenuItem item : MenuState.MenuItem.values()) {
            if (item.ordinal() > 0) dropMenu.addImage("asset://gui/top_dropdown_menu/dividing_rule2.png");
            TextView text = new TextView(this);
            text.setText(MenuState.getTitleResIds()[item.ordinal()]);
            text.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_light));
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setPadding(Dimens.dropListItemPaddingX, 0, Dimens.dropListItemPaddingX, 0);
            text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onMenuItem(item);
                }
            });
            dropMenu.addItem(text, Dimens.dropListItemHeight);
        }
        // SIGN_OUT starts visible only if an account was already signed in when the screen was
        // built.
        MenuState.setItemVisible(MenuState.MenuItem.SIGN_OUT.ordinal(), ProfileAccountInfo.getInstance().isSignedIn());
        View.OnClickListener toggle = new View.OnClickListener() {
            public void onClick(View v) {
                dropMenu.toggle();
            }
        };
        menuButton.setOnClickListener(toggle);
        aboutUsLayout.setTopMenuClickListener(toggle);
        aboutUsLayout.setCloseClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                aboutUsLayout.dismiss();
            }
        });
        faqLayout.setCloseListener(new View.OnClickListener() {
            public void onClick(View v) {
                faqLayout.dismiss();
            }
        });
    }

    /** What each drop-menu item opens; HOME and LAKME_MAKEUPPRO go back to the makeover. */
    public void onMenuItem(MenuState.MenuItem item) {
        // Every other screen is closed before the chosen one opens, so only one menu screen shows
        // at a time.
        dropMenu.collapse();
        AnalyticsTracker.trackDrawerMenuClick(item);
        closeMenuScreens();
        switch (item) {
            case PRODUCT_USED:
                looksLayout.setMode(LooksLayout.Mode.PRODUCTS_USED);
                looksLayout.setBottomButtonsExpanded(true);
                looksLayout.show();
                break;
            case SAVED_LOOKS:
                looksLayout.setMode(LooksLayout.Mode.SAVED_LOOKS);
                looksLayout.show();
                break;
            case LAKME_STUDIO:
                openStudio(new StudioFragment());
                break;
            case TRENDS_INSPIRATIONS:
                // With no base screen, the trends list goes straight onto the studio's back stack.
                openStudio(null);
                openTrends();
                break;
            case DO_IT_YOURSELF:
                openStudio(null);
                openDiy();
                break;
            case PROFILE:
                profileLayout.reload(0, 0);
                profileLayout.setVisibility(View.VISIBLE);
                break;
            case TUTORIAL:
                showTutorial();
                break;
            case ABOUT_US:
                aboutUsLayout.show();
                break;
            case FAQ:
                faqLayout.show();
                break;
            case PRIVACY_POLICY:
                webView.showPrivacyPolicy();
                break;
            case DISCLAIMER:
                webView.showDisclaimer();
                break;
            case SIGN_OUT:
                // Clears the account if signed in and hands over to LoginActivity.
                logout();
                break;
            default:
                break;
        }
    }

    void closeMenuScreens() {
        profileLayout.setVisibility(View.GONE);
        profileQuestionLayout.setVisibility(View.GONE);
        tutorialView.setVisibility(View.GONE);
        // Only popups that are showing get dismissed.
        for (BasicPopup popup : new BasicPopup[] {aboutUsLayout, faqLayout, looksLayout}) {
            if (popup.isShowing()) popup.dismiss();
        }
        // The web view steps back through its history or closes, rather than just being hidden.
        if (webView.getVisibility() == View.VISIBLE) webView.goBackOrClose();
        // Closed through onClose so that its back stack and any video are cleared too.
        if (studioWrapper.getVisibility() == View.VISIBLE) onClose(studioWrapper);
    }

    /** RESCAN: the skin quiz, its tone answer taken from the camera's skin samples when there are any. */
    @Override
    public void onRescan(ProfileLayout profile) {
        profileLayout.setVisibility(View.GONE);
        // Answers are cleared first. The tone is preselected from the camera's averaged samples
        // only if at least one sample arrived; otherwise it stays unanswered.
        profileQuestionLayout.clearAnswers();
        if (!skinTone.isEmpty()) profileQuestionLayout.selectClosestSkinTone(skinTone.getAverage());
        profileQuestionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onExploreMore(ProfileLayout profile) {
        onMenuItem(MenuState.MenuItem.LAKME_STUDIO);
    }

    /** The quiz's answers are kept under the profile's fields for skin type and tone, and sent to the user API. */
    @Override
    public void onSubmit(ProfileQuestionLayout src, int skinType, int skinTone) {
        // Inside this method the skinTone parameter hides the ColorAverager field of the same
        // name. skinType is stored in toneIndex and skinTone in shapeIndex.
        ProfileAccountInfo profile = ProfileAccountInfo.getInstance();
        profile.toneIndex = skinType;
        profile.shapeIndex = skinTone;
        profile.save();
        // The profile is saved locally first; the user API update runs in the background, and the
        // profile screen opens at once.
        LibraryLoader.runInBackground(new Runnable() {
            public void run() {
                UserApi.updateUser();
            }
        });
        onMenuItem(MenuState.MenuItem.PROFILE);
    }

    /** The coach marks over the wheel, the capture modes, FINALISE and the menu; the step reached is kept in prefs. */
    void showTutorial() {
        // The same user-info preferences file where the install id is kept.
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key_user_info), MODE_PRIVATE);
        // The steps are built only on the first call; later calls reuse them and just restore the
        // position.
        if (tutorialView.getChildCount() == 0) {
            String[] texts = getResources().getStringArray(R.array.tutorial_steps);
            View[] targets = {wheel, findViewById(R.id.makeup_mode_bar), findViewById(R.id.makeup_bottom_finalise), menuButton};
            for (int i = 0; i < targets.length; i++) {
                TutorialPopup popup = new TutorialPopup(this);
                // Steps are numbered from 1 up to the number of targets, which is 4 here.
                popup.setStepText(i + 1, targets.length);
                // Texts come in pairs: step i uses entries 2i and 2i+1. Example: the second step
                // (i = 1) uses entries 2 and 3. The array needs at least 8 entries for the 4
                // targets.
                popup.setHighlightedText(texts[2 * i], texts[2 * i + 1]);
                popup.setCloseListener(new TutorialPopup.CloseListener() {
                    public void onClose(TutorialPopup view) {
                        // Closing any step's popup moves the tutorial on to the next step.
                        tutorialView.next();
                    }
                });
                popup.setVisibility(View.GONE);
                TutorialView.Step step = new TutorialView.Step();
                step.popup = popup;
                step.target = targets[i];
                // no wider than 1.7 units: the box is inset by a tenth of the width, the text by 0.17 unit
                tutorialView.addPopupStep(step, Dimens.tutorialPopupUnit * 3 / 2, Dimens.tutorialPopupUnit);
            }
            tutorialView.setListener(new TutorialView.StepListener() {
                public void onStepShown(TutorialView view, int stepIndex, TutorialView.Step aStep) {
                    // The position is saved each time a step shows, so leaving mid-tutorial
                    // resumes there.
                    view.saveState(prefs, TUTORIAL_KEY);
                }

                public void onFinished(final TutorialView view) {
                    view.setVisibility(View.GONE);
                    // The finished state is saved on a later pass of the message loop, after the
                    // view has been hidden.
                    view.post(new Runnable() {
                        public void run() {
                            view.saveState(prefs, TUTORIAL_KEY);
                        }
                    });
                }
            });
        }
        // resumes at the step last shown; a finished tutorial starts again at step 1
        tutorialView.reset();
        tutorialView.restoreState(prefs, TUTORIAL_KEY);
        if (tutorialView.getState() == TutorialView.State.FINISHED) tutorialView.reset();
        tutorialView.setVisibility(View.VISIBLE);
        tutorialView.previous();
    }

    /**
     * The preferences key under which the tutorial's position is kept.
     */
    static final String TUTORIAL_KEY = "TUTORIAL";
}
