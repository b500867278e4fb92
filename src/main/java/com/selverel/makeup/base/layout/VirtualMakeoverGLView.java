package com.selverel.makeup.base.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.selverel.math.MathUtils;
import com.selverel.glView;
import com.selverel.libs.async.BlockingRunnable;

/**
 * Subclass that makes implementing common GLView methods easier
 */
public class VirtualMakeoverGLView extends glView {
    private final String TAG = "VirtualMakeoverGLView";
    /**
     * Validation buffer with its own lock, because setInnerMatrix can be entered from any thread.
     */
    private float[] testVals = new float[9];

    /**
     * Used only on the render thread.
     */
    private float[] tmpVals = new float[9];

    /**
     * Holds a copy of a matrix handed in from another thread until the render thread applies it.
     * Every posted task reads it at run time, so the latest value wins.
     */
    private Matrix tmpMatrix = new Matrix();

    public boolean canUpdateMatrix = true;

    /**
     * Stays -1 until setContesntSize runs, so the scale and matrix are only meaningful after that
     * call.
     */
    private int mLoadedBmpWidth = -1;
    private int mLoadedBmpHeight = -1;

    private Matrix currentMatrix = new Matrix();

    /**
     * Used only on the render thread, to compare against a matrix being applied.
     */
    private final Matrix renderMatrix = new Matrix();

    /**
     * receives camera and hair events from the view
     */
    public static interface CameraDelegate {

        void onCameraOpened(VirtualMakeoverGLView backgroundGLView);


        /**
         * Called when the hair state has been saved
         */
        void onHairStateSaved2(VirtualMakeoverGLView view);

        /**
         * Called when the last hair state has been removed
         */
        void onLastHairStateRemoved2(VirtualMakeoverGLView view);

        /** called when we want to switch which camera we have open */
        void onCameraSwitchRequested(VirtualMakeoverGLView view);

        /** called when we want to close the camera */
        void onCameraCloseRequested(VirtualMakeoverGLView view);

    }

    /**
     * Optional; camera requests and hair events are dropped while it is null.
     */
    private CameraDelegate delegate;

    /**
     * Create the view and initialize the native application
     */
    public VirtualMakeoverGLView(Context context)
    {
        // Natives are registered before jniInitApplication is called.
        super(context);

        //app initialization
        registerApplicationNatives();

        //hair
        registerHairNatives();

        jniInitApplication();
    }


