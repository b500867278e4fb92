/*
 * Static helpers that set a view's layout width and height, re-apply edited layout parameters, and
 * detach a view from its parent.
 */
package com.selverel.libs.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/** Layout-parameter shortcuts. */
public class LayoutHelper {

    /**
     * Keeps the view's existing params object when it has one, so subclass fields such as margins
     * or gravity stay as they were.
     */
    private static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            // With no params yet, plain ViewGroup.LayoutParams are created.
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        } else {
            lp.width = width;
            lp.height = height;
            // Setting the same object again still makes the view request a new layout.
            view.setLayoutParams(lp);
        }
    }

    public static void matchParent(View view) {
        setSize(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static void fillParent(View view) {
        matchParent(view);
    }

    public static void wrapContent(View view) {
        setSize(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Applies layout parameters that were changed in place, so that the view is laid out again. */
    public static void adjustLayout(View view) {
        view.setLayoutParams(view.getLayoutParams());
    }

    public static void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        // Does nothing when the view has no parent, or its parent is not a ViewGroup.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
