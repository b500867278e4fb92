/*
 * Renders camera frames through GPUImage while a hidden 1x1 Preview inside this GPUImageView
 * drives the camera. The constructor creates that Preview on the main thread with a
 * HighestResStrategy and applies the fastest supported frame rate. When the Preview reports the
 * camera ready through onCameraReady, the camera is passed to GPUImage with its total rotation and
 * flip flag, and the delegate is told the preview succeeded. Most PreviewInterface calls are
 * forwarded to the Preview and return null or do nothing when it is absent.
 */
package com.selverel.libs.facedetector.widgets.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;

import com.selverel.libs.facedetector.widgets.camera.aspect.AspectInfo;
import com.selverel.libs.facedetector.widgets.camera.aspect.HasAspect;
import com.selverel.libs.facedetector.widgets.camera.strategy.HighestResStrategy;
import com.selverel.libs.util.LibraryLoader;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class GPUPreview extends GPUImageView implements Preview.GPUCameraCallback, PreviewInterface, HasAspect {
    public static final String TAG=GPUPreview.class.getSimpleName();
    public static interface Delegate {
        void onPreviewSuccess();
    };

    private Delegate delegate;
    Preview mPreview;
    /**
     * Reused on every aspectInfo() call; it keeps its last size when no optimal size is known.
     */
    AspectInfo mAspectInfo=new AspectInfo();


    public GPUPreview(Context context, int cameraIndex, int w, int h) {
        super(context);
        start(cameraIndex, w, h);
    }

    @Override
    public void onCameraReady(Camera camera, CameraHelper.CameraParamsGetter camParams) {
        // Hands the camera to GPUImage with the total rotation and mirror flag taken from the
        // camera parameters.
        getGPUImage().setUpCamera(camera, camParams.cameraTotalRotation(), camParams.shouldFlip(), false);
        if (delegate != null) delegate.onPreviewSuccess();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public AspectInfo aspectInfo() {
        if(optimalSize()!=null) {
            mAspectInfo.width = optimalSize().width;
            mAspectInfo.height = optimalSize().height;
        }
        return mAspectInfo;
    }

    @Override
    public Camera.Parameters cameraParameters() {
        if(mPreview==null)
            return null;

        return mPreview.cameraParameters();
    }

    @Override
    public void setCameraParameters(Camera.Parameters parameters) {
        if(mPreview!=null)
            mPreview.setCameraParameters(parameters);
    }

    @Override
    public void setFrameCaptureCallback(FrameCapture frameCapture) {
        // unused
    }

    @Override
    public View outputView() {
        // Returns this GPU view rather than the Preview, so CameraView lays out and sizes the
        // rendered image.
        return this;
    }

    @Override
    public void stopPreview() {
        if(mPreview!=null)
            mPreview.stopPreview();
    }

    @Override
    public void startPreview() {
        if(mPreview!=null)
            mPreview.startPreview();
    }

    @Override
    public Camera.Size optimalSize() {
        if(mPreview==null)
            return null;
        return mPreview.optimalSize();
    }

    @Override
    public void setCameraPurpose(CameraPurpose cameraPurpose) {
        if(mPreview!=null)
            mPreview.setCameraPurpose(cameraPurpose);
    }

    public Camera camera() {
        if(mPreview!=null)
            return mPreview.camera();
        return null;
    }

    /**
     * Must run on the main thread. mGPUCallback is set so the Preview reports back to
     * onCameraReady, and the Preview is shrunk to 1x1 pixels so it still runs the camera while
     * only the GPU view shows.
     */
    private void start(int camNum, int w, int h) {
        LibraryLoader.assertMainThread();
        mPreview = new Preview(getContext(), camNum, w, h, new HighestResStrategy());
        mPreview.mGPUCallback = this;
        addView(mPreview);
        mPreview.getLayoutParams().width = 1;
        mPreview.getLayoutParams().height = 1;

        setFastestFrameRate();
    }

    // picks the range with the highest max fps, preferring the lowest min fps among equals
    void setFastestFrameRate() {
        // Example: for [15000,30000], [30000,30000] and [7500,30000], all maxima tie at 30000, so
        // the lowest minimum wins and [7500,30000] is chosen.
        Camera.Parameters params = mPreview.cameraParameters();
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        // With no reported ranges the camera's frame rate is left unchanged.
        if (ranges == null || ranges.size() == 0) return;
        int[] bestRange = ranges.get(0);
        for (int[] range : ranges) {
            if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])
                bestRange = range;
            if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]) {
                if (range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] < bestRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    bestRange = range;
            }
        }
        params.setPreviewFpsRange(bestRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        Log.d(TAG, "frame rate = " + bestRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
                + " to " + bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        // Parameters are a copy until written back, so this call is what applies the chosen range.
        mPreview.setCameraParameters(params);
    }

}
