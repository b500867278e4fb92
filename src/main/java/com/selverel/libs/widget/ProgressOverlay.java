package com.selverel.libs.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A dimmed layer with a spinning progress bar in its middle, catching the touches while shown.
 */
public class ProgressOverlay extends FrameLayout {
    public ProgressOverlay(Activity activity) {
        super(activity);
        setBackgroundColor(0x80000000);
        setClickable(true);
        ProgressBar bar = new ProgressBar(activity);
        bar.setIndeterminate(true);
        addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Adds the overlay to the parent; a width or height of 0 fills the parent. */
    public void attachTo(ViewGroup parent, FrameLayout.LayoutParams params) {
        if (params.width == 0)
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (params.height == 0)
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        parent.addView(this, params);
    }

    /** Safe from any thread: the change is made on the activity's UI thread. */
    public void setShowing(final boolean showing) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(showing ? View.VISIBLE : View.GONE);
            }
        });
    }
}
