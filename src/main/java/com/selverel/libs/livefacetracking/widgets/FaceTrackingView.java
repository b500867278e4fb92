package com.selverel.libs.livefacetracking.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLES10;
import android.opengl.GLES30;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.selverel.libs.util.Assert;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.lifecycle.SignalManager;
import com.selverel.libs.livefacetracking.FaceTrackerImpl;
import com.selverel.libs.facedetector.widgets.camera.CameraHelper;
import com.selverel.libs.livefacetracking.camera.FaceTrackingCamera;
import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;
import com.selverel.libs.livefacetracking.container.FaceTrackingResult;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import com.selverel.libs.facedetector.gpuimage.MFGPUImageRenderer;
import com.selverel.libs.livefacetracking.thread.FaceTrackerThread;
import com.selverel.libs.livefacetracking.utils.FaceTrackingBitmapManager;
import com.selverel.libs.livefacetracking.utils.JNIFrameCaptureHelper;
import com.selverel.libs.livefacetracking.utils.RawImageConverter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.BaseImageFilter;
import jp.co.cyberagent.android.gpuimage.FramebufferHandlerRegistry;


/**
 * FaceTrackingView
 * view designed to help integrate live face tracking sessions
 * for visualization of results. wraps a GLSurfaceView with additional logic to
 * maintain a tracker-thread, an effect renderer, and manage a live/static state.
 * accepts a FaceTracker impl.
 */
public class FaceTrackingView extends FrameLayout implements Camera.ErrorCallback, SignalManager.Listener, MFGPUImageRenderer.OnPreviewFrameListener, MFGPUImageRenderer.onDrawFrameListener, FaceTrackerThread.FaceTrackingThreadListener, GPUImageCallback {
	private final static String TAG = FaceTrackingView.class.getSimpleName();
	private final static String STATIC_IMAGE_BITMAP_KEY = "fthfacetrackingview_static_image";

    private static final float DEFAULT_CAPTURE_FRAME_SCALE = 0.5f; // capture the after-frame at half the surface size
    

	//----( session state )----

	public enum FaceTrackingSessionState {
		STOPPED, STATIC, LIVE
	}

	public enum StaticFallbackSessionState {
		STOPPED, LIVE
	}

	public enum StartPreviousSessionOnResumeConditions {
		START_LIVE_AND_STATIC_ON_RESUME(true, true),
		START_LIVE_ON_RESUME(true, false),
		START_STATIC_ON_RESUME(false, true),
		DO_NOT_START_SESSION_ON_RESUME(false, false);

		public final boolean startLiveOnResume;
		public final boolean startStaticOnResume;

		StartPreviousSessionOnResumeConditions(boolean startLiveOnResume, boolean startStaticOnResume) {
			this.startLiveOnResume = startLiveOnResume;
			this.startStaticOnResume = startStaticOnResume;
		}
	}

	public enum ShowStaticBeforeTracking {
		DO_NOTHING, SHOW_IMAGE
	}


	//---- rendering ----

	private GPUImage mGPUImage;
	private GLSurfaceView mGLSurfaceView;
	private MFGPUImageRenderer mRenderer;
	
    /**
     * This is volatile because it is written on the caller's thread and read on the GL thread in
     * onDrawFrame.
     */
    private volatile boolean renderEnabled = false;
	
	
    //---- camera ----

	private enum CameraFacingOrientation {
		FRONT, BACK
	}

	private volatile CameraFacingOrientation mCameraFacingOrientation = CameraFacingOrientation.FRONT;

	private final FaceTrackingCamera mCamera = new FaceTrackingCamera();

	private CameraHelper mCameraHelper = new CameraHelper(getContext());

	private boolean mUseFrontFacingCamera = true;
	private AtomicBoolean mThrowExceptionOnCameraFailedToOpen = new AtomicBoolean(true);

	// hands the opened camera to the gpu-image instance and redraws
	private FaceTrackingCamera.StartCameraCompletionHandler startCameraCompletionHandler = new FaceTrackingCamera.StartCameraCompletionHandler() {
		@Override
		public void onCameraStarted(Camera camera) {
			if (camera != null) {
				// The camera reaches the GPU image only if it opened. The render request happens
				// either way.
				mGPUImage.setUpCamera(camera);
			}
			requestRender();
		}
	};


	//---- session state starts ---- 

	
	private FaceTrackerThread mFaceTrackerThread;

	public static interface SessionStateChangedListener {
		void onSessionStateChanged(FaceTrackingSessionState oldState, FaceTrackingSessionState newState);
	}

	private volatile FaceTrackingSessionState mSessionState = FaceTrackingSessionState.STOPPED;
	/**
	 * When set, onResume() starts a live session regardless of the resume condition or the
	 * previous state.
	 */
	private AtomicBoolean mForceStartLiveSessionOnResume = new AtomicBoolean(false);
	private volatile StartPreviousSessionOnResumeConditions mSessionOnResumeCondition = StartPreviousSessionOnResumeConditions.DO_NOT_START_SESSION_ON_RESUME;  // use to continue last session conditions on resume
	private volatile StaticFallbackSessionState mStaticFallback = StaticFallbackSessionState.STOPPED;  // stop or fallback to live on static-fail

	private AtomicBoolean mSessionPaused = new AtomicBoolean(false);  // pause flag; nothing is drawn while set

	/**
	 * Listeners are called synchronously on the caller's thread. They are called even when the old
	 * and new states are equal.
	 */
	private void setSessionState(FaceTrackingSessionState newState) {
		FaceTrackingSessionState oldState = getSessionState();
		mSessionState = newState;
		SessionStateChangedListener sessionStateChangedListener = mSessionStateChangedListenerRef.get();
		if (sessionStateChangedListener != null) {
			sessionStateChangedListener.onSessionStateChanged(oldState, getSessionState());
		}
	}
	
	public FaceTrackingSessionState getSessionState() {
		return mSessionState;
	}

	public void setEnableStartLiveSessionOnResume(boolean enable) {
		mForceStartLiveSessionOnResume.getAndSet(enable);
	}

