/*
 * Zooms a BitmapView to a rectangle of its image. It builds a target matrix that scales uniformly
 * and centres the rectangle, then animates to it from the matrix filled by view.applyMatrix. Each
 * frame interpolates the nine matrix entries linearly and sets a fresh Matrix on the view.
 */
package com.selverel.libs.control;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.selverel.libs.widget.BitmapView;

/**
 * Animates a BitmapView so that a rectangle of its image fills the view, centred.
 */
public class BitmapZoomer {
    final BitmapView view;
    ValueAnimator animator;

    public BitmapZoomer(BitmapView view) {
        this.view = view;
    }

    /** rect in image coordinates; ms the length of the animation (0 jumps). */
    public void zoomTo(RectF rect, int ms) {
        final Matrix from = new Matrix(), to = new Matrix();
        view.applyMatrix(from);
        // The smaller ratio keeps the whole rectangle inside the view: a 1000x800 view and a
        // 200x100 rect give min(5, 8) = 5.
        float s = Math.min(view.getViewWidth() / rect.width(), view.getViewHeight() / rect.height());
        to.setScale(s, s);
        to.postTranslate(view.getViewWidth() / 2f - rect.centerX() * s, view.getViewHeight() / 2f - rect.centerY() * s);
        // Cancelling first stops an earlier animator from setting the matrix on the same frames.
        if (animator != null)
            animator.cancel();
        final float[] a = new float[9], b = new float[9], v = new float[9];
        from.getValues(a);
        to.getValues(b);
        animator = ValueAnimator.ofFloat(0, 1).setDuration(ms);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                for (int i = 0; i < 9; i++)
                    v[i] = a[i] + (b[i] - a[i]) * t;
                Matrix m = new Matrix();
                m.setValues(v);
                view.setMatrix(m);
            }
        });
        animator.start();
    }
}
