/*
 * Renders a white nose-shaped mask with an inner blur into a bitmap cropped to the nose bounds
 * taken from face points. The mask is cached: getMask regenerates it only when markDirty has been
 * called since the last generation, so callers must mark it dirty whenever the points change.
 * getBounds tells where the bitmap sits in image coordinates.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.bitmap.BitmapLoader;

public class FaceMaskGenerator {
    Bitmap maskBitmap;
    RectF bounds;
    Path path;
    Paint paint;
    Matrix transform;
    boolean dirty;
    
    public FaceMaskGenerator() {
        bounds = new RectF();
        path = new Path();
        transform = new Matrix();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        dirty = true;
    }
    
    /**
     * The points argument is read only when dirty. dirty is cleared even when generation fails, so
     * after a failure this keeps returning the previous bitmap, or null, until markDirty is called
     * again.
     */
    public Bitmap getMask(FacePoints2 points) {
        if (dirty) {
            generateMask(points);
            dirty = false;
        }
        
        return maskBitmap;
    }
    
    public RectF getBounds() {
        return bounds;
    }
    
    public void markDirty() {
        dirty = true;
    }
    
    private boolean generateMask(FacePoints2 points) {
        boolean success = false;

        if (points.isValid()) {
            points.fillNoseBounds(bounds);
            // Truncating the edges to whole pixels keeps the bitmap size and the path offset in
            // step.
            bounds.left = (int)bounds.left;
            bounds.top = (int)bounds.top;
            bounds.right = (int)bounds.right;
            bounds.bottom = (int)bounds.bottom;

            int width = (int)bounds.width();
            int height = (int)bounds.height();

            if (width > 0 && height > 0) {
                maskBitmap = BitmapLoader.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(maskBitmap);

                points.buildNosePath(path);
                transform.reset();
                // Moves the path from image coordinates into bitmap coordinates, so the top-left
                // corner of the bounds becomes (0,0).
                transform.setTranslate(-bounds.left, -bounds.top);
                path.transform(transform);
                
                // For example, 80x40 bounds give a blur radius of 40 / 8 = 5.
                float radius = Math.min(width, height) / 8.0f;
                paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.INNER));
                canvas.drawPath(path, paint);
                
                success = true;
            }
        }

        return success;
    }
}