	public void setSessionOnResumeCondition(StartPreviousSessionOnResumeConditions mov) {
		mSessionOnResumeCondition = mov;
	}
	
	public void setStaticFallbackState(StaticFallbackSessionState sfl) {
		mStaticFallback = sfl;
	}

	
	//---- session state ends ---- 

	
	//---- callbacks starts ---- 


	private WeakReference<FacePointsUpdateListener> mPointsListenerRef = new WeakReference<FacePointsUpdateListener>(null);
	private WeakReference<CaptureFrameListener> mCaptureFrameListenerRef = new WeakReference<CaptureFrameListener>(null);
	private WeakReference<CaptureResultListener> mCaptureResultListenerRef = new WeakReference<CaptureResultListener>(null);
	private WeakReference<GLSurfaceViewStateChangedListener> mGLSurfaceViewStateChangedListenerRef = new WeakReference<GLSurfaceViewStateChangedListener>(null);
	private WeakReference<FaceTrackingCamera.CameraFailedToOpenListener> mCameraFailedToOpenListenerRef = new WeakReference<FaceTrackingCamera.CameraFailedToOpenListener>(null);
	private WeakReference<SessionStateChangedListener> mSessionStateChangedListenerRef = new WeakReference<SessionStateChangedListener>(null);
	
	
	//---- callbacks ends ---- 
	
	
	//---- utilities starts ---- 
	
	private final FaceTrackingBitmapManager mBitmapManager = new FaceTrackingBitmapManager();
	private FaceTrackingViewGetBitmapListener mGetBitmapOnResumeListener;
	
	
	//---- capture frame ---- 

	public static enum CaptureState {
		BEFORE_AND_AFTER, BEFORE_ONLY, AFTER_ONLY
	}

	private AtomicBoolean mDoCaptureFrameToBitmap = new AtomicBoolean(false);
	private volatile CaptureState mCaptureState = CaptureState.BEFORE_AND_AFTER;
	private volatile float mCapturedAfterFrameScale = DEFAULT_CAPTURE_FRAME_SCALE;

	
	//---- capture frame ---- 
	
	private AtomicBoolean mDoCaptureResult = new AtomicBoolean(false);


	//---- utilities ---- 
	
	private AtomicBoolean mDoPauseAtCapture = new AtomicBoolean(false);
	

	//---- static session view starts ---- 
	
	private boolean mTextureViewEarlyRender = false;

	private volatile ShowStaticBeforeTracking mShowStaticBeforeTracking = ShowStaticBeforeTracking.DO_NOTHING;
	
	private WeakReference<BeforeSurfaceView> mBeforeSurfaceViewRef = new WeakReference<>(null);
	private WeakReference<BeforeTextureView> mBeforeTextureViewRef = new WeakReference<>(null);

	public void installBeforeSurfaceView(BeforeSurfaceView svw) {
		mBeforeSurfaceViewRef = new WeakReference<>(svw);
	}

	public void installBeforeTextureView(BeforeTextureView tvw) {
		mBeforeTextureViewRef = new WeakReference<>(tvw);
	}
	
	public void setBeforeTextureViewEarlyRender(boolean texEarly) {
		mTextureViewEarlyRender = texEarly;
	}

	public void setDoPauseAtCapture(boolean doPause) {
		mDoPauseAtCapture.getAndSet(doPause);
	}

	public void setShowStaticBeforeTracking(ShowStaticBeforeTracking showStatic) {
		mShowStaticBeforeTracking = showStatic;
	}
	
	//---- static session view ends ---- 
	

	/* FaceTrackingView
	 * creates and configures a gl-surface-view (and gpu-image instance) for rendering
     * initializes the face-tracker thread to receive camera frames, and facilitate final rendering
     */
	public FaceTrackingView(Context context) {
		super(context);
		init(context, null);
	}

	public FaceTrackingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public FaceTrackingView(Context context, AttributeSet set, int defStyleAttr) {
		super(context, set, defStyleAttr);
		init(context, set);
	}
	
