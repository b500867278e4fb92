/*
 * Shows a DotsIndicatorDrawable as its image and forwards each setter to that drawable, so dot
 * count, shape and period take effect there; start and restart both restart the drawable's clock.
 */
package com.selverel.makeup.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selverel.makeup.base.drawables.DotsIndicatorDrawable;

public class LoadingImageView extends ImageView {

    DotsIndicatorDrawable drawable;

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawable();
    }

    private void initDrawable() {
        drawable = new DotsIndicatorDrawable();
        setImageDrawable(drawable);
    }
    
    public void setProgressRange(int dotCount, int initialCount) {
        drawable.setDotCount(dotCount);
    }
    
    public void setListener(DotsIndicatorDrawable.Shape shape) {
        drawable.setShape(shape);
    }
    
    /**
     * Makes the same setDotCount call that setProgressRange makes.
     */
    public void setProgress(int dotsProgress) {
        drawable.setDotCount(dotsProgress);
    }
    
    public void setDelay(long delayInMillis) {
        drawable.setPeriodMillis(delayInMillis);
    }
    
    public void start() {
        drawable.restartClock();
    }
    
    public void restart() {
        start();
    }
}
