package com.selverel.libs.facedetector.gpuimage;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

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
        public default void onPreviewFrame(MFGPUImageRenderer renderer, byte[] data, int width, int height) {}

        /**
         * Notify preview frame, with the camera that gave it
         */
        public default void onPreviewFrame(MFGPUImageRenderer renderer, Camera camera, byte[] data, int width, int height) {
            onPreviewFrame(renderer, data, width, height);
        }
    }

    /**
     * Asked on the GL thread before each draw for the frame to draw (through drawData or drawBlank),
     * and told after it with that frame.
     */
    public interface onDrawFrameListener {
        FaceTrackingFrame onDrawFrame(MFGPUImageRenderer renderer);
        void onCaptureFrame(GL10 gl, FaceTrackingFrame captureFrame);
    }

    onDrawFrameListener mDrawFrameListener;
    private Bitmap mDataBitmap;
    private volatile boolean mRenderThreadStarted;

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
            mPreviewListener.onPreviewFrame(this, camera, data, size.width, size.height);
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

    public void postOnDrawEnd(Runnable runnable) {
        specialRunOnDrawEnd(runnable);
    }

    public void setOnDrawFrameListener(onDrawFrameListener listener) {
        mDrawFrameListener = listener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        mRenderThreadStarted = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        FaceTrackingFrame frame = mDrawFrameListener != null ? mDrawFrameListener.onDrawFrame(this) : null;
        super.onDrawFrame(gl);
        if (mDrawFrameListener != null) mDrawFrameListener.onCaptureFrame(gl, frame);
    }

    /**
     * Draws RGB bytes (3 per pixel) of a width x height image, through a bitmap kept while the
     * size stays.
     */
    public void drawData(byte[] rgb, int width, int height) {
        if (mDataBitmap == null || mDataBitmap.getWidth() != width || mDataBitmap.getHeight() != height) {
            mDataBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        BitmapConverter.ConvertRGBByteArrayToARGB8888Bitmap(width, height, rgb, mDataBitmap);
        setImageBitmap(mDataBitmap, false);
    }

    /** Draws nothing over the cleared (black) surface. */
    public void drawBlank() {
        deleteImage();
    }

    /** Lets the next drawData allocate its bitmap anew. */
    public void resetBufferSize() {
        mDataBitmap = null;
    }

    /** True from the GL surface's creation until notifyRenderThreadPaused. */
    public boolean isRenderThreadStarted() {
        return mRenderThreadStarted;
    }

    public void notifyRenderThreadPaused() {
        mRenderThreadStarted = false;
    }
}
