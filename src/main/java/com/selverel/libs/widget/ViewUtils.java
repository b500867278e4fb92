package com.selverel.libs.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** View lookups and a walk over a view tree. */
public class ViewUtils {

    public interface ViewVisitor {
        /** Returns whether the children of the view are visited too. */
        boolean visit(View view);
    }

    public static View find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The activity's content view (the root of what setContentView put in). */
    public static View getRootView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return content.getChildCount() > 0 ? content.getChildAt(0) : content;
    }

    /** Visits the view, then its descendants depth first. */
    public static void traverse(View view, ViewVisitor visitor) {
        if (visitor.visit(view) && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                traverse(group.getChildAt(i), visitor);
            }
        }
    }
}