    /**
     * set the camera delegate, needs to be set if we ever want to do camera related actions
     */
    public void setDelegate(CameraDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * set background color of gl view
     */
    public void setBackgroundGLColor(final int color)
    {
        postOnRenderThread(new Runnable() {
            @Override
            public void run() {
                jniSetBackgroundColor(color);
            }
        });
    }

    /**
     * Set image to be filtered and updated
     */
    public void setImage(final Bitmap bmp){
        // The runnable holds the bitmap reference until the render thread runs it.
        postOnRenderThread(new Runnable() {
            @Override
            public void run() {
                jniSetImage(bmp);
            }
        });
    }

    /**
     * set contents size of current open Bitmap in VirtualMakeoverGLView
     */
    public void setContesntSize(int width, int height) {
        // Fields are read when the task runs, so two quick calls both send the latest size.
        mLoadedBmpWidth = width;
        mLoadedBmpHeight = height;

        postOnRenderThread(new Runnable() {
            @Override
            public void run() {
                jniSetContentSize(mLoadedBmpWidth, mLoadedBmpHeight);
            }
        });
    }


    /**
     * copies the displayed image into the given bitmap, blocking until the render thread is done
     */
    public void getOpenGLDisplayedImage(final Bitmap bitmap) {
        // The caller blocks until the render thread has run this, so the bitmap is filled when the
        // method returns.
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                jniGetOpenGLDisplayedImage(bitmap);
            }
        });
        blockingRunnable.prepare();
        postOnRenderThread(blockingRunnable);
        blockingRunnable.waitUntilDone();
    }

    /**
     * Fit the contents of the view, same as calling fitContents(-1)
     */
    public void fitContents() {
        fitContents(-1);
    }

    /** fit the contents of the view to the specified subview */
    public void fitContents(final int subviewId) {
        postOnRenderThread(new Runnable() {
            @Override
            public void run() {
                jniFitContents(subviewId);
            }
        });
    }

    /**
     * get current matrix of the contents (by reference); gl offsets are measured from the bottom-left corner,
     * so the loaded height is translated back
     */
    public Matrix getCurrentMatrix() {
        // Pre-concatenated, so a point is first shifted by -height, then scaled, then offset. With
        // height 1000, scale 0.5 and offset (10, 600), the point (0, 0) becomes (0, -1000), then
        // (0, -500), then (10, 100).
        currentMatrix.reset();
        currentMatrix.preTranslate(getDisplayOffsetX(), getDisplayOffsetY());
        currentMatrix.preScale(getDisplayVsloadedScale(), getDisplayVsloadedScale());
        currentMatrix.preTranslate(0, -mLoadedBmpHeight);
        // Returns the shared field, which the next call overwrites.
        return currentMatrix;
    }


    /**
     * get display offset in x direction
     */
    public float getDisplayOffsetX()
    {
        return jniGetDisplayOffsetX();
    }

    /**
     * get display offset in y direction, converted from gl coordinates (0 at the bottom) to view coordinates (0 at the top)
     */
    public float getDisplayOffsetY()
    {
        // With a view height of 800 and a gl offset of 100, this returns 700.
        return getHeight() - jniGetDisplayOffsetY();
    }

    /**
     * get scale that is applied to vs image sizes to get display sizes
     */
    public float getDisplayVsloadedScale()
    {
        // Float division: with a display width of 540 and a loaded width of 1080 the scale is 0.5.
        // A width of 0 gives Infinity or NaN instead of throwing.
        return jniGetDisplayWidth() / mLoadedBmpWidth;
    }

    /**
     * set canvas matrix
     */
    public void setInnerMatrix(final Matrix mat) {
        // Checked before the thread split, so a NaN or infinite value throws on the caller's
        // thread.
        synchronized (testVals) {
            mat.getValues(testVals);
            for (int i = 0; i < testVals.length; i++) {
                if (Float.isNaN(testVals[i]) || Float.isInfinite(testVals[i])) {
                    String err = "bad balue for index " + i + " (" + testVals[i] + ")";
                    Log.e(TAG, err);
                    throw new RuntimeException(err);
                }
            }
        }

        if (!isOnRenderThread()) {
            synchronized (tmpMatrix) {
                // Only the posted task passes tmpMatrix back in, and it runs on the render thread,
                // so it never reaches this branch.
                if (tmpMatrix == mat){
                    throw new RuntimeException("tmpMatrix == mat WTF? should never happen");
                }
                tmpMatrix.set(mat);
            }
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    // The lock is held while the render-thread call reads tmpMatrix, so another
                    // thread cannot overwrite it mid-read.
                    synchronized (tmpMatrix) {
                        setInnerMatrix(tmpMatrix);
                    }
                }
            });
        } else {
            assertOnGLThread();
            //only push the values when the matrix differs from the current one
            renderMatrix.reset();
            renderMatrix.preTranslate(getDisplayOffsetX(), getDisplayOffsetY());
            renderMatrix.preScale(getDisplayVsloadedScale(), getDisplayVsloadedScale());
            renderMatrix.preTranslate(0, -mLoadedBmpHeight);
            if (!renderMatrix.equals(mat)) {
                mat.getValues(tmpVals);

                for (int i = 0; i < tmpVals.length; i++) {
                    if (Float.isNaN(tmpVals[i]) || Float.isInfinite(tmpVals[i])) {
                        String err = "bad balue for index " + i + " (" + tmpVals[i] + ")";
                        Log.e(TAG, err);
                        throw new RuntimeException(err);
                    }
                }

                // getValues order is row-major: scale x, skew x, translate x, skew y, scale y,
                // translate y, then the three perspective values.
                jniSetMatrixVals(tmpVals[0], tmpVals[1], tmpVals[2],
                        tmpVals[3], tmpVals[4], tmpVals[5],
                        tmpVals[6], tmpVals[7], tmpVals[8]);
            }
        }
    }

    /**
     * Set the maximum zoom level
     */
    public void setMaxZoom(final float zoom) {
        // Off the render thread the call re-posts itself, so the argument check below throws on
        // the render thread and not to the caller.
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    setMaxZoom(zoom);
                }
            });
        } else {
            // Zero, negative, NaN and infinite zooms are all rejected.
            if (!MathUtils.isFinite(zoom) || (zoom <= 0)) {
                throw new IllegalArgumentException("not finite: " + zoom);
            }
            jniSetMaxZoom(zoom);
        }
    }

    /**
     * Set the minimum zoom level
     */
    public void setMinZoom(final float zoom) {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    setMinZoom(zoom);
                }
            });
        } else {
            // Same rule as setMaxZoom.
            if (!MathUtils.isFinite(zoom) || (zoom <= 0)) {
                throw new IllegalArgumentException("not finite: " + zoom);
            }
            jniSetMinZoom(zoom);
        }
    }

    /**
     * reset internal data structures of view for a new image being loaded
     */
    public void resetForNewPhoto() {
        // Re-posts itself when off the render thread. On the render thread, removeHair runs
        // inline, so the hair is cleared before the native data is freed.
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    resetForNewPhoto();
                }
            });
        } else {

            //reset the hair model
            removeHair();

            //free the native face and image data
            jniFreeFaceLiftedFace();
            jniFreeProcessedImage();
        }
    }

    public void setMakeupValues(final int makeupType, final int level, final float r, final float g, final float b, final int finish) {
        postOnRenderThread(new Runnable() {
            @Override
            public void run() {
                jniSetMakeupValues(makeupType, level, r, g, b, finish);
            }
        });
    }

    public void updateCamera(byte[] data, int width, int height) {
        // Does not re-post, so it must be called on the GL thread.
        assertOnGLThread();
        jniUpdateCamera(data, width, height);
    }


    /** request a camera switch from the delegate */
    public void switchCamera() {
        if(delegate != null) {
            // Deferred through the view's handler so the delegate runs on the UI thread after the
            // current call returns. The null check is done at call time.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    delegate.onCameraSwitchRequested(VirtualMakeoverGLView.this);
                }
            }, 1);
        }
    }

    /** request the close camera event to be handled by delegate */
    public void closeCamera() {
        if(delegate != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    delegate.onCameraCloseRequested(VirtualMakeoverGLView.this);
                }
            }, 1);
        }
    }

    /** show or hide the camera */
    public void showCamera(final boolean show) {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    showCamera(show);
                }
            });
        } else {
            jniShowCamera(show ? 1 : 0);
        }
    }


    /** set whether we allow user to switch cameras */
    public void setCameraAllowSwitch(final boolean allowSwitch) {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    setCameraAllowSwitch(allowSwitch);
                }
            });
        } else {
            jniCameraAllowSwitch(allowSwitch ? 1 : 0);
        }
    }



    /** set camera flip and rotation for the given mirror state */
    public void performCameraAdjustment(final boolean mirror) {
        // Both settings are changed in one render task and always take opposite values: mirror
        // gives flip 1 and rotate 0.
        postOnRenderThread(new Runnable() {
            @Override
            public void run() {
                jniCameraFlip(mirror ? 1 : 0);
                jniCameraRotate180(!mirror ? 1 : 0);
            }
        });
    }


    /** calling this sets the center of the camera as the center of the view */
    public void centerCameraView() {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    centerCameraView();
                }
            });
        } else {
            jniCenterCamera();
        }
    }

    /**
     * signal that the hairstate has been saved
     */
    public void onHairStateSaved() {
        if (delegate != null) {
            // Invoked synchronously on whatever thread calls this method.
            delegate.onHairStateSaved2(this);
        }
    }

    /**
     * signal that the last hair state has been removed
     */
    public void onLastHairStateRemoved() {
        if (delegate != null) {
            delegate.onLastHairStateRemoved2(this);
        }
    }

    /** remove the current hair bitmap */
    public void removeHair() {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    removeHair();
                }
            });
        } else {
            // A null bitmap removes the hair.
            jniSetHairBitmap(null);
        }
    }


    /** set whether the hair can be moved */
    public void setHairMoveEnabled(final boolean enabled) {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    setHairMoveEnabled(enabled);
                }
            });
        } else {
            jniSetHairMoveEnabled(enabled ? 1 : 0);
        }
    }

    /** turn on or off drawing of the hair model */
    public void showHair(final boolean show) {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    showHair(show);
                }
            });
        } else {
            jniShowHair(show ? 1 : 0);
        }
    }

    public void setupUndoStack(final int maxSize) {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    setupUndoStack(maxSize);
                }
            });
        } else {
            jniSetupUndoStack(maxSize);
        }
    }

    public void resetUndoStack() {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    resetUndoStack();
                }
            });
        } else {
            jniResetUndoStack();
        }
    }

    public void saveForUndo() {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    saveForUndo();
                }
            });
        } else {
            jniSaveForUndo();
        }
    }


    public void performUndo() {
        if (!isOnRenderThread()) {
            postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    performUndo();
                }
            });
        } else {
            jniPerformUndo();
        }
    }

    /**
     * register the native application methods
     */
    public static native void registerApplicationNatives();

    /**
     * Initialize our application
     */
    public native void jniInitApplication();

    /**
     * copy the displayed image into the given bitmap
     */
    public native void jniGetOpenGLDisplayedImage(Bitmap image);

    /**
     * get the x pixel location of the gl viewport
     */
    public native float jniGetDisplayOffsetX();

    /**
     * get the y pixel location of the gl viewport
     */
    public native float jniGetDisplayOffsetY();

    /**
     * get the display width
     */
    public native float jniGetDisplayWidth();

    /**
     * get the display height
     */
    public native float jniGetDisplayHeight();

    /** pass in bitmap sizes of the loaded content */
    public native void jniSetContentSize(int width, int height);

    /**
     * fit the contents of the view, pass in index of subview to fit
     */
    public native void jniFitContents(int subview);

    /**
     * pass the 3x3 matrix values to the view
     */
    public native void jniSetMatrixVals(float a, float b, float c, float d, float e, float f, float g, float h, float i);

    /**
     * Set the maximum zoom level
     */
    public native void jniSetMaxZoom(float maxZoom);

    /**
     * Set the minimum zoom level
     */
    public native void jniSetMinZoom(float minZoom);

    /**
     * set makeup type to specific value
     */
    public native void jniSetMakeupValues(int makeupType, int level, float r, float g, float b, int finish);

    /**
     * call this to clear current filter and apply a specific filter
     */
    public native void jniApplyFilter(Bitmap currentBitmap);

    /**
     * call this to clear current filter and apply a different/alerated filter
     */
    public native void jniApplyFilter2(Bitmap currentFilteredBitmap, Bitmap currentBitmap);

    /**
     * call this to apply other effects
     */
    public native void jniApplyEffects(Bitmap bitmap);

    /**
     * set current filter index
     */
    public native void jniSetFilterIndex(int index);

    /**
     * remove the faceliftData
     */
    public native void jniFreeFaceLiftedFace();

    /**
     * should be called to free the processed face data
     */
    public native void jniFreeProcessedImage();

    /**
     * Let OpenGL know how to handle specific slow enhancements
     *
     * @param index Enhancement Index
     * @param value enhancement value
     */
    public native void jniSetSlowEnhancementValue(int index, float value);

    /**
     * pass in a picture
     */
    public native void jniSetImage(Bitmap image);

    /**
     * set the background color
     */
    public native void jniSetBackgroundColor(int color);

    /**
     * Allocate memory
     */
    public native void jniSetupUndoStack(int maxHistory);

    /**
     * Reset Undo History
     */
    public native void jniResetUndoStack();

    /**
     * Inform jNI to create a save point!
     */
    public native void jniSaveForUndo();

    /**
     * Ask JNI to perform the undo operation
     */
    public native void jniPerformUndo();

    /**
     * pass in if the face should be contained
     */
    public native void jniSetContainFace(int equalizeFaceScale);


    /**
     * Set the model point at the index to point specified.
     *
     * @param index index to set
     * @param x	x value in image (canvas) coords
     * @param y	y value in image (canvas) coords
     */
    public native void jniSetModelPoint(int index, float x, float y);

    /**
     * set whether the mouth is open
     */
    public native void jniSetIsOpenMouth(int openMouth);

    public native void jniSetFacePoint(int index, float x, float y);

    /**
     * set face lift faces
     *
     * @param faceLiftImage opengl face data
     * @param mask          bitmap to hold our mask data
     * @param rawData       raw image data
     */
    public native void jniSetFaceLiftImage(Bitmap faceLiftImage, Bitmap mask, Bitmap rawData);

    /**
     * get a facebox
     */
    public native int[] jniGetFaceliftFacebox(int defaultWidth, int defaultHeight);


    /**
     * set if we're cartoonish or not
     */
    public native void jniSetCartoonish(int cartoonish);

    /**
     * update the curves view
     */
    public native void jniUpdateCurves();

    /**
     * combine the hair with the given image
     *
     * @param bmp1 image to blend hair onto
     * @param bmp2 hair data
     */
    public native void jniCombineHair(Bitmap bmp1, Bitmap bmp2);

    /**
     * Update camera video data
     */
    public native void jniUpdateCamera(byte[] data, int width, int height);

    /**
     * Set whether to show the camera
     */
    public native void jniShowCamera(int show);

    /**
     * set whether camera allow switching
     */
    public native void jniCameraAllowSwitch(int allowSwitch);


    /**
     * set whether camera has been flipped or not
     */
    public native void jniCameraFlip(int cameraFlipped);

    /**
     * set whether camera has been rotated 180 or not
     */
    public native void jniCameraRotate180(int cameraRotated);

    /**
     * set the camera view to center at the point currently set as the center
     */
    public native void jniCenterCamera();


    /**
     * register the native hair methods
     */
    public static native void registerHairNatives();


    /**
     * set the texture position of the current hair ribbon point
     */
    public native void jniSetHairPoint(int point, float x, float y);

    /**
     * set the hair color
     */
    public native void jniSetHairColor(int[] profile, int[] faceLift, int[] model, int[] undo);

    /**
     * set the hair bitmap, null removes the hair
     */
    public native void jniSetHairBitmap(Bitmap hairBitmap);

    /**
     * returns positive if the hair texture is currently set
     */
    public native int jniIsHairSet();

    /**
     * set whether our hair model( multi ribbon ) is currently moveable
     */
    public native void jniSetHairMoveEnabled(int hairMoveEnabled);

    /**
     * set whether the hair model is visible or not
     */
    public native void jniShowHair(int showHair);

    /**
     * run curve on all pixels of mask
     */
    public native void jniSetTeethWhiteningMask(Bitmap mask, float r, float g, float b, float a);
}
