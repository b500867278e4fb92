/*
 * Keeps bitmaps and their centres in image coordinates, draws them through the image-to-view
 * matrix, and lets a finger drag them. setMatrix stores that matrix and its inverse. draw applies
 * the matrix, so the items follow the image's zoom and pan. addItem and onTouch use the inverse to
 * turn view points into image points. setDisplaySize gives the view size used for the middle point
 * in addItem and for clamping. Until setMatrix is called both matrices are the identity, so image
 * and view coordinates are the same.
 */
package com.selverel.libs.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.math.FacePoint;

import java.util.ArrayList;

/**
 * Bitmap items placed over an image (positions are item centres in image coordinates), drawn under
 * the image's view matrix and dragged by touch.
 */
public class DrawableItemsController implements View.OnTouchListener {
    /**
     * Both this and visible must be true for draw to paint and for onTouch to take touches; with
     * the default false, nothing shows.
     */
    public boolean showItems = false;
    /** Dragging keeps x (lockX) or y (lockY) as it was. */
    public boolean lockX = false, lockY = false;
    /** Dragging keeps the item centre inside the view. */
    public boolean clampToView = false;

    final Resources resources;
    /**
     * Parallel to positions: index i of each list is the same item, and addItemAt and clearItems
     * always change both.
     */
    final ArrayList<BitmapDrawable> items = new ArrayList<>();
    final ArrayList<FacePoint> positions = new ArrayList<>();
    /**
     * Multiplies the bitmap's intrinsic size both when drawing and in the touch hit test.
     */
    float itemScale = 1;
    boolean visible = true;
    int displayWidth, displayHeight;
    final Matrix matrix = new Matrix(), inverse = new Matrix();
    /**
     * Index of the item being dragged, or -1 when no drag is in progress.
     */
    int dragged = -1;
    /**
     * Touch point minus item centre at touch-down, so the item keeps its place under the finger
     * and does not jump to it.
     */
    final FacePoint grabOffset = new FacePoint();

    public DrawableItemsController(Resources res) {
        resources = res;
    }

    /** Adds an item at the image point shown in the middle of the view. */
    public void addItem(Bitmap bitmap) {
        // For a 1080x1920 view this is the view point (540, 960), mapped through the inverse to
        // the image point under it.
        float[] xy = { displayWidth / 2f, displayHeight / 2f };
        inverse.mapPoints(xy);
        addItemAt(bitmap, new FacePoint(xy[0], xy[1]));
    }

    public void addItemAt(Bitmap bitmap, FacePoint position) {
        items.add(new BitmapDrawable(resources, bitmap));
        positions.add(new FacePoint(position));
    }

    public void clearItems() {
        items.clear();
        positions.clear();
        // Reset so that a move arriving after the clear cannot index a removed item.
        dragged = -1;
    }

    public int getItemCount() {
        return items.size();
    }

    /** A copy of the item's centre, or null when there is no such item. */
    public FacePoint getItemPosition(int index) {
        return index < positions.size() ? new FacePoint(positions.get(index)) : null;
    }

    public void setItemPosition(int index, FacePoint position) {
        // The index must be below getItemCount, or ArrayList.get throws.
        positions.get(index).set(position);
    }

    /** Scales every item around its centre. */
    public void setItemScale(float scale) {
        // Takes effect at the next draw and the next touch-down.
        itemScale = scale;
    }

    public void setItemsVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDisplaySize(int w, int h) {
        displayWidth = w;
        displayHeight = h;
    }

    public void setViewSize(int w, int h) {
        setDisplaySize(w, h);
    }

    /** The image-to-view matrix. */
    public void setMatrix(Matrix m) {
        matrix.set(m);
        // When m cannot be inverted (for example a scale of 0), invert returns false and inverse
        // keeps its old value.
        matrix.invert(inverse);
    }

    public void draw(Canvas canvas) {
        if (!showItems || !visible)
            return;
        // Saving and restoring keeps the concatenated matrix from applying to whatever the canvas
        // draws next.
        int save = canvas.save();
        canvas.concat(matrix);
        for (int i = 0; i < items.size(); i++) {
            BitmapDrawable d = items.get(i);
            FacePoint p = positions.get(i);
            // Example: a 100x60 bitmap at scale 1.5 gives hw 75 and hh 45; with its centre at
            // (200, 300), the bounds are (125, 255, 275, 345).
            float hw = d.getIntrinsicWidth() * itemScale / 2, hh = d.getIntrinsicHeight() * itemScale / 2;
            // Bounds are set on every draw because positions and the scale can change between
            // frames.
            d.setBounds(Math.round(p.x - hw), Math.round(p.y - hh), Math.round(p.x + hw), Math.round(p.y + hh));
            d.draw(canvas);
        }
        canvas.restoreToCount(save);
    }

    /** Picks the item under the finger (the nearest if several) and moves it with the finger. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!showItems || !visible)
            return false;
        float[] xy = { event.getX(), event.getY() };
        // From here on the touch point is in image coordinates, the same space as the positions.
        inverse.mapPoints(xy);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                float best = Float.MAX_VALUE;
                for (int i = 0; i < items.size(); i++) {
                    FacePoint p = positions.get(i);
                    float d = (float) Math.hypot(xy[0] - p.x, xy[1] - p.y);
                    // The hit area is a circle whose radius is half the larger side. Example: a
                    // 100x60 bitmap at scale 1 has radius 50, so a touch at its corner, about 58
                    // away, misses.
                    float r = Math.max(items.get(i).getIntrinsicWidth(), items.get(i).getIntrinsicHeight()) * itemScale / 2;
                    // Among all items whose circle holds the touch, the closest centre wins.
                    if (d <= r && d < best) {
                        best = d;
                        dragged = i;
                    }
                }
                if (dragged >= 0)
                    grabOffset.set(xy[0] - positions.get(dragged).x, xy[1] - positions.get(dragged).y);
                // Returning true only on a hit claims the rest of the gesture; false leaves the
                // touch to the view's own handling.
                return dragged >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragged < 0)
                    return false;
                FacePoint p = positions.get(dragged);
                // A locked axis keeps its current value, so the item slides along the other axis
                // only.
                float x = lockX ? p.x : xy[0] - grabOffset.x;
                float y = lockY ? p.y : xy[1] - grabOffset.y;
                // Clamping works in view coordinates: map the centre into the view, limit it to
                // 0..displayWidth and 0..displayHeight, then map it back into image coordinates.
                if (clampToView) {
                    float[] view = { x, y };
                    matrix.mapPoints(view);
                    view[0] = Math.max(0, Math.min(displayWidth, view[0]));
                    view[1] = Math.max(0, Math.min(displayHeight, view[1]));
                    inverse.mapPoints(view);
                    x = view[0];
                    y = view[1];
                }
                p.set(x, y);
                // Redraws the view so draw paints the item at its new position.
                v.invalidate();
                return true;
            default:
                // Up, cancel and any other action end the drag; true is returned only when a drag
                // was in progress, so that ending event is consumed too.
                boolean wasDragging = dragged >= 0;
                dragged = -1;
                return wasDragging;
        }
    }
}