	private void init(Context context, AttributeSet attr) {
		// XML attributes are forwarded to the GLSurfaceView when present.
		mGLSurfaceView = (attr != null) ? (new GLSurfaceView(context, attr)) : (new GLSurfaceView(context));

		removeAllViews();
		addView(mGLSurfaceView);
		
		// initialize default filter; setup renderer;
        BaseImageFilter filter = new BaseImageFilter();
        mRenderer = new MFGPUImageRenderer(filter);
        mRenderer.setOnPreviewFrameListener(this);   // attach renderer to this class for callbacks
        mRenderer.setOnDrawFrameListener(this);     // attach renderer to this class for callbacks
        
        mGPUImage = new GPUImage(context, mRenderer, filter);
        mGPUImage.setGLSurfaceView(mGLSurfaceView);
        
        // do NOT initiate camera here (it is started with a live session)

        // create face tracker thread; listen for results; without tracker
		mFaceTrackerThread = new FaceTrackerThread(this);

		// In WHEN_DIRTY mode frames are drawn only on request. That is why state changes, captures
		// and finished tracking all call requestRender().
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	
	/**
	 * properly shutdown the tracker-thread and release all resources used by this class.
	 */
	public void close() {
		// close face tracker thread
		stopSession();
		// stopSession() runs first, so rendering is off and the camera is stopped before the
		// thread is closed.
		if (mFaceTrackerThread != null) {
			mFaceTrackerThread.close();
		}
		mFaceTrackerThread = null;
		
		// null-out reference to renderer so we don't do anything there
		mRenderer = null;
	}

	
	/**
	 * setter method for this-class's payload; the impl of a {@link FaceTrackerImpl}.
	 *
	 * @param faceTrackerImpl the instance.
	 */
	public void setFaceTracker(FaceTrackerImpl faceTrackerImpl) {
		if (mFaceTrackerThread != null) {
			mFaceTrackerThread.setTracker(faceTrackerImpl);
		}
	}
	
	
	/**
	 * setter method for this-class's effect; a {@link GPUImageFilter}.
	 *
	 * @param filter the instance.
	 */
	public void setGPUFilter(BaseImageFilter filter) {
		mGPUImage.setFilter(filter);
	}

	@Override
	public void setGPUImageFilter(BaseImageFilter filter) {
		setGPUFilter(filter);
	}
	
	
	/**
	 * hook up the view to listen for 'onPause', 'onResume', and 'onDestroy' signals sent on this activity.
	 *
	 * @param activity the instance.
	 */
	public void setToReceiveSignals(SignalActivity activity) {
		if (activity == null) {
			return;
		}
		
		activity.getSignals().connectAll(this);
	}
	
	
	/**
	 * initiate a new 'live' (ie; camera-frames) face-tracking session. equivalent to calling {@link #startLiveSession(boolean)} with last used camera. 
	 * 
	 * opens the camera, enables live results, and enables rendering. will disable a static session (if one is in progress).
	 *
	 * @return true if a tracker-thread is present (and the camera should be started), else false.
	 */
	public boolean startLiveSession() {
		return startLiveSession(mUseFrontFacingCamera);
	}
	
	
	/**
	 * initiate a new 'live' (ie; camera-frames) face-tracking session with a user-selected camera.
	 * 
	 * opens the camera, enables live results, and enables rendering. will disable a static session (if one is in progress).
	 * 
	 * @param useFrontCamera true/false value representing the camera the dev wishes to use for this session.
	 * @return true if a tracker-thread is present (and the camera should be started), else false.
	 */
	public boolean startLiveSession(boolean useFrontCamera) {
		boolean cameraOpenWasAttempted = false;

		if (mFaceTrackerThread == null) {
			return false;
		}

		// Stopping first disables rendering, stops the tracker and the camera, and reports
		// STOPPED. Only then does the new live state begin.
		stopSession();  // stop any other previous state

		if (mGetBitmapOnResumeListener != null) {
			// This cancels any static restart still pending from onResume(). Without it, a bitmap
			// arriving late would replace this live session with a static one.
			mGetBitmapOnResumeListener.enableStartStaticSession = false;
		}
		
		// start camera
		cameraOpenWasAttempted = true;
		mUseFrontFacingCamera = useFrontCamera;
		// The camera may finish opening later. The completion handler then attaches it to the GPU
		// image and requests a render.
		startCamera(useFrontCamera);
		mFaceTrackerThread.resetFaceTrackingContinuous();
		mFaceTrackerThread.enableLiveTracking();
		enableRendering();
		
		setSessionState(FaceTrackingSessionState.LIVE);
		
		// This is always true here, because the only false return is the missing-thread check
		// above.
		return cameraOpenWasAttempted;
	}


	/**
	 * pause the current face-tracking session
	 */
	public void pauseSession() {
		if (mFaceTrackerThread != null) {
			mFaceTrackerThread.pauseSession();
		}

		mSessionPaused.getAndSet(true);
	}


	/**
	 * unpause the current face-tracking session
	 */
	public void unPauseSession() {
		if (mFaceTrackerThread != null) {
			mFaceTrackerThread.unPauseSession();
		}

		mSessionPaused.getAndSet(false);
	}

	
	/**
	 * stop the current face-tracking session (camera/live or static); and prepare for another session.
	 */
	public void stopSession() {
		stopSession(false);
	}
	
    /**
     * stop the current face-tracking session (camera/live or static); and prepare for another session.
     *
     * @param synchronous if true, stop the camera synchronously.
     */
    public void stopSession(boolean synchronous) {
        disableRendering();
        if (mFaceTrackerThread != null) {
            mFaceTrackerThread.stopFaceTrackingThread();
        }

        // Rendering is already disabled at this point, so the requested draw goes through
        // drawBlankFrame().
        requestRender(); // render blank frame

        stopCamera(synchronous);

        setSessionState(FaceTrackingSessionState.STOPPED);
    }
	
	
	/**
	 * initiate a new 'static' (ie; single-shot image) face-tracking session.
	 * 
	 * if 'null' is passed (or there is no tracker-thread), then fall back to the configured static-fallback state.
	 * will disable a live session (if one is in progress), and enable rendering.
	 *
	 * @param faceImage the {@link Bitmap} to scan for faces.
	 * @return true if a static session was started, else false.
	 */
	public boolean startStaticSession(Bitmap faceImage) {
		boolean staticSessionStarted = false;
		
		// With a null bitmap or no tracker thread, the static-fallback setting decides between
		// stopping and starting a live session.
		if (mFaceTrackerThread != null && faceImage != null) {  // if a bitmap was given, then start a new static session
			
			stopSession();
			
			if (mGetBitmapOnResumeListener != null) {
				// This cancels a pending static restart from onResume(). The restart listener
				// itself calls this method, so it clears its own flag when it fires.
				mGetBitmapOnResumeListener.enableStartStaticSession = false;
			}
			
			// disable live tracking; process one-off image
			mFaceTrackerThread.disableLiveTracking();
			// With SHOW_IMAGE the same bitmap is posted twice: first untracked for immediate
			// display, then for tracking.
			if (mShowStaticBeforeTracking == FaceTrackingView.ShowStaticBeforeTracking.SHOW_IMAGE) {
				// if need to show image before tracking is done, then post the image without tracking first
				mFaceTrackerThread.postImageWithoutTracking(faceImage);
			}

			mFaceTrackerThread.postImage(faceImage);

			enableRendering();
			
			// save face-bitmap for use in OnResume()
			mBitmapManager.saveBitmapToKey(STATIC_IMAGE_BITMAP_KEY, faceImage);
			
			setSessionState(FaceTrackingSessionState.STATIC);
			
			staticSessionStarted = true;
		}
		else {
			fallbackFromStaticSession();
		}

		return staticSessionStarted;
	}


	private void fallbackFromStaticSession() {

		// The live fallback uses mUseFrontFacingCamera, the side of the last live session.
		if (mStaticFallback == StaticFallbackSessionState.LIVE) {
			startLiveSession();
		}
		else {
			stopSession();  // fall back to stopped state and shut off any active rendering/tracking
		}
	}
	
	
	public void setCapturedAfterFrameScale(float afterFrameScale) {
		mCapturedAfterFrameScale = afterFrameScale;
	}
	
	/**
	 * initiate a frame (ie; screen) capture operation.
	 */
	public void captureFrame() {
		getAndSetDoCaptureFrame(true);

		requestRender();
	}

	public void captureResult() {
		getAndSetDoCaptureResult(true);

		requestRender();
	}

	private boolean getAndSetDoCaptureResult(boolean doCaptureResult) {
		return mDoCaptureResult.getAndSet(doCaptureResult);
	}

	private boolean getAndSetDoCaptureFrame(boolean doCaptureFrame) {
		return mDoCaptureFrameToBitmap.getAndSet(doCaptureFrame);
	}

	/**
	 * initiate a frame (ie; screen) capture operation. additionally, set which type of frames to capture: before, after, or both.
	 */
	public void captureFrame(CaptureState captureState) {
		mCaptureState = captureState;
		getAndSetDoCaptureFrame(true);
		requestRender();
	}


	public void cameraPermissionGranted() {
		// start camera if blocked because the permissions had not been granted yet
		if (mCamera.shouldHaveStarted()) {
    	    // mCameraFacingOrientation records the side requested by the last startCamera() call.
    	    startCamera(mCameraFacingOrientation == CameraFacingOrientation.FRONT);
		}
	}

	
	//---- camera callbacks ---- 
	
	
	private void startCamera(boolean startFront) {
		// The listener is read at start time, so one installed later is not seen by a camera start
		// that is already running.
		FaceTrackingCamera.CameraFailedToOpenListener cameraFailedToOpenListener = mCameraFailedToOpenListenerRef.get();
		mCameraFacingOrientation = startFront ? CameraFacingOrientation.FRONT : CameraFacingOrientation.BACK;
		mCamera.start(getContext(), startFront, mThrowExceptionOnCameraFailedToOpen.get(), cameraFailedToOpenListener, this, startCameraCompletionHandler);
	}
	
	private void stopCamera() {
		stopCamera(false);
	}
	
	
	private void stopCamera(boolean synchronous) {
		if (synchronous) {
			mCamera.stopCameraSynchronized();
		}
		else {
			mCamera.stopCamera();
		}
	}


    @Override
    public void onError(int error, Camera camera) {
		// Every camera error restarts the front camera, whichever side was in use before.
		// mUseFrontFacingCamera is left unchanged.
		startCamera(true);  // restart with the front camera when the camera reports an error
    }

	public void switchCamera() {

		// pick different camera
		boolean newFrontFacingCameraState = (mCameraFacingOrientation == CameraFacingOrientation.BACK);
		mUseFrontFacingCamera = newFrontFacingCameraState;
		
		startLiveSession(newFrontFacingCameraState);  // restarts live session with the other camera
	}

	public boolean hasFrontCamera() {
		return mCameraHelper.hasFrontCamera();
	}

	public boolean hasBackCamera() {
		return mCameraHelper.hasBackCamera();
	}
	
	
	//---- rendering/face-tracking callbacks ---- 
	
	
	@Override
	public void onPreviewFrame(MFGPUImageRenderer renderer, Camera camera, byte[] data, int width, int height) {
		// ask FaceTracker thread to do a face-tracking scan w/ this preview frame 
		if (mFaceTrackerThread != null) {
			mFaceTrackerThread.postFrame(width, height, data, FaceTrackingCamera.GetCameraOrientation(getContext(), mCameraFacingOrientation == CameraFacingOrientation.FRONT));
		}
		
		// return buffer
		if (camera != null) {
			// Returning the buffer lets the camera reuse it for the next preview frame.
			camera.addCallbackBuffer(data);
		}
	}
	
	/**
	 * This is read and written under mWaitForLastDrawToFinish during the pause handshake.
	 */
	volatile boolean mLastDrawAlreadyFinished;
	final Object mWaitForLastDrawToFinish = new Object();

	// called by the renderer on the GL thread
	@Override
	public FaceTrackingFrame onDrawFrame(MFGPUImageRenderer renderer) {

		FaceTrackingFrame rgbFrame = null;

		// A disabled renderer draws an explicit blank frame. A paused session draws nothing and
		// returns null, so the previous image stays on screen.
		if (!renderEnabled) {
			rgbFrame = drawBlankFrame();
		}
		else if (mSessionPaused.get()) {
			// paused: draw nothing
		}
		else {
			rgbFrame = drawFrame();
		}

		return rgbFrame;
	}


	public FaceTrackingFrame drawBlankFrame() {

		if (mRenderer != null) {  // render a blank frame
			mRenderer.drawBlank();
		}

		BeforeSurfaceView svw = mBeforeSurfaceViewRef.get();
		if (svw != null) {
			svw.drawBlankFrame();
		}

		BeforeTextureView tvw = mBeforeTextureViewRef.get();
		if (tvw != null) {
			tvw.drawBlankFrame();
		}

		return null;
	}


	// local rgb frame, reused between draws when its size still fits
	private FaceTrackingFrame rgbFrame = null;

	public FaceTrackingFrame drawFrame() {

		// Local copies are taken because close() can set these fields to null from another thread
		// in the middle of a draw.
		FaceTrackerThread thread = mFaceTrackerThread;
		MFGPUImageRenderer renderer = mRenderer;

		if ((thread == null) || (renderer == null) || (getSessionState() == FaceTrackingSessionState.STOPPED)) {
			return null;
		}

		FaceTrackingResult trackerResult;
		boolean isLive = getSessionState() == FaceTrackingSessionState.LIVE;

		// if currently in a live session then use the newest result
		// else assume the session is in static mode
		if (isLive) {

			// if tracking/scanning is still running, there may be no results yet
			// in which case, we render without drawing anything new

			trackerResult = thread.getTrackerResult();
		}
		else {
			// get most recent result from the tracker thread (ie; the 'static' image)
			// if static scan is still running, there may be no results yet
			trackerResult = thread.getStaticResult();
		}

		// This is stored before the emptiness check, so it may be null or empty. captureResult()
		// hands whatever was seen last to its listener.
		previousResult = trackerResult;

		if (trackerResult == null || trackerResult.isEmpty() || !trackerResult.frame.isValid()) {
			return null;
		}


		// create (or re-sync/update) the local rgb internal frame
		if (rgbFrame != null && rgbFrame.isValid() && rgbFrame.data.length == (trackerResult.frame.width * trackerResult.frame.height * 3)) {
			if (trackerResult.frame.format == FaceTrackingFrame.FrameFormat.FRAME_BGR) {
				RawImageConverter.convertBGR2RGB(trackerResult.frame.width, trackerResult.frame.height, trackerResult.frame.data, rgbFrame.data);
				rgbFrame.width = trackerResult.frame.width;
				rgbFrame.height = trackerResult.frame.height;
				rgbFrame.format = FaceTrackingFrame.FrameFormat.FRAME_RGB;
			}
			else if (trackerResult.frame.format == FaceTrackingFrame.FrameFormat.FRAME_BGRA) {
				RawImageConverter.convertBGRA2RGB(trackerResult.frame.width, trackerResult.frame.height, trackerResult.frame.data, rgbFrame.data);
				rgbFrame.width = trackerResult.frame.width;
				rgbFrame.height = trackerResult.frame.height;
				rgbFrame.format = FaceTrackingFrame.FrameFormat.FRAME_RGB;
			}
			else if (trackerResult.frame.format == FaceTrackingFrame.FrameFormat.FRAME_RGB) {
				trackerResult.frame.cloneOrCopyTo(rgbFrame);
			}
			else {
				// A frame format other than BGR, BGRA or RGB throws on the GL thread during the
				// draw.
				throw new RuntimeException("invalid face tracking result frame format");
			}
		}
		else {
			if (trackerResult.frame.format == FaceTrackingFrame.FrameFormat.FRAME_BGR) {
				rgbFrame = new FaceTrackingFrame(trackerResult.frame.width, trackerResult.frame.height, RawImageConverter.convertBGR2RGB(trackerResult.frame.width, trackerResult.frame.height, trackerResult.frame.data), FaceTrackingFrame.FrameFormat.FRAME_RGB);
			}
			else if (trackerResult.frame.format == FaceTrackingFrame.FrameFormat.FRAME_BGRA) {
				rgbFrame = new FaceTrackingFrame(trackerResult.frame.width, trackerResult.frame.height, RawImageConverter.convertBGRA2RGB(trackerResult.frame.width, trackerResult.frame.height, trackerResult.frame.data), FaceTrackingFrame.FrameFormat.FRAME_RGB);
			}
			else if (trackerResult.frame.format == FaceTrackingFrame.FrameFormat.FRAME_RGB) {
				rgbFrame = trackerResult.frame.deepCopy();
			}
			else {
				throw new RuntimeException("invalid face tracking result frame format");
			}
		}

		if (rgbFrame == null || !rgbFrame.isValid()) {
			return null;
		}

		// The draw uses the tracker frame's width and height. These match rgbFrame, because every
		// path above gives it the same dimensions.
		renderer.drawData(rgbFrame.data, trackerResult.frame.width, trackerResult.frame.height);

		// if a listener is currently installed, then call its function
		FacePointsUpdateListener pointsListener = mPointsListenerRef.get();
		if (pointsListener != null) {
			pointsListener.onPointsUpdate(trackerResult, (isLive ? FacePointsUpdateListener.ResultType.LIVE : FacePointsUpdateListener.ResultType.STATIC));
		}

		return rgbFrame;
	}
	
	
	// called by the renderer on the GL thread after a frame was drawn
	@Override
	public void onCaptureFrame(GL10 gl, FaceTrackingFrame captureFrame) {
		// update the before frame/textureview with the drawn input frame

		BeforeTextureView texView = mBeforeTextureViewRef.get();
		if (texView != null && captureFrame != null && captureFrame.isValid()) {
			texView.drawBeforeFrame(captureFrame);
		}

		BeforeSurfaceView surView = mBeforeSurfaceViewRef.get();
		if (surView != null && captureFrame != null && captureFrame.isValid()) {
			surView.drawBeforeFrame(captureFrame);
		}


		// if a result-capture has been requested, then run a task which will return the last drawn result

		if (getAndSetDoCaptureResult(false) == true) {
			FaceTrackingViewCaptureResultTask task = new FaceTrackingViewCaptureResultTask(previousResult, mCaptureResultListenerRef.get());
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  // run on new thread for performance
		}


		// if a frame-capture has been requested, then run a task which will return most recent frame to the dev

		if (getAndSetDoCaptureFrame(false) == false) {
			return;  // do not capture a frame (screen)
		}


		FaceTrackingFrame preFrame = null;
		FaceTrackingFrame postFrame = null;

		// The volatile field is read once, so both checks below see the same capture mode even if
		// captureFrame(CaptureState) runs at the same time.
		CaptureState captureState = mCaptureState;

		if (captureState == CaptureState.BEFORE_AND_AFTER || captureState == CaptureState.BEFORE_ONLY) {
			// either copy the drawn input frame or use an empty frame
			preFrame = captureFrame != null ? captureFrame.deepCopy() : new FaceTrackingFrame();
		}

		if (captureState == CaptureState.BEFORE_AND_AFTER || captureState == CaptureState.AFTER_ONLY) {
			int width = mGLSurfaceView.getWidth();
			int height = mGLSurfaceView.getHeight();

			float scale = mCapturedAfterFrameScale;  // (expected to be in [0, 1])
			// The capture is scaled by a plain multiply and truncated toward zero. For example,
			// 1080x1920 at scale 0.5 gives 540x960, and the RGB buffer is 540*960*3 = 1,555,200
			// bytes.
			int scaledWidth = (int) (width * scale);
			int scaledHeight = (int) (height * scale);

			// on x86 ABIs read 4-channel pixels instead of GL_RGB
			boolean needAlpha = Build.CPU_ABI.contains("x86");
			int format = needAlpha ? GLES10.GL_RGBA : GLES10.GL_RGB;
			int bytesPerPixel = (format == GLES10.GL_RGBA) ? 4 : 3;

			byte[] rawRGBImageData = new byte[scaledWidth * scaledHeight * bytesPerPixel];

			try {
				// A null result means the PBO path was not usable. The full-size pixels are then
				// read directly with glReadPixels.
				byte[] data = tryCaptureFrame_PBO(gl, width, height, bytesPerPixel, format);  // try PBO method first
				if (data == null) {  // try the regular old glReadPixels format instead
					data = new byte[width * height * bytesPerPixel];
					ByteBuffer b = ByteBuffer.wrap(data);
					b.position(0);
					gl.glReadPixels(0, 0, width, height, format, GLES10.GL_UNSIGNED_BYTE, b);
					int error = gl.glGetError();

					// If reading GL_RGB reports a GL error, the pixels are read again as RGBA.
					// Both the source and the scaled buffer are reallocated at 4 bytes per pixel,
					// so the two stay consistent.
					if (error != GLES10.GL_NO_ERROR && format == GLES10.GL_RGB) {  // backup to 4-channel images
						data = new byte[width * height * 4];
						rawRGBImageData = new byte[scaledWidth * scaledHeight * 4];

						b = ByteBuffer.wrap(data);
						b.position(0);
						gl.glReadPixels(0, 0, width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, b);

						bytesPerPixel = 4;
					}
				}

				// scale the resulting frame (saves bandwidth, file-size, and memory)
				if (bytesPerPixel == 4) {
					RawImageConverter.scale8Bit4ChannelImage(width, height, data, scaledWidth, scaledHeight, rawRGBImageData);
					// glReadPixels returns rows starting from the bottom of the surface. The
					// vertical flip puts the captured image upright.
					RawImageConverter.flip8Bit4ChannelImageInPlace(scaledWidth, scaledHeight, rawRGBImageData, RawImageConverter.FlipImageMethod.VERTICAL_FLIP);

					postFrame = new FaceTrackingFrame(scaledWidth, scaledHeight, rawRGBImageData, FaceTrackingFrame.FrameFormat.FRAME_RGBA);
				}
				else {
					RawImageConverter.scale8Bit3ChannelImage(width, height, data, scaledWidth, scaledHeight, rawRGBImageData);
					RawImageConverter.flip8Bit3ChannelImageInPlace(scaledWidth, scaledHeight, rawRGBImageData, RawImageConverter.FlipImageMethod.VERTICAL_FLIP);

					postFrame = new FaceTrackingFrame(scaledWidth, scaledHeight, rawRGBImageData, FaceTrackingFrame.FrameFormat.FRAME_RGB);
				}
			}
			catch (GLException glex) {
				glex.printStackTrace();
			}
		}

		// This pauses after capturing. The pause flag makes onDrawFrame draw nothing, which keeps
		// the captured image on screen.
		if (mDoPauseAtCapture.get()) {
			pauseSession();
		}

		// create callback-task and run it on background thread; also make sure it has the latest frame-listener installed:
		FaceTrackingViewCaptureFramesTask task = new FaceTrackingViewCaptureFramesTask(preFrame, postFrame, mCaptureFrameListenerRef.get());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  // run on new thread for performance
	}


	ByteBuffer captureBuffer = null;
	byte[] captureBufferData = null;

	int captureBufferId = 0;

	private byte[] tryCaptureFrame_PBO(GL10 gl, int width, int height, int bytesPerPixel, int format) throws GLException {

		boolean hasExtension = false;

		// Only the first digit character in the GL version string counts. For example, "OpenGL ES
		// 3.0" gives 3 and enables the PBO path, while "OpenGL ES 2.0" gives 2 and returns null.
		String versionString = gl.glGetString(GL10.GL_VERSION);
		if (versionString != null) {
			// the first digit in the version string decides: GLES 3 or higher is needed
			for (int i = 0; i < versionString.length(); i++) {
				String sub = String.valueOf(versionString.charAt(i));

				if (TextUtils.isDigitsOnly(sub)) {
					try {
						Integer num = Integer.valueOf(sub);
						hasExtension = num != null && num >= 3;
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}

		byte[] rawRGBResultData = null;

		// The PBO path is used only on API level 19 or higher, and only with a GL ES major version
		// of 3 or higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasExtension) {

			// if the PBO buffer hasn't been allocated yet, then allocate it
			if (captureBuffer == null || captureBufferData == null) {
				captureBufferData = new byte[width * height * bytesPerPixel];
				captureBuffer = ByteBuffer.wrap(captureBufferData);
			}

			// initialize PBO buffer; create a pixel-buffer-object that points to the byte-buffer (in-memory)
			if (captureBufferId <= 0) {
				int[] ioBuffers = new int[1];
				GLES30.glGenBuffers(1, ioBuffers, 0);
				captureBufferId = ioBuffers[0];

				GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, captureBufferId);
				GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, width * height * bytesPerPixel, captureBuffer, GLES30.GL_STATIC_READ);
				GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
			}

			ByteBuffer dstBuffer = null;

			if (captureBufferId > 0) {
				// read from the back buffer (surface)
				GLES30.glReadBuffer(GLES30.GL_BACK);

				GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, captureBufferId);

				captureBuffer.position(0);

				// read pixels into the bound pixel-pack buffer
				JNIFrameCaptureHelper.jniGlReadPixelsPBO(0, 0, width, height, format, GLES30.GL_UNSIGNED_BYTE);

				int mappingLevel = GLES30.GL_MAP_READ_BIT;
				dstBuffer = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, width * height * bytesPerPixel, mappingLevel);

				// If the mapping fails, nothing is copied and the method returns null, so the
				// caller falls back to glReadPixels.
				if (dstBuffer != null) {  // was buffer mapped successfully (into memory)?
					captureBuffer.position(0);
					dstBuffer.position(0);

					captureBuffer.put(dstBuffer);
				}

				// release the mapping and unbind the buffer
				GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
				GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);

				if (dstBuffer != null) {
					// The returned array is the shared captureBufferData and is overwritten by the
					// next capture. The caller only scales from it into a new array.
					rawRGBResultData = captureBufferData;
				}
			}
		}

		return rawRGBResultData;
	}


	// from FaceTrackerThread.FaceTrackingThreadListener
	@Override
	public void onFaceTrackDone() {
		// A draw is requested each time tracking finishes, because nothing is drawn on its own in
		// WHEN_DIRTY mode.
		requestRender();
	}
	
	private FaceTrackingResult previousResult = null;

	//----- capture-frame utils classes ---- 


	// async result class; sends off the result-struct to a listener (on-demand)
	private static class FaceTrackingViewCaptureResultTask extends AsyncTask<Void, Void, Void> {

		private final FaceTrackingResult result;

		private final WeakReference<CaptureResultListener> listenerRef;

		public FaceTrackingViewCaptureResultTask(FaceTrackingResult result, CaptureResultListener listener) {
			// The result is passed to the listener by reference, without a copy.
			this.result = result;
			listenerRef = new WeakReference<>(listener);
		}

		@Override
		protected Void doInBackground(Void... args) {

			// callback handler
			CaptureResultListener callback = listenerRef.get();
			if (callback != null) {
				callback.onResultCaptured(result);
			}

			return null;
		}
	}

	// async ui-frames class; sends off the frame-pair class to a listener (on-demand)
	private static class FaceTrackingViewCaptureFramesTask extends AsyncTask<Void, Void, Void> {

		private final FaceTrackingFrame beforeFrame;
		private final FaceTrackingFrame afterFrame;
		
		private final WeakReference<CaptureFrameListener> listenerRef;
		
		public FaceTrackingViewCaptureFramesTask(FaceTrackingFrame beforeFrame, FaceTrackingFrame afterFrame, CaptureFrameListener listener) {
			this.beforeFrame = beforeFrame;
			this.afterFrame = afterFrame;

			listenerRef = new WeakReference<>(listener);
		}

		private FaceTrackingFrame validFrame(FaceTrackingFrame frame) {

			if (frame == null || !frame.isValid()) {
				return null;
			}

			return frame;
		}
		
		@Override
		protected Void doInBackground(Void... args) {

			// callback handler
			CaptureFrameListener callback = listenerRef.get();
			if (callback != null) {
				// Invalid or missing frames reach the listener as null. A BEFORE_ONLY capture
				// therefore delivers a null after-frame.
				callback.onFrameCaptured(validFrame(beforeFrame), validFrame(afterFrame));
			}
			
			return null;
		}
	}
	
	
	// installed callback class to restart the static session in onResume()
	private static class FaceTrackingViewGetBitmapListener implements FaceTrackingBitmapManager.MFEGetBitmapListener {
		/**
		 * The flag is cleared by startLiveSession() and startStaticSession(). Once either has run,
		 * a bitmap delivered later to this listener is ignored.
		 */
		public boolean enableStartStaticSession = true;
		
		private final WeakReference<FaceTrackingView> parentRef;
		
		FaceTrackingViewGetBitmapListener(FaceTrackingView parent) {
			parentRef = new WeakReference<>(parent);
		}
		
		@Override
		public void onBitmapGotten(Bitmap bitmap) {
			FaceTrackingView parent = parentRef.get();
			
			if (enableStartStaticSession && parent != null) {
				// start new static session
				parent.startStaticSession(bitmap);
			}
		}
	}
	
	
	//---- listener interfaces starts ---- 

	
	// callback to owner to set listeners as needed
	public static interface GLSurfaceViewStateChangedListener {
		void onSurfaceViewResumePre(FaceTrackingView view);

		void onSurfaceViewResumePost(FaceTrackingView view);

		void onSurfaceViewPausePost(FaceTrackingView view);
	}
	
	public void setGLStateListener(GLSurfaceViewStateChangedListener listener) {
		mGLSurfaceViewStateChangedListenerRef = new WeakReference<GLSurfaceViewStateChangedListener>(listener);
	}

	public interface CaptureFrameListener {
		void onFrameCaptured(FaceTrackingFrame beforeFrame, FaceTrackingFrame afterFrame);
	}
	
	public interface CaptureResultListener {
		void onResultCaptured(FaceTrackingResult result);
	}
	
	
	public void setSessionStateChangedListener(SessionStateChangedListener listener) {
		mSessionStateChangedListenerRef = new WeakReference<SessionStateChangedListener>(listener);
	}
	
	public void setPointsListener(FacePointsUpdateListener listener) {
		mPointsListenerRef = new WeakReference<FacePointsUpdateListener>(listener);
	}

	public void setCaptureFrameListener(CaptureFrameListener listener) {
		mCaptureFrameListenerRef = new WeakReference<>(listener);
	}

	public void setCaptureResultListener(CaptureResultListener listener) {
		mCaptureResultListenerRef = new WeakReference<>(listener);
	}

	public void setCameraFailedToOpenListener(FaceTrackingCamera.CameraFailedToOpenListener listener) {
		mCameraFailedToOpenListenerRef = new WeakReference<>(listener);
	}

	public void setThrowExceptionOnCameraFailedToOpenEnabled(boolean throwException) {
		mThrowExceptionOnCameraFailedToOpen.getAndSet(throwException);
	}
	
	
	//---- listener interfaces ends ---- 

	
	//---- getter/setters starts ---- 

	
	/**
	 * set the surface view's rendering mode
	 * @param renderMode GLSurfaceView.RENDERMODE_WHEN_DIRTY or GLSurfaceView.RENDERMODE_CONTINUOUSLY
	 */
	public void setRenderMode(int renderMode) {
		// Only the two GLSurfaceView constants are accepted.
		Assert.check(renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY, "invalid rendermode");  // dev setting invalid rendermode
		
		mGLSurfaceView.setRenderMode(renderMode);
	}
	
	@Override
	public int getGPUSurfaceHeight() {
		return mGLSurfaceView.getHeight();
	}

	@Override
	public int getGPUSurfaceWidth() {
		return mGLSurfaceView.getWidth();
	}
	
	//---- getter/setters ends ---- 
	
	
	//---- rendering controls starts ---- 
	
	
	public void setZOrderMediaOverlay(boolean isMediaOverlay) {
		mGLSurfaceView.setZOrderMediaOverlay(isMediaOverlay);
	}
	
	public void requestRender() {
		mGLSurfaceView.requestRender();
	}

	
	public void enableRendering() {
		renderEnabled = true;
	}
	
	public void disableRendering() {
		renderEnabled = false;
	}
	

	//---- rendering controls ends ---- 
	
	
	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		// The inner GLSurfaceView is given the visibility reported for this view.
		mGLSurfaceView.setVisibility(visibility);
	}
	
	
	@Override
	public void onSignal(Object sender, Comparable<?> signal, Object[] args) {
  		
  		// The signal names must match exactly the strings sent by the activity's signal manager.
  		if (signal.equals("onResume")) {

			onResume();
		}
		else if (signal.equals("onPause")) {

  			onPause();
		}
  		else if (signal.equals("onDestroy")) {

			close();
			FramebufferHandlerRegistry.getInstance().forgetAll();
		}
	}

	
	public void onPause() {
        // The state is remembered because stopSession() always sets STOPPED. onResume() decides
        // what to restart by reading the state restored just below.
        FaceTrackingSessionState stateBeforePause = getSessionState();  // remember the session state before the pause

        // A synchronous stop makes sure the camera is stopped before the GL surface is paused.
        stopSession(true); // session is STOPPED after this method call

        // The state goes back to LIVE or STATIC while nothing is actually running. A state
        // listener therefore sees two changes during a pause, for example LIVE→STOPPED and then
        // STOPPED→LIVE.
        setSessionState(stateBeforePause);

		if (mRenderer != null) {
			mRenderer.resetBufferSize();
            mRenderer.drawBlank();  // render a black frame before giving up control over GLSurface completely (and calling onPause)
            // The handshake is skipped when the render thread has not started. Otherwise nothing
            // would ever run the posted runnable, and wait() would block this thread forever.
            if(mRenderer.isRenderThreadStarted()){
                // The flag is cleared before the runnable is posted, and it is checked under the
                // lock before waiting. If the GL thread finishes the draw before this thread
                // reaches wait(), the notify is not lost, because the wait is skipped.
                mLastDrawAlreadyFinished = false;
                mRenderer.postOnDrawEnd(new Runnable() {
                    @Override
                    public void run() {
                        // let caller know the last draw has completed
                        synchronized (mWaitForLastDrawToFinish) {
                            mLastDrawAlreadyFinished = true;
                            mWaitForLastDrawToFinish.notify();  // notify caller
                        }
                    }
                });
                // In RENDERMODE_WHEN_DIRTY no draw happens without a request. This call forces the
                // draw that ends by running the posted runnable.
                requestRender();
                // wait for last draw to finish
                synchronized (mWaitForLastDrawToFinish) {
                    try {
                        if (!mLastDrawAlreadyFinished) {
                            // This blocks the calling thread until the GL thread has finished the
                            // blank draw. An interrupt ends the wait early, and pausing then
                            // continues without that guarantee.
                            mWaitForLastDrawToFinish.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
		}

		// The GLSurfaceView is paused only after the blank frame has been drawn. The surface is
		// therefore left showing black rather than the last tracked frame.
		mGLSurfaceView.onPause();
		if(mRenderer != null) {
			mRenderer.notifyRenderThreadPaused();
		}

		GLSurfaceViewStateChangedListener mGLSurfaceViewStateChangedListener = mGLSurfaceViewStateChangedListenerRef.get();
		if (mGLSurfaceViewStateChangedListener != null) {
			mGLSurfaceViewStateChangedListener.onSurfaceViewPausePost(this);
		}

        FramebufferHandlerRegistry.getInstance().forgetAll();
	}
	
	public void onResume() {
		
		// give GLSurfaceView opportunity to re-init and show a clean bkgnd
		GLSurfaceViewStateChangedListener mGLSurfaceViewStateChangedListener = mGLSurfaceViewStateChangedListenerRef.get();
		if (mGLSurfaceViewStateChangedListener != null) {
			mGLSurfaceViewStateChangedListener.onSurfaceViewResumePre(this);
		}
		
		// The GLSurfaceView is resumed between the pre and post listener callbacks, and before any
		// session restarts.
		mGLSurfaceView.onResume();
		
		if (mGLSurfaceViewStateChangedListener != null) {
			mGLSurfaceViewStateChangedListener.onSurfaceViewResumePost(this);
		}
		
		// The force flag restarts a live session whatever the previous state was. It wins over a
		// static restart.
		if ((mSessionOnResumeCondition.startLiveOnResume && getSessionState() == FaceTrackingSessionState.LIVE) ||
			 mForceStartLiveSessionOnResume.get() == true) {

			startLiveSession();
		}
		else {
			// The static image is fetched asynchronously from the bitmap manager. The session
			// restarts only when the listener receives it, and only if no other session cleared
			// enableStartStaticSession first.
			if (mSessionOnResumeCondition.startStaticOnResume && getSessionState() == FaceTrackingSessionState.STATIC) {
				mGetBitmapOnResumeListener = new FaceTrackingViewGetBitmapListener(this);
				mBitmapManager.getBitmapWithKey(STATIC_IMAGE_BITMAP_KEY, mGetBitmapOnResumeListener);  // the listener starts a new static session
			}
		}
	}
	
}
