/*
 * Wraps one android.hardware.Camera for face-detection preview. The full constructor starts a
 * LooperThread, opens the chosen camera through it, sets the display orientation, picks a preview
 * size with a SizeStrategy, and applies preview, flash and focus parameters. startPreview then
 * registers this object as a buffered preview callback. onPreviewFrame hands each frame, with the
 * preview size, to the FrameCapture and gives the buffer back to the camera. Parameter reads go
 * through a lazily created CameraParamsGetter cache, which orientation setup, preview start and
 * stop, and setCameraParameters reset; stopPreview releases the camera and close also shuts the
 * looper thread.
 */
package com.selverel.libs.facedetector.widgets.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.selverel.libs.facedetector.nativelink.JNIWrapper;
import com.selverel.libs.facedetector.widgets.camera.strategy.DefaultSizeStrategy;
import com.selverel.libs.facedetector.widgets.camera.strategy.SizeStrategy;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.MessageUtils;

import java.io.Closeable;
import java.util.List;
import java.util.TimerTask;

public class CameraHelper implements Camera.PreviewCallback, PreviewInterface, Closeable {

	@SuppressWarnings("unused")
	private static final String TAG = "CameraHelper";
    /**
     * True from the moment startPreview starts the camera until stopPreview; it keeps repeated
     * startPreview calls from queuing buffers and starting the preview twice.
     */
    private boolean started = false;

    /**
     * computeSize calls onSizeSelected on the delegate once a preview size has been chosen and
     * applied.
     */
    public interface Capture {
        void onStarted();
        void capture();
        void onSizeSelected();
        void onSizeChanged();
    }

    /**
     * Cache of parameters and rotation; set to null wherever the camera or its orientation may
     * have changed, so cameraParameters builds a fresh one on its next call.
     */
    CameraParamsGetter mCamParamsGetter;

	private Camera mCamera;
	/**
	 * Chosen preview size in the dimensions the strategy compared, which are swapped relative to
	 * the camera's when shouldSwapDimensions is true; null until computeSize succeeds.
	 */
	private Camera.Size mOptimalSize = null;
    private Context mContext;
    /**
     * Set by a successful computeSize so that openCamera does not pick and apply a size again.
     */
    private boolean sizeComputed = false;
    /**
     * Target view size handed to the size strategy.
     */
    private int mTargetWidth;
    private int mTargetHeight;
    private SizeStrategy mSizeStrategy;
    private int numberOfBuffers = 1;
    private LooperThread mLooperThread;
    private ReadyParts mReadyParts = new ReadyParts();
    /**
     * When the ReadyParts check fails, startPreview begins this poller; its runnable calls
     * beginIfReady, which re-enters startPreview, and startPreview stops the poller once the
     * camera starts.
     */
    Poller mReadyPoller = new Poller(new Runnable() {
        @Override
        public void run() {
            beginIfReady();
        }
    });

    /**
     * Lazily reads and caches one camera id's Parameters, CameraInfo and total rotation;
     * invalidate clears the parameters and rotation but keeps the CameraInfo.
     */
    public static class CameraParamsGetter {
        Camera camera;
        int mCamNum;
        Context mContext;
        Camera.Parameters params;
        Camera.CameraInfo info;
        /**
         * Any computed rotation lies in 0 to 359, so a negative value means not yet computed.
         */
        int mTotalRotation = -1;

        public CameraParamsGetter(Context context, Camera cam, int camNum) {
            camera = cam;
            mCamNum = camNum;
            mContext = context;
        }

        public Camera.Parameters get() {
            if (params == null) {
                params = camera.getParameters();
            }
            return params;
        }

