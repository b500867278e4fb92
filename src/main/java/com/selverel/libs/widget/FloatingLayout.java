package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.selverel.math.FloatingRect;

/**
 * A full-size layer over a window's content that floating views (logos, overlays) are added to,
 * plus helpers that place a view's rectangle in an ancestor's coordinates.
 */
public class FloatingLayout extends FrameLayout {
    public FloatingLayout(Context context) {
        super(context);
    }

    /** The nearest FloatingLayout at or above the view, else its window's content frame. */
    public static FrameLayout findFloatingParent(View view) {
        FrameLayout frame = null;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof FloatingLayout)
                return (FloatingLayout) v;
            if (v instanceof FrameLayout && (frame == null || v.getId() == android.R.id.content))
                frame = (FrameLayout) v;
        }
        return frame;
    }

    /** The floating layer for the view, created over its content frame the first time. */
    public static FloatingLayout forView(View view) {
        FrameLayout frame = findFloatingParent(view);
        if (frame instanceof FloatingLayout)
            return (FloatingLayout) frame;
        for (int i = 0; i < frame.getChildCount(); i++)
            if (frame.getChildAt(i) instanceof FloatingLayout)
                return (FloatingLayout) frame.getChildAt(i);
        FloatingLayout layer = new FloatingLayout(view.getContext());
        frame.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layer;
    }

    /** The view's own rectangle, in its coordinates. */
    public static FloatingRect getViewRect(View view) {
        return new FloatingRect(0, 0, view.getWidth(), view.getHeight());
    }

    /** Maps the rectangle from the view's coordinates to those of an ancestor. */
    public static void transformToAncestor(View view, View ancestor, FloatingRect rect) {
        for (View v = view; v != null && v != ancestor; ) {
            ViewParent p = v.getParent();
            View parent = p instanceof View ? (View) p : null;
            Matrix m = new Matrix(v.getMatrix());
            m.postTranslate(v.getLeft() - (parent == null ? 0 : parent.getScrollX()),
                    v.getTop() - (parent == null ? 0 : parent.getScrollY()));
            rect.transform(m);
            v = parent;
        }
    }
}
