package com.selverel.makeup.base.widgets.adjustview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.selverel.geom.Point2f;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.makeup.base.util.MemoryManager;
import com.selverel.makeup.base.util.ScreenSizes;
import com.selverel.utils.DisplayUtils;

import java.io.IOException;

/**
 * While a dot drag is active, draws a magnified circular copy of bitmapView and dotView above the
 * touch point, framed by the lens image.
 */
public class MagnifierView extends FrameLayout implements DotView.GestureListener {

    public DotView dotView;
    public BitmapView bitmapView;
    Paint maskPaint, circlePaint;
    String tag = "Magnifier";
    boolean active = false;
    int radius, verticalOffset;
    float deltaX, deltaY, anchorX, anchorY;
    Bitmap lensBitmap;
    Matrix matrix = new Matrix();
    RectF bounds = new RectF();

    public MagnifierView(Context context) {
        super(context);
        init();
    }

    @TargetApi(11)
    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        
        computeLensSizes();
        
        try {
            // An IOException is fatal. On OutOfMemoryError lensBitmap stays null, and onDraw then
            // skips the frame and draws only the masked circle.
            lensBitmap = BitmapLoader.loadBitmap("asset://gui/adjust/lens.png", Bitmap.Config.ARGB_8888, false, MemoryManager.getMediumSampleSize());
        } catch (IOException e) {
            throw new RuntimeException("Unable to load " + "asset://gui/adjust/lens.png");
        } catch (OutOfMemoryError e) {
            lensBitmap = null;
            MemoryManager.onOutOfMemory(true);
        }
        
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);

        if (DisplayUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            // Draws this view in software, so the saveLayer and SRC_IN masking in onDraw runs on a
            // software canvas.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void computeLensSizes() {
        double w = DisplayUtils.getScreenWidth();
        double h = DisplayUtils.getUnitSize();
        
        // The radius is 10% of screen width, held between half and one and a half unit sizes. The
        // offset puts the lens centre radius plus half a unit above the touch, so the lens bottom
        // sits half a unit above it.
        radius = (int)ScreenSizes.clamp(w * 0.1, h * 0.5, h * 1.5);
        verticalOffset = radius + (int)(h * 0.5);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Log.d(tag, "onDraw called " + active);
        if (active) {
            // Save the current canvas matrix
            int matrixCount = canvas.save();

            // Draw the dots at their normal radius inside the lens.
            float selectedRadius = dotView.getSelectedRadius();

            // The selected radius is swapped here and restored after all restores below, so every
            // path through this block must reach that restore.
            dotView.setSelectedRadius(dotView.getNormalRadius());

            // Enlarge the lens depending on the scaling factor (roughly).
            // We limit the enlarge to 2 times to avoid excessively large images.
            float zoomInv = Math.min(2, dotView.getBaseScale() / dotView.getZoomScale());
            int scaledLensRadius = (int) (radius / zoomInv);

            // First we translate the viewport of the bitmap to take into account the
            // drag distance from the original anchor point
            canvas.translate(deltaX, deltaY - verticalOffset);

            // Then we scale around the anchor point
            canvas.translate(anchorX, anchorY);
            canvas.scale(zoomInv, zoomInv);
            canvas.translate(-anchorX, -anchorY);

            final float left = anchorX - scaledLensRadius;
            final float top = anchorY - scaledLensRadius;
            final float right = anchorX + scaledLensRadius;
            final float bottom = anchorY + scaledLensRadius;

            // Activate a new layer where we will enencapsulate the bitmap and dots
            // draw calls. These will be masked by the circle defined above.
            int saveLayerid = canvas.saveLayer(left, top, right, bottom, null, Canvas.ALL_SAVE_FLAG);

            /*
             * Mask with transparent zones out of the circle
             */
            // Draw a circle on a new layer 
            canvas.drawCircle(anchorX, anchorY, scaledLensRadius, circlePaint);

            // Then activate a new strict layer where all the bitmap will be drawn (with the dots)
            // it's of course just a preparation before masking to only show the bitmap inside the
            // circle 
            int saveLayerMask = canvas.saveLayer(left, top, right, bottom, maskPaint, Canvas.ALL_SAVE_FLAG);

            bitmapView.draw(canvas);
            dotView.draw(canvas);

            // Apply the mask to remove all drawings outside of the circle
            canvas.restoreToCount(saveLayerMask);
            // Apply the mask to preserve the circle shape
            canvas.restoreToCount(saveLayerid);

            // Restore the canvas matrice
            canvas.restoreToCount(matrixCount);

            dotView.setSelectedRadius(selectedRadius);
            
            // The frame is placed after the matrix restore in unscaled coordinates with the full
            // radius, so it matches the on-screen lens.
            if (lensBitmap != null) {
                bounds.left = anchorX - radius + deltaX;
                bounds.top = anchorY - radius - verticalOffset + deltaY;
                bounds.right = anchorX + radius + deltaX;
                bounds.bottom = anchorY + radius - verticalOffset + deltaY;
                canvas.drawBitmap(lensBitmap, null, bounds, null);
            }
        }
    }

    public void setActive(boolean activate) {
        active = activate;
        invalidate();
    }

    @Override
    public void onGestureStart(Point2f startDrag, Point2f currentDrag) {
        setActive(true);
        // Reuses onGestureEnd to set anchor and offset. Ending a gesture only repositions the
        // lens, and only onReset hides it.
        onGestureEnd(startDrag, currentDrag);
    }

    @Override
    public void onGestureEnd(Point2f startDrag, Point2f currentDrag) {
        anchorX = startDrag.x;
        anchorY = startDrag.y;
        deltaX = currentDrag.x - startDrag.x;
        deltaY = currentDrag.y - startDrag.y;
        invalidate();
    }

    @Override
    public void onReset() {
        setActive(false);
    }
}
