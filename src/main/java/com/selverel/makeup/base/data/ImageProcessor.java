/*
 * Coordinates edits of one image on a GL view. Filter and effect requests are queued onto the
 * view's render thread, where native calls process the bitmaps held in ImageBuffers, and a
 * listener hears both when a job is queued and when it completes. Face points from the shared
 * tracker are pushed to native code, and the face-lift and mask generators are marked dirty so
 * they rebuild from the new points. A listener must be set before applyFilter or applyEffects,
 * since both call it without a null check.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.util.Log;

import com.selverel.math.FacePoint;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.makeup.base.layout.VirtualMakeoverGLView;

public class ImageProcessor {
    public static interface ImageProcessorListener {
        void onFilterStarted(ImageProcessor imageProcessor);

        void onFilterApplied(ImageProcessor imageProcessor);
        
        void onEffectsStarted(ImageProcessor imageProcessor);
        
        void onEffectsApplied(ImageProcessor imageProcessor);
    }

    private final String tag = "ImageProcessor";

    public ImageBuffers imageBuffers;
    public MakeupController filterProcessor;
    public FaceMaskGenerator maskGenerator;
    public FaceboxRenderer faceLiftProcessor;
    public FacePoints2 faceTracker;
    
    ImageProcessorListener listener;
    VirtualMakeoverGLView glView; 
    private boolean pendingUpdate;
    private String imagePath; 
    
    /**
     * A null view is rejected because every processing path posts work to it.
     */
    public ImageProcessor(VirtualMakeoverGLView glView) {
        if (glView == null) {
            throw new NullPointerException("glView is null.");
        }
        this.glView = glView;
        imageBuffers = new ImageBuffers();
        faceTracker = new FacePoints2();
        filterProcessor = new MakeupController(glView);
        maskGenerator = new FaceMaskGenerator();
        faceLiftProcessor = new FaceboxRenderer();
        pendingUpdate = false;
        imagePath = null;
    }
    
    public void setListener(ImageProcessorListener listener) {
        this.listener = listener;
    }
    
    public void applyFilter(int index) {
        Log.d(tag, "applyFilter old " + filterProcessor.getFilterIndex() + " new " + index);
        // Selecting the current filter index again does nothing, so no render job runs and no
        // listener calls happen.
        if (filterProcessor.getFilterIndex() != index) {
            filterProcessor.setFilterIndex(index);
            glView.postOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap scratch = imageBuffers.getScratch();
                    Bitmap filtered = imageBuffers.getOutput();
                    
                    if (scratch == null) {
                        Log.d(tag, "Apply filter called but processed image was null. Exiting.");
                    } else if (filtered == null) {
                        Log.d(tag, "Apply filter called but filtered image was null. Exiting.");
                    } else {
                        glView.jniApplyFilter2(scratch, filtered);
                        // Runs on the render thread, while onFilterStarted below is called on the
                        // calling thread only after the job has been posted.
                        listener.onFilterApplied(ImageProcessor.this);
                    }
                }
            });

            listener.onFilterStarted(this);
        }
    }
    
    public void setFilterValue(int index, float value) {
        // Stores the value, then queues a full effects pass through applyEffects.
        filterProcessor.setSlowEnhancement(index, value);
        applyEffects();
    }
    
    public void applyEffects() {
        glView.postOnRenderThread(new Runnable() {
            @Override
            public void run() {
                // When the buffers report a modification, native code's processed image is freed
                // before the new scratch image is handed over.
                if (imageBuffers.isModified()) {
                    glView.jniFreeProcessedImage();
                }
                
                Bitmap scratch = null;
                try {
                    scratch = imageBuffers.renderScratch();
                } catch (NullPointerException e) {
                    listener.onEffectsApplied(null);
                    return;
                }
                if (scratch == null) {
                    listener.onEffectsApplied(null);
                } else {
                    glView.jniApplyEffects(scratch);
                    listener.onEffectsApplied(ImageProcessor.this);
                    Log.d(tag, "onEffectApplied");
                }
            }
        });

        listener.onEffectsStarted(this);
    }
    

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    public boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public void setImagePath(String path) {
        this.imagePath = path;
    }
    
    public String getImagePath() {
        return imagePath;
    }
    
    /**
     * Replaces the buffers with fresh ones but keeps the face tracker, the listener and the image
     * path.
     */
    public void reset() {
        imageBuffers = new ImageBuffers();
        filterProcessor.reset();
        faceLiftProcessor.recycle();
    }

    public void applyFaceLift() {
        // Must run on the GL thread, unlike the methods above that post their work, because it
        // calls the native view directly.
        glView.assertOnGLThread();
        // renderScratch is called twice here only to read the width and the height.
        int w = imageBuffers.renderScratch().getWidth();
        int h = imageBuffers.renderScratch().getHeight();
        
        faceLiftProcessor.setBounds(glView.jniGetFaceliftFacebox(w, h));
        Bitmap background = faceLiftProcessor.render(faceTracker);
        glView.jniFreeFaceLiftedFace();
        // The background is rendered from the tracked points first. Then the previous native
        // face-lift face is released and the source is drawn into the renderer before all three
        // bitmaps go to native code.
        faceLiftProcessor.drawImage(imageBuffers.source);
        glView.jniSetFaceLiftImage(imageBuffers.source, background, faceLiftProcessor.getBitmap());
    }

    public void updateFacePoints() {
        glView.postOnRenderThread(new Runnable() {
            @Override
            public void run() {
                FacePoint[] points = faceTracker.copyPoints();
                // Each point goes to native code at its array index, so the order from copyPoints
                // sets the native point layout.
                for (int i = 0; i < points.length; ++i) {
                    float x = points[i].x;
                    float y = points[i].y;
                    Log.d("CONTOSO", "x: " + x + " y: " + y);
                    glView.jniSetFacePoint(i, x, y);
                }

                // The open-mouth flag is set from the tracker's validity: 1 when valid and 0
                // otherwise.
                glView.jniSetIsOpenMouth(faceTracker.isValid() ? 1 : 0);
                glView.jniUpdateCurves();

                FacePoint[] modelPoints = faceTracker.getForeheadPoints();
                for (int i = 0; i < modelPoints.length; i++) {
                    float mx = modelPoints[i].x;
                    float my = modelPoints[i].y;
                    glView.jniSetModelPoint(i, mx, my);
                }
                
                // Marking the generators dirty makes the mask generator rebuild on its next
                // getMask instead of returning its cached bitmap; the face-lift renderer is marked
                // the same way.
                faceLiftProcessor.markDirty();
                maskGenerator.markDirty();
            }
        });
    }
}