        /**
         * Combines the sensor mounting angle with the display rotation, without the mirror step
         * setupOrientation applies. Example: a front sensor at 270 on ROTATION_90 gives (270 + 90)
         * % 360 = 0; a back sensor at 90 on ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
         */
        public int cameraTotalRotation() {
            if (mTotalRotation < 0) {
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                int rotation = wm.getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0: degrees = 0; break;
                    case Surface.ROTATION_90: degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                }

                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCamNum, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mTotalRotation = (info.orientation + degrees) % 360;
                }
                else {  // back-facing
                    // Adding 360 before the modulo keeps the result non-negative when the display
                    // angle exceeds the sensor angle.
                    mTotalRotation = (info.orientation - degrees + 360) % 360;
                }
            }
            return mTotalRotation;
        }

        public Camera.CameraInfo cameraInfo() {
            if (info == null) {
                info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCamNum, info);
            }
            return info;
        }

        public boolean shouldFlip() {
            Camera.CameraInfo info = cameraInfo();
            return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        public void invalidate() {
            params = null;
            mTotalRotation = -1;
        }
    }

    /** A helper that only finds and opens cameras (openFrontCamera, hasFrontCamera, hasBackCamera). */
    public CameraHelper(Context context) {
        mContext = context;
    }

    /** The id of the first camera facing that way, or -1. */
    static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        return -1;
    }

    public boolean hasFrontCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    public boolean hasBackCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK) >= 0;
    }

    /** Opens the front camera (the caller releases it), or returns null when there is none. */
    public Camera openFrontCamera() {
        int id = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        return id < 0 ? null : Camera.open(id);
    }

    /**
     * Uses DefaultSizeStrategy for picking the preview size.
     */
    CameraHelper(Context context, int camera_id, int width, int height) {
        this(context, camera_id, width, height, new DefaultSizeStrategy());
    }

    CameraHelper(Context context, int camera_id, int width, int height, SizeStrategy strategy) {
        mContext = context;
        // The looper thread has to be running before openCamera, which opens the camera through
        // it.
        mLooperThread = new LooperThread();
        mLooperThread.start();
        mTargetWidth = width;
        mTargetHeight = height;
        cam_to_use = camera_id;
        mSizeStrategy = strategy;
        openCamera();
    }

	private Bitmap thepic;
	/**
	 * Hands the stored bitmap out once: the field is cleared, so a second call returns null until
	 * another bitmap is stored.
	 */
	public Bitmap getPic() {
		Bitmap pic = thepic;
		thepic = null;
		return pic;
	}
    public void capture() {
        mCamera.takePicture(null, null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

            }
        });
    }
	
	private Bitmap cameraBits;
	
	/**
	 * For handling callbacks
	 */
	public FrameCapture mFrameCapture = null;

    public Capture delegate = null;

    /**
     * A negative id is replaced in openCamera before opening; otherwise it is the camera id used
     * for opening, orientation and parameter lookups.
     */
    public int cam_to_use = -1;/*the camera id to use*/
	
	static {
	    // The native library must be loaded before registerNatives, itself a native method, can
	    // run.
	    JNIWrapper.load();
	    registerNatives();
	}
	
	
    public static native void registerNatives();
	/**
	 * jni routines that convert the data reported by onPreviewFrame into a bitmap.
	 */
	public static native void jniConvertToBitmap(Bitmap out, byte[] data, int width, int height, int rotation);
	public static native void jniMirrorX(Bitmap bmp);
	
	/** open up the camera and set size. */
	public void openCamera() {

        // No reopen while a camera is held; the size step below still runs if no size has been
        // chosen yet.
        if (mCamera == null) {

            int count = DisplayUtils.getCameraCount();

            // Fails before any camera id is picked when the device reports no cameras.
            if (count == 0) {
				throw new RuntimeException("there are no cameras");
            }

            if (cam_to_use < 0) {
                if (count >= 2) {
                    // The first front-facing camera is used when two or more cameras exist,
                    // otherwise camera 0.
                    cam_to_use = Math.max(0, findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT));
                }
                else {
                    cam_to_use = 0;
                }
            }

            // mCamera is checked right after this call, so the open has to have finished by the
            // time executeSync returns.
            mLooperThread.executeSync(new Runnable() {
                @Override
                public void run() {
                    mCamera = Camera.open(cam_to_use);
                }
            });


			if (mCamera != null) {
                setupOrientation();
            }
            else {
                throw new RuntimeException("could not initialize camera");
            }
        }

        if (!sizeComputed) {
            computeSize();
        }
	}

    public Context getContext() {
        return mContext;
    }
	
	
	/**
	 * Sets the preview display orientation: for front cameras the sensor and display angles are
	 * added and the sum is taken from 360 to undo the mirror; for back cameras the display angle
	 * is subtracted. Example: front sensor 270 on ROTATION_0 gives 270, then (360 - 270) % 360 =
	 * 90; back sensor 90 on ROTATION_90 gives 0.
	 */
	public void setupOrientation() {            
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cam_to_use, info);

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        }
        else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
        // Dropped so the next cameraParameters call builds a fresh cache for this camera.
        mCamParamsGetter = null;
	}
	 
	 
	 
	/**
	 * @param sizes The list of sizes from camera.getParameters().getSupportedPreviewSizes()
	 * @param w The width of the view.
	 * @param h The height of the view.
	 * @return The size picked by the size strategy.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
	    Log.i("Camera Preview", "starting getOptimalPreviewSize");
        // A null strategy falls back to the default; the picked size may be null, which
        // computeSize reports as a failure.
        if (mSizeStrategy == null) {
            mSizeStrategy = new DefaultSizeStrategy();
        }
        return mSizeStrategy.pickSize(sizes, w, h);
	}


    /**
     * Returns a Surface rotation constant from 0 to 3, not degrees.
     */
    public int getDeviceDefaultRotation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    public int getDeviceDefaultOrientation() {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getContext().getResources().getConfiguration();

        int rotation = wm.getDefaultDisplay().getRotation();

        // Detects a device whose natural orientation is landscape: a tablet held at ROTATION_90
        // showing portrait returns landscape, while a phone at ROTATION_90 showing landscape
        // returns portrait.
        if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT))
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * -90 becomes 270 and 450 becomes 90; the loop handles negatives because Java's % keeps the
     * sign of the dividend.
     */
    public static int normalizeAngle(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        return angle % 360;
    }

    public int cameraRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cam_to_use, info);
        int rots = normalizeAngle(info.orientation);
        return rots;
    }

    /**
     * Calls cameraParameters first so that mCamParamsGetter exists; the cached rotation does not
     * follow later display rotation until the getter is dropped or invalidated.
     */
    public int cameraTotalRotation() {
        cameraParameters();
        return mCamParamsGetter.cameraTotalRotation();
    }

    /**
     * Example: a sensor at 90 with ROTATION_0 gives 90, so width and height swap; with ROTATION_90
     * (value 1) it gives 180, and they do not.
     */
    public boolean shouldSwapDimensions() {
        int rot = cameraRotation();
        int def_rot = getDeviceDefaultRotation();

        // def_rot is a Surface rotation constant, so it is turned into degrees. Any sum other
        // than 0 or 180 after normalizing means a swap.
        rot = normalizeAngle(rot + def_rot * 90);

        if (rot == 0 || rot == 180) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Mutates the Size in place, so every holder of that object sees the swap.
     */
    public static void swapDimensions(Camera.Size sz) {
        int width = sz.width;
        sz.width = sz.height;
        sz.height = width;
    }

    public static void swapDimensions(List<Camera.Size> list) {
        for (Camera.Size sz : list) {
            swapDimensions(sz);
        }
    }

    public boolean computeSize() {
        if (mCamera != null) {
            // When a swap is needed, the supported sizes are swapped in place before the strategy
            // compares them with the target width and height; a listed 640x480 is then offered as
            // 480x640.
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (shouldSwapDimensions()) {
                swapDimensions(sizes);
            }
            mOptimalSize = getOptimalPreviewSize(sizes, mTargetWidth, mTargetHeight);
            if (mOptimalSize == null) {
                // On failure sizeComputed stays false, so the next openCamera tries again.
                MessageUtils.show("Could not get optimal size for camera");
            }
            else {
                Log.i("CameraHelper", "optimal size: " + mOptimalSize.width + ", " + mOptimalSize.height);
                sizeComputed = true;
                // Parameters are applied before the delegate hears of the new size.
                setupParameters();
                if (delegate != null) {
                    delegate.onSizeSelected();
                }
                return true;
            }
        }
        return false;
    }
	
	
	/** setup camera for preview */
	private void setupParameters() {
		Camera.Parameters p = mCamera.getParameters();
		if (shouldSwapDimensions()) {
			// mOptimalSize holds swapped dimensions here, so they are swapped back: a chosen
			// 480x640 is set as the 640x480 preview size the camera lists.
			p.setPreviewSize(mOptimalSize.height, mOptimalSize.width);
		}
		else {
			p.setPreviewSize(mOptimalSize.width, mOptimalSize.height);
		}
        p.setJpegQuality(100);
        List<String> modes = p.getSupportedFlashModes();
        // FLASH_MODE_ON takes priority over AUTO; when neither is supported, or the list is null,
        // flash stays as it was.
        for (String mode : new String[]{Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO}) {
        	if (modes != null && modes.contains(mode))	{
        		Log.d(TAG, "flash mode = " + mode);
        		p.setFlashMode(mode);
        		break;
        	}
        }

        // The first supported entry in this order is used; otherwise the focus mode stays
        // unchanged.
        String[] focus_modes = {Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_EDOF, Camera.Parameters.FOCUS_MODE_INFINITY};
        modes = p.getSupportedFocusModes();
        if (modes != null) {
        	for (String mode : focus_modes) {
        		if (modes.contains(mode)) {
        			Log.d("CV", "focus mode = " + mode);
        			p.setFocusMode(mode);
        			break;
        		}
        	}
        }
		
		mCamera.setParameters(p);
	}
	
	
	/**
	 * Called by the ready poller to retry startPreview.
	 */
	public void beginIfReady() {
		startPreview();
	}

    /**
     * Buffer length is width * height * 2 of the current preview size, for example 614400 bytes at
     * 640x480; returns null when no camera is open.
     */
    public byte[] newCallbackBuffer() {
        byte[] buffer = null;
        if (mCamera != null) {
            Camera.Parameters params = cameraParameters();
            Camera.Size size = params.getPreviewSize();
            int cform = params.getPreviewFormat();
            int bits = ImageFormat.getBitsPerPixel(cform);
            int total_length = size.width * size.height * 2;
            Log.i(TAG, "new buffer created bits = " + bits + " for format " + cform);
            buffer = new byte[total_length];
        }
        return buffer;
    }

    /**
     * With a FrameCapture set, the buffered callback is cleared, set to this object again, and one
     * buffer is queued; onPreviewFrame returns that buffer after each frame, so a single buffer
     * circulates. Without a FrameCapture, no callback is registered.
     */
    @Override
    public void startPreview() {
            if (!started) {
                if (!mReadyParts.isReady()) {
                    mReadyPoller.begin();
                }
                else {
                    if (mCamera != null) {
                        if (mFrameCapture != null) {
                            mCamera.setPreviewCallbackWithBuffer(null);
                            mCamera.setPreviewCallbackWithBuffer(this);
                            mCamera.addCallbackBuffer(newCallbackBuffer());
                        }
                        mReadyPoller.stop();
						mCamera.startPreview();
                        mCamParamsGetter = null;
                        started = true;
                        Log.d(TAG, "Camera started");
                    }
                }
            }
    }

    /**
     * Besides stopping the preview, this releases the camera and sets mCamera to null, so
     * startPreview does nothing until openCamera opens one again; being synchronized, it does not
     * overlap frame handling in onPreviewFrame.
     */
    @Override
    public synchronized void stopPreview() {
            if (mCamera != null) {
                Log.d(TAG, "camera stopped");
                mReadyPoller.stop();
                started = false;
                mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
				mCamera.release();
                mCamera = null;
                mCamParamsGetter = null;
            }
    }
	
	/**
	 * isReady always returns true, so startPreview starts the camera directly and never begins the
	 * poller.
	 */
	class ReadyParts {
		public boolean isReady() {
			return true;
		}
	}



    /**
     * Run on the UI thread by takepicktask; it forwards to the Preview's Capture delegate only
     * when one is set.
     */
    public class takepickrunnable implements Runnable {

        Preview delegate;

        @Override
        public void run() {
            if(delegate.delegate!=null)
                delegate.delegate.capture();
        }


    }

    /**
     * Runs on a Timer thread, so it posts takepickrunnable to the UI thread; the Preview's context
     * must be an Activity or the cast throws.
     */
    public class takepicktask  extends TimerTask {

        public Preview delegate;

        @Override
        public void run() {
            takepickrunnable runnable=new takepickrunnable();
            runnable.delegate=delegate;
            ((Activity)delegate.getContext()).runOnUiThread(runnable);
        }
    }


	

	/**
	 * Builds the getter for the current camera and id on demand; the returned Parameters stay
	 * cached until the getter is dropped or invalidated, and edits to them take effect only
	 * through setCameraParameters.
	 */
	@Override
	public Camera.Parameters cameraParameters() {
        if (mCamParamsGetter == null) {
            mCamParamsGetter = new CameraParamsGetter(getContext(), mCamera, cam_to_use);
        }
        return mCamParamsGetter.get();
	}


	/**
	 * data is one preview frame at the cached preview size; returning the same array through
	 * addCallbackBuffer is what lets the next frame be delivered into it.
	 */
	@Override
	public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        // A frame arriving after stopPreview released the camera is ignored.
        if (mCamera == null) {
            return;
        }
        if (mFrameCapture != null) {
            Camera.Parameters params = cameraParameters();
            Camera.Size size = params.getPreviewSize();
            mFrameCapture.onFrameCapture(data, size.width, size.height);
        }
        mCamera.addCallbackBuffer(data);
	}
	
	/** get handle to camera object */
	public Camera camera() {
		return mCamera;
	}
	
	/** get camera optimal size after openCamera */
	@Override
	public Camera.Size optimalSize() {
		return mOptimalSize;
	}
	
	@Override
	public void setCameraPurpose(CameraPurpose purpose) {
	}
	
	/**
	 * Invalidating the cache makes the next cameraParameters call re-read the parameters just
	 * applied.
	 */
	@Override
	public void setCameraParameters(Camera.Parameters params) {
        mCamera.setParameters(params);
        if (mCamParamsGetter != null) {
            mCamParamsGetter.invalidate();
        }
	}
	
	@Override
	public void setFrameCaptureCallback(FrameCapture cb) {
		mFrameCapture = cb;
	}
	
	@Override
	public View outputView() {
		return null;
	}


    /**
     * Repeated calls add nothing: stopPreview checks for a camera, and the looper field is nulled
     * after closing.
     */
    @Override
	public void close() {
        stopPreview();
        if (mLooperThread != null) {
            mLooperThread.close();
            mLooperThread = null;
        }
    }

    /**
     * Releases the camera and looper if close was never called.
     */
    @Override
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
