/*
 * Hosts a camera preview inside a black, parent-filling AspectLayout, with inflated close, switch
 * and flash buttons on top of it. Starting is gated: start() waits until onSizeChanged marks the
 * size ready, using ReadyParts to call update() and so re-enter start(). It then posts
 * setUpPreview to the UI thread, which builds a GPUPreview for the chosen camera index, stacks the
 * overlay above it, and sizes and starts it through onSizeSelected. detach() stops the preview,
 * drops pending start work and clears the layout except for the overlay. Visibility changes,
 * onPause/onResume signals and nextCamera all cycle through detach() and start(), while frames and
 * button events leave through the Delegate.
 */
package com.selverel.libs.facedetector.widgets.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.selverel.libs.graphics.ProgressBase;
import com.selverel.libs.facedetector.R;
import com.selverel.libs.facedetector.widgets.camera.aspect.AspectInfo;
import com.selverel.libs.facedetector.widgets.camera.aspect.HasAspect;
import com.selverel.libs.lifecycle.SignalManager;
import com.selverel.libs.util.Assert;
import com.selverel.libs.util.LayoutHelper;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.MessageUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A view containing the camera preview, close, and flip control buttons
 */
public class CameraView extends RelativeLayout implements FrameCapture, Preview.Capture, SignalManager.Listener, Observer {
    static final String TAG=CameraView.class.getSimpleName();
    // preview components
    public PreviewInterface cam = null;
    /**
     * Holds the preview output view and the overlay; start() and setUpPreview assert that it is
     * attached to a parent.
     */
    AspectLayout mAspectLayout;

    /**
     * Camera index handed to the preview; -1 until the constructor picks defaultCamera(), and
     * nextCamera wraps it back to 0 after the last camera.
     */
    int mCamNum = -1;
    boolean mShowClose = true;
    boolean mShowSwitch = true;
    boolean b1Pixel = false;
    /**
     * True only when the SDK is at least 9 and two or more cameras exist; it also makes
     * defaultCamera() pick the front camera instead of the back one.
     */
    boolean mAllowSwitch = false;
    PreviewSuccessDelegate previewSuccessDelegate = null;
    Delegate delegate = null;
    /**
     * When true, setUpPreview registers this view as the frame capture callback, so frames reach
     * Delegate.onPreviewFrame.
     */
    boolean mRequestPreviewFrame = false;
    /**
     * Gate checked by start(); its size flag is set only in the four-argument onSizeChanged.
     */
    ReadyParts mReadyParts = new ReadyParts();

    // variables
    boolean mIsShown = false;
    CameraPurpose mPurpose;
    public Activity context;
    Handler handler;
    /**
     * Created lazily by previewOverlay() and kept across detach() so it survives preview restarts.
     */
    OverlayLayout mPreviewOverlay;
    private FrameListener mFrameListener;

    int screenWidth;
    int screenHeight;
    /**
     * Created once and reused, so that detach() can remove a still-pending post of this same
     * object from the handler.
     */
    Runnable startRunnable;


    @Override
    public void capture() {
        // Satisfies Preview.Capture; it only logs.
        Log.d(TAG, "CameraView capture() is not implemented...");
    }


    /**
     * Layer above the preview whose aspect info follows the preview's optimal size, so
     * aspect-aware parents can size it like the camera output.
     */
    static class OverlayLayout extends FrameLayout implements HasAspect {
        AspectInfo mAspectInfo = new AspectInfo();
        PreviewInterface mPreview;

        public OverlayLayout(Context context, PreviewInterface preview) {
            super(context);
            this.mPreview=preview;
        }

        @Override
        public AspectInfo aspectInfo() {
            // With no preview or no optimal size, the last stored values are returned; otherwise
            // the optimal size is copied into the shared object, e.g. 1280x720 gives width 1280
            // and height 720.
            if(mPreview==null)
                return mAspectInfo;

            Camera.Size opt=mPreview.optimalSize();
            if(opt==null)
                return mAspectInfo;

            mAspectInfo.width=opt.width;
            mAspectInfo.height=opt.height;
            return mAspectInfo;
        }
    }

