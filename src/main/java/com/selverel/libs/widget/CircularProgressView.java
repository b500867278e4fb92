/*
 * Draws progress as a circular arc that animates toward a target value. progressValue holds the
 * target, while progress is the value currently drawn. An ObjectAnimator moves progress through
 * ProgressProperty, which redraws on each change. animateTo reposts itself to the main thread when
 * called elsewhere, so animations always start there.
 */
package com.selverel.libs.widget;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.selverel.math.MathUtils;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.libs.widget.animation.AnimatedValue;
import com.selverel.utils.DisplayUtils;

public class CircularProgressView extends View {
	AnimatedValue progressValue = new AnimatedValue(0, 1);
	static TimeInterpolator interpolator = new DecelerateInterpolator();
	/**
	 * The displayed fraction, where 1 is a full circle.
	 */
	double progress = 0;
	int strokeWidth = DisplayUtils.dpToPx(5);
	int color = 0xFF2196F3;
	Paint paint = new Paint();
	ObjectAnimator animator;
	RectF bounds = new RectF();
	/**
	 * Recomputed on every draw from the sweep.
	 */
	double startAngle = -90;
	
	public CircularProgressView(Context context) {
		super(context);
	}

	public CircularProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void reset() {
		
	}
	
	public void animateTo(final AnimatedValue value) {
		if(!LibraryLoader.isMainThread()) {
			LibraryLoader.runOnMainThread(new Runnable() {
				public void run() {
					animateTo(value);
				}
			});
		} else {
			this.progressValue.set(value);
			
			if(animator != null) animator.cancel();
			// An origin of 0 restarts the animation from an empty circle instead of from the
			// displayed value.
			if(progressValue.getOrigin() == 0) progress = 0;
			animator = ObjectAnimator.ofFloat(this, ProgressProperty.getInstance(),
					(float)progress, (float)progressValue.getValue());
			animator.setInterpolator(interpolator);
			
			// The duration is half a second per full circle of change; for example, 0.2 to 0.8
			// takes 300 ms. A target of about zero jumps there in 1 ms.
			long time = Math.round(Math.abs(progressValue.getValue() - progress)*0.5 * 1000);
			if(MathUtils.approxEquals(progressValue.getValue(), 0, 0.0001)) {
				time = 1;
			}
			
			animator.setDuration(time);
 			animator.start();
 			
		}
	}
	
	public void setProgress(double progress) {
		animateTo(new AnimatedValue(progress, 1));
	}
	
	/**
	 * Returns the target, not the value currently drawn during an animation.
	 */
	public double getProgress() {
		return progressValue.getValue();
	}
	
	public int getRadius() {
		return Math.min(getWidth(), getHeight())/2 - 1;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The radius is inset by half the stroke so the stroke stays inside the view. Example: 200
		// by 100 with a 10 pixel stroke gives radius 50 - 5 - 1 = 44 and a square from (56, 6) to
		// (144, 94).
		int radius = Math.min(w, h)/2 - strokeWidth/2 - 1;
		int left = w/2 - radius;
		int top = h/2 - radius;
		bounds.set(left,
				top,
				left + radius*2,
				top + radius*2);
		
		postInvalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		float sweep = (float)(progress*360);
		if(sweep > 360) {
			sweep = 360;
		}

		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		
		// The start moves two degrees per degree swept, so the arc turns as it grows. Progress 0
		// starts at -90, which is twelve o'clock; progress 0.25 sweeps 90 degrees starting from
		// 90, which is six o'clock.
		startAngle = sweep*2 - 90;
		canvas.drawArc(bounds, (float)startAngle, sweep, false, paint);
	}
	
	/**
	 * Lets ObjectAnimator read and write the displayed progress. set redraws through
	 * postInvalidate, which works from any thread.
	 */
	static class ProgressProperty extends Property<CircularProgressView, Float> {
		private static ProgressProperty instance = new ProgressProperty();

		public ProgressProperty() {
			super(Float.class, "DisplayProgress");
		}
		
		public Float getProgress(CircularProgressView clip) {
			return (float)clip.progress;
		}
		
		public void setProgress(CircularProgressView clip, Float value) {
			clip.progress = value;
			clip.postInvalidate();
		}
		
		public static ProgressProperty getInstance() {
			return instance;
		}

		@Override
		public Float get(CircularProgressView object) {
			return (float)(object.progress);
		}

		@Override
		public void set(CircularProgressView object, Float value) {
			object.progress = value;
			object.postInvalidate();
		}
	}
	
}
