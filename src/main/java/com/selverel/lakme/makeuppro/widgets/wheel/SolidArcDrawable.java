/*
 * Fills the arc outline with a color kept by a ProgressBase. notifyChanged rebuilds the path from
 * the transform with getDegrees() segments. draw updates the color source, paints the path in its
 * current color, then clears its dirty flag. onStateChange passes view state to the color source.
 * callback relays the source's invalidation and scheduling requests to this drawable's own
 * callback.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import com.selverel.libs.graphics.ProgressBase;

public class SolidArcDrawable extends WheelItem{

	//color and current color
	ProgressBase colorSource = new ProgressBase();

	Drawable.Callback callback;

	//NOTE: since drawables can get released, be careful about whether we keep references here
	Path path = new Path();
	Paint paint = new Paint();

    public SolidArcDrawable() {

        paint = new Paint();

		paint.setAntiAlias(true);
		
		// forward the color source's invalidation and scheduling to this drawable
		callback = new Drawable.Callback() {

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                unscheduleSelf(what);
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                scheduleSelf(what, when);
            }

            @Override
            public void invalidateDrawable(Drawable who) {
                invalidateSelf();
            }
        };
        
        colorSource.setCallback(callback);

    }

	@Override
	public void draw(Canvas canvas) {
		// The color source is updated before its color is read, and it is marked not dirty only
		// after the path has been painted.
		colorSource.update();
		int c = colorSource.getCurrentColor();
		paint.setColor(c);
		canvas.drawPath(path, paint);
		colorSource.setDirty(false);
	}
	

	@Override
	public void notifyChanged() {
		// buildSegmentedPath only appends, so the path is rewound first.
		path.rewind();
		this.getTransform().buildSegmentedPath(path, getDegrees());
	}

	

	/**
	 * Only sets the source's normalColor field; nothing here asks for a redraw.
	 */
	public void setBaseColor(int color) {
		colorSource.normalColor = color;
	}


	


	public void setHighlightColor(int color) {
		colorSource.pressedColor = color;
	}

	/**
	 * The color source's answer is returned as this drawable's state-change result.
	 */
	@Override
	public boolean onStateChange( int[] state) {
		return colorSource.setState(state);
	}

}