    /**
     * Within CameraView, only onCloseButtonSelected, previewFailed and onPreviewFrame are called.
     */
    public static interface Delegate {
        void onCloseButtonSelected(CameraView self);
        void willCapture(CameraView self);
        void imageCaptured(CameraView self, Bitmap bitmap);
        void cancelCapture(CameraView self);
        void previewFailed(CameraView self);

        void onPreviewFrame(CameraView self, byte[] bytes, int width, int height);
    }

    public static interface PreviewSuccessDelegate {
        void onPreviewSuccess(CameraView self);
    }

    /**
     * requestPreviewFrame only takes effect at the next setUpPreview, because that is where the
     * frame callback is registered.
     */
    public void setDelegate(Delegate delegate, boolean requestPreviewFrame) {
        this.delegate = delegate;
        mRequestPreviewFrame = requestPreviewFrame;
    }

    public void setPreviewSuccessDelegate(PreviewSuccessDelegate delegate) {
        this.previewSuccessDelegate = delegate;
    }

    /**
     * Enables the "1 pixel trick" (or 2 pixel trick)
     */
    public void setEnableOnePixelTrick() {
        b1Pixel = true;
    }

    /**
     * The context must be an Activity, because the cast below throws otherwise before the later
     * instanceof check is reached.
     */
    @TargetApi(9)
    public CameraView(Context context, CameraPurpose purpose) {
        super(context);

        this.mPurpose = purpose;

        this.context = (Activity) context;
        mAspectLayout = new AspectLayout(context);
        addView(mAspectLayout);
        mAspectLayout.setBackgroundColor(0xFF000000);

        LayoutHelper.fillParent(mAspectLayout);


        handler = new Handler();

        if (context instanceof Activity) {
            Log.v(TAG, "same class");
        } else {
            Log.e(TAG, "Context is not an activity class");
        }

        setBackgroundColor(0xFF000000);



        screenWidth = DisplayUtils.screenWidth();
        screenHeight = DisplayUtils.screenHeight();
        // Camera.getNumberOfCameras exists only from API 9, so the version test comes first and
        // short-circuits the call on older systems.
        if (DisplayUtils.sdkVersion() < 9 || Camera.getNumberOfCameras() < 2) {
            mAllowSwitch = false;
        }
        else {
            mAllowSwitch = true;
        }

        // Runs after mAllowSwitch is set, because defaultCamera chooses front-facing only when
        // switching is allowed.
        mCamNum = defaultCamera();

        LayoutInflater.from(this.context).inflate(R.layout.mf_widget_camera, this);

        ToggleButton toggle = (ToggleButton)findViewById(R.id.flash_but);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // A null flash mode means the camera reports no flash, so the toggle changes
                // nothing.
                Camera.Parameters parameters = cam.cameraParameters();
                String camFlash = parameters.getFlashMode();
                if (camFlash == null)
                    return;
                List<String> supported = parameters.getSupportedFlashModes();
                // Checked tries "on" and then "auto"; unchecked tries only "off". The first
                // supported mode is applied, and if none is supported the parameters are written
                // back unchanged.
                String[] flashes = isChecked ? new String[]{"on", "auto"} : new String[] {"off"};
                for (String flash : flashes) {
                    if (supported.contains(flash)) {
                        Log.d(TAG, "flash mode = " + flash);
                        parameters.setFlashMode(flash);
                        break;
                    }
                }
                cam.setCameraParameters(parameters);
            }
        });
        // The flash toggle is wired but starts hidden; nothing in this class makes it visible.
        toggle.setVisibility(View.GONE);

    }

    /**
     * Stores the request ANDed with the hardware check, so a single-camera device returns false
     * even for true. A missing or hidden switch button returns early with no click handler.
     * Otherwise the button is placed top-right with 20px side margins and shown with a nextCamera
     * listener only when switching is allowed.
     */
    @TargetApi(9)
    public boolean setAllowCameraSwitch(boolean allowSwitch) {
        mAllowSwitch = allowSwitch && (DisplayUtils.sdkVersion() >= 9 && Camera.getNumberOfCameras() >= 2);

        ImageButton imageButton = (ImageButton)findViewById(R.id.switch_cam);
        if (imageButton == null) {
            return mAllowSwitch;
        } else if (mShowSwitch == false) {
            imageButton.setVisibility(View.GONE);
            return mAllowSwitch;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (mShowSwitch) {
            params.setMargins(20, 0, 20, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        else {
            params.setMargins(20, 0, 20, (int) (screenHeight * 0.35));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        imageButton.setBackgroundDrawable(new ProgressBase());
        imageButton.setLayoutParams(params);
        if (mAllowSwitch) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextCamera();
                }
            });
            imageButton.setVisibility(View.VISIBLE);
        }
        else {
            imageButton.setVisibility(View.GONE);
        }
        return mAllowSwitch;
    }

    /**
     * Sets the flag, background and click handler only; it never changes visibility, so a button
     * hidden by hideCloseButton stays gone.
     */
    public void showCloseButton() {
        mShowClose = true;
        ImageButton imageButton = (ImageButton)findViewById(R.id.close_cam);
        if (imageButton == null)
            return;
        imageButton.setBackgroundDrawable(new ProgressBase());
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) delegate.onCloseButtonSelected(CameraView.this);
            }
        });
        imageButton.invalidate();
    }

    /**
     * Makes the button visible only when switching is allowed, and attaches no click handler
     * itself.
     */
    public void showSwitchButton() {
        mShowSwitch = true;
        ImageButton imageButton = (ImageButton)findViewById(R.id.switch_cam);
        if (imageButton == null)
            return;
        if(mAllowSwitch) {
            imageButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideCloseButton() {
        mShowClose = false;
        ImageButton imageButton = (ImageButton)findViewById(R.id.close_cam);
        if (imageButton == null)
            return;
        imageButton.setVisibility(View.GONE);
    }

    public void hideSwitchButton() {
        mShowSwitch = false;
        ImageButton imageButton = (ImageButton)findViewById(R.id.switch_cam);
        if (imageButton == null)
            return;
        imageButton.setVisibility(View.GONE);
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // Acts only when isShown() differs from the cached mIsShown, so repeated callbacks with
        // the same state are ignored. Showing starts a preview only if none exists, and hiding
        // tears it down.
        if (isShown() != mIsShown) {
            mIsShown = isShown();
            if (mIsShown) {
                if (cam == null) {
                    detach();
                    start();
                }

            } else {
                detach();
            }
        }
    }

    /**
     * Throws if the device has no camera. Before the size is ready it registers as an observer and
     * returns, and ReadyParts later calls update(), which calls start() again. Once ready, it
     * posts setup only when no preview exists.
     */
    public synchronized void start() {

        if(!DisplayUtils.hasCamera())
            throw new RuntimeException("There is no camera supported on this device");

        // wait for all conditions to be ready before launching (and dont repeat when siganls come in)

        if(!mReadyParts.isReady()) {
            mReadyParts.addObserver(this);
            return;
        }
        Assert.isTrue(mAspectLayout.getParent()!=null, "apsectlayout not attached");

        if(startRunnable==null) {
            // Setup failures thrown as RuntimeException are reported to the delegate's
            // previewFailed instead of propagating from the handler.
            startRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "start setting preview");
                        setUpPreview();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        if (delegate != null) delegate.previewFailed(CameraView.this);
                    }
                }
            };

        }

        // the next few tasks must occur on the ui thread (setting up camera)
        if (cam == null) {
            // detach() removes any earlier post of startRunnable, so repeated start() calls leave
            // at most one pending setup.
            detach();
            handler.post(startRunnable);
        }

    }



    /**
     * Observable that fires once its size flag becomes true. Each addObserver launches a
     * background runnable that waits for isReady(), then notifies and removes all observers on the
     * main handler.
     */
    public class ReadyParts extends Observable {

        /**
         * volatile so that the background wait sees the write made by onSizeChanged on another
         * thread.
         */
        public volatile boolean sizeReady=false;

        public synchronized boolean isReady() {
            return sizeReady;
        }

        @Override
        public void addObserver(Observer observer) {
            super.addObserver(observer);
            startChecking();
        }

        private void startChecking() {
            LibraryLoader.runInBackground(mReadyRunnable);
        }

        // waits until all parts are ready, then notifies the observers through the handler
        Runnable mReadyRunnable = new Runnable() {

            @Override
            public void run() {
                // Loops without sleeping until sizeReady turns true.
                while(!isReady()) {
                }
                // setChanged is required, because Observable.notifyObservers does nothing unless
                // the observable is marked changed.
                setChanged();
                LibraryLoader.mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyObservers();
                        // Observers are removed after notification, so a later wait needs start()
                        // to register again.
                        deleteObservers();
                    }
                });
            }
        };

    }

    @Override
    public void update (Observable o, Object arg) {
        // Re-enters start() once the size is ready, which now passes the readiness check.
        if(o instanceof ReadyParts)
            start();
    }

    /**
     *
     * @return actual camera number
     */
    public int cameraNumber() {
        // Reflects the index chosen so far, including -1 before the constructor sets it and 0
        // after nextCamera refuses to switch.
        return mCamNum;
    }

    public FrameLayout previewOverlay() {
        // On a first call before setUpPreview the overlay gets a null preview; setUpPreview
        // assigns the real one later.
        if (mPreviewOverlay == null) {
            mPreviewOverlay = new OverlayLayout(getContext(), cam);
            mAspectLayout.addView(mPreviewOverlay);
        }
        return mPreviewOverlay;
    }

    /**
     * Must run on the main thread with the layout attached, and does nothing while a preview
     * exists. It builds a GPUPreview at this view's current size, forwards its success to
     * previewSuccessDelegate, adds the output view with the overlay on top, then sizes and starts
     * it and reapplies the button state.
     */
    private synchronized void setUpPreview() {
        Assert.isTrue(mAspectLayout.getParent()!=null, "apsectlayout not attached");

        LibraryLoader.assertMainThread();

        if (cam == null) {
            // mCamNum is still -1 if defaultCamera() was never applied.
            if (mCamNum < 0) mCamNum = defaultCamera();
            cam = new GPUPreview(getContext(), mCamNum, getWidth(), getHeight());
            cam.setCameraPurpose(mPurpose);


            if ( cam instanceof GPUPreview ) {
                ((GPUPreview)cam).setDelegate(new GPUPreview.Delegate() {
                    @Override
                    public void onPreviewSuccess() {
                        if (previewSuccessDelegate != null) previewSuccessDelegate.onPreviewSuccess(CameraView.this);
                    }
                });
            }

            // Reapplies the stored listener to the new preview; only a SoftwarePreview receives
            // it.
            setFrameListener(mFrameListener);

            if (mRequestPreviewFrame) cam.setFrameCaptureCallback(this);

            // Makes sure the overlay exists; the check below re-adds it if it is not already a
            // child of mAspectLayout.
            previewOverlay();
            mAspectLayout.addView(cam.outputView());
            // make sure overlay is on top
            if(mPreviewOverlay.getParent()!=mAspectLayout) {
                LayoutHelper.removeFromParent(mPreviewOverlay);
                mAspectLayout.addView(mPreviewOverlay);
            }
            // The output view was just added after the overlay, so bringToFront is needed to keep
            // the overlay drawn above it.
            mPreviewOverlay.bringToFront();
            // Points the overlay's aspect info at the new preview.
            mPreviewOverlay.mPreview=cam;



            onSizeSelected();

            // disable switching if we only have one camera
            setAllowCameraSwitch(mAllowSwitch);
            if (mShowClose == false) {
                hideCloseButton();
            } else {
                showCloseButton();
            }
        }
    }




    /**
     * When switching is not allowed, it sets and returns camera 0 without restarting. Otherwise it
     * detaches, advances the index and wraps it (with 2 cameras, 1 becomes 0), then starts again.
     * Any exception shows a failure message and returns -1.
     */
    @TargetApi(9)
    public int nextCamera() {

        if (mAllowSwitch == false)
            return mCamNum = 0;

        try {
            detach();
            mCamNum++;
            if (mCamNum >= Camera.getNumberOfCameras()) {
                mCamNum = 0;
            }

            start();
        } catch (Exception ex) {
            Log.d(TAG, Log.getStackTraceString(ex));
            MessageUtils.showMessage(context.getString(R.string.take_picture_fail));
            return -1;
        }
        return mCamNum;
    }

    public boolean canSwitch() {
        return mAllowSwitch;
    }

    /**
     * Cancels a pending readiness notification and any queued setup, then stops the preview and
     * empties the layout. The overlay is put back so that previewOverlay() stays valid across
     * restarts.
     */
    public synchronized void detach() {
        mReadyParts.deleteObservers();

        if(startRunnable!=null)
            handler.removeCallbacks(startRunnable);

        if (cam != null) {
            cam.stopPreview();
            mAspectLayout.removeAllViews();
            if(mPreviewOverlay!=null)
                mAspectLayout.addView(mPreviewOverlay);
            cam = null;
            if(mPreviewOverlay!=null)
                mPreviewOverlay.mPreview=null;
        }
    }

    /**
     * @return the index of the default camera to use on this device: front-facing if switching is allowed, otherwise back-facing.
     */
    @TargetApi(9)
    public int defaultCamera() {
        // The first camera facing the wanted way, or camera 0 when there is none.
        return Math.max(0, CameraHelper.findCamera(mAllowSwitch ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK));
    }

    /**
     * Checks the preview's concrete type in order; returns null when there is no preview or it is
     * none of the three types.
     */
    public Camera camera() {
        if (cam == null) return null;
        if (cam instanceof SoftwarePreview) return ((SoftwarePreview) cam).camera();
        else if (cam instanceof Preview) return ((Preview)cam).camera();
        else if (cam instanceof GPUPreview) return ((GPUPreview)cam).camera();
        else return null;
    }

    /**
     * These two callbacks are left empty; only onSizeSelected and the four-argument onSizeChanged
     * do work here.
     */
    @Override
    public void onSizeChanged() {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onSizeSelected() {
        // Runs on the main thread and copies the optimal size into the output view's AspectLayout
        // params with fill on, e.g. 1280x720 sets aspectWidth 1280 and aspectHeight 720. For
        // SoftwarePreview or GPUPreview the aspect width is then set to -1, leaving the ratio
        // free. Layout is requested on both views before startPreview.
        LibraryLoader.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Camera.Size opt=cam.optimalSize();
                // set aspect ratio explicitly
                AspectLayout.LayoutParams params = ( AspectLayout.LayoutParams ) cam.outputView().getLayoutParams();

                if(opt!=null) {
                    params.aspectWidth=opt.width;
                    params.aspectHeight=opt.height;
                    params.fill = true;
                }
                // if the preview is implemented by ourselves by mutating the surface view, then don't control aspect on camera, just stretch to fit
                if (cam instanceof SoftwarePreview || cam instanceof GPUPreview)
                    params.aspectWidth = -1; // uncontrol aspect ratio, but control layout size
                cam.outputView().requestLayout();
                mAspectLayout.requestLayout();
                // start preview from UI thread
                cam.startPreview();
            }
        });

    }

    @Override
    public void onSizeChanged(int reqw, int w, int reqh, int h) {
        // Setting the flag and calling start() is what releases a start() that was waiting on
        // ReadyParts.
        mReadyParts.sizeReady=true;
        start();
    }

    @Override
    public void onFrameCapture(byte[] bytes, int width, int height) {
        // Frames are forwarded only if a delegate is set; without one they are dropped.
        if (delegate != null) delegate.onPreviewFrame(this, bytes, width, height);
    }

    @Override
    public void onSignal(Object source, Comparable<?> signal, Object[] params) {
        // Pause always tears down, while resume restarts only if the view is currently shown.
        if(signal.equals("onPause"))
            detach();
        if(signal.equals("onResume")) {
            if(isShown())
                start();
        }

    }

    public void setFrameListener(FrameListener frameListener) {
        // Stored so that setUpPreview can reapply it to a later preview.
        mFrameListener = frameListener;
        if(cam!=null && cam instanceof SoftwarePreview) {
            ((SoftwarePreview)cam).setFrameListener(frameListener);
        }
    }

}
