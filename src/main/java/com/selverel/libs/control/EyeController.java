package com.selverel.libs.control;

import android.graphics.Matrix;

import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.libs.widget.dotview.DotView;

import java.util.ArrayList;

/**
 * Keeps the photo, the dots over it and the attached views (the iris view) under one transform:
 * a change of the photo's or the dots' matrix is handed to all the others.
 */
public class EyeController implements ScrollZoomView.OnMatrixChangeListener {
    final ArrayList<ScrollZoomView> views = new ArrayList<>();
    boolean syncing = false;

    /** The photo; its pan and zoom lead. */
    public void setBitmapView(BitmapView view) {
        view.setOnMatrixChangeListener(this);
        views.add(view);
    }

    /** The dots over the photo; a pinch on them zooms the photo too. */
    public void setDotView(DotView view) {
        view.setOnMatrixChangeListener(this);
        views.add(view);
    }

    /** A view that only follows (it keeps its own matrix listener). */
    public void attach(BitmapView view) {
        views.add(view);
    }

    @Override
    public void onMatrixChange(ScrollZoomView source, Matrix matrix) {
        if (syncing)
            return;
        syncing = true;
        for (ScrollZoomView v : views)
            if (v != source)
                v.setMatrix(matrix);
        syncing = false;
    }
}
