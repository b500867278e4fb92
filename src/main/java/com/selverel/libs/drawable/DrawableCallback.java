/*
 * Lets a drawable that contains other drawables, or a view, be set as their callback. Each
 * invalidate and schedule call from a child is redirected to the single owner given to the
 * constructor.
 */
package com.selverel.libs.drawable;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Forwards a child drawable's invalidate and schedule calls to the drawable or view that owns it.
 */
public class DrawableCallback implements Drawable.Callback {
    final Drawable ownerDrawable;
    final View ownerView;

    public DrawableCallback(Drawable owner) {
        ownerDrawable = owner;
        ownerView = null;
    }

    public DrawableCallback(View owner) {
        ownerDrawable = null;
        ownerView = owner;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Exactly one owner is non-null, since each constructor sets one and nulls the other.
        if (ownerDrawable != null) {
            ownerDrawable.invalidateSelf();
        } else {
            ownerView.invalidate();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (ownerDrawable != null) {
            // A drawable owner schedules through its own callback, so the child passed as who is
            // dropped.
            ownerDrawable.scheduleSelf(what, when);
        } else {
            ownerView.scheduleDrawable(who, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (ownerDrawable != null) {
            ownerDrawable.unscheduleSelf(what);
        } else {
            ownerView.unscheduleDrawable(who, what);
        }
    }
}
