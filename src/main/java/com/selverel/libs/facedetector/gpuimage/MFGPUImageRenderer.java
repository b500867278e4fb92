package com.selverel.libs.facedetector.gpuimage;

import android.hardware.Camera;

import jp.co.cyberagent.android.gpuimage.BaseImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

/**
 * GPUImageRenderer that notifies a listener of camera preview frames
 * and exposes running a task at the end of drawing.
 */

public class MFGPUImageRenderer extends GPUImageRenderer {

    public interface OnPreviewFrameListener {
        /**
         * Notify preview frame
         */
        public void onPreviewFrame(MFGPUImageRenderer renderer, byte[] data, int width, int height);
    }

    OnPreviewFrameListener mPreviewListener;

    public MFGPUImageRenderer(BaseImageFilter filter) {
        super(filter);
        init();
    }

    private void init() {

    }

    /**
     * Set preview listener
     */
    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        mPreviewListener = listener;
    }

    /**
     * Notify listener
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mPreviewListener!=null) {
            // Width and height are read from the camera's current preview size on every frame.
            Camera.Size size = camera.getParameters().getPreviewSize();
            mPreviewListener.onPreviewFrame(this, data, size.width, size.height);
        }

        // The listener sees each frame before it is passed on to the superclass's handling.
        super.onPreviewFrame(data, camera);
    }

    /**
     * Call a runnable on the draw
     */
    public void specialRunOnDrawEnd(Runnable runnable) {
        // This exposes runOnDrawEnd to callers outside the renderer, so the runnable is queued to
        // run at the end of drawing.
        super.runOnDrawEnd(runnable);
    }

}
