package com.selverel.libs.gesture.touch;

import com.selverel.geom.Point2f;
import com.selverel.libs.gesture.TouchList;

/**
 * Follows a one-finger press: while it is held, the press listener gets the offset of the first
 * pointer from where the press began; when it ends, the release listener is told.
 */
public class GestureDetector {
	public interface PressListener {
		void onPress(GestureDetector source, Point2f newPoint);
	}

	public interface ReleaseListener {
		void onRelease(GestureDetector source);
	}

	PressListener pressListener;
	ReleaseListener releaseListener;
	/** True while a press is followed: a touch-down enables it, its end or cancel() disables it. */
	boolean enabled = false;
	final Point2f start = new Point2f();
	final Point2f current = new Point2f();

	public void setPressListener(PressListener l) {
		pressListener = l;
	}

	public void setReleaseListener(ReleaseListener l) {
		releaseListener = l;
	}

	/** false drops a press in progress without a release. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Drops the press in progress without a release. */
	public void cancel() {
		enabled = false;
	}

	public void process(TouchList touches) {
		if (touches.isCancelled() || touches.getCount() == 0) {
			cancel();
			return;
		}
		touches.get(0, current);
		if (touches.getPhase() == TouchList.PHASE_BEGAN) {
			start.setFrom(current);
			enabled = true;
			return;
		}
		if (!enabled)
			return;
		current.x -= start.x;
		current.y -= start.y;
		if (pressListener != null)
			pressListener.onPress(this, current);
		if (touches.isFinished()) {
			enabled = false;
			if (releaseListener != null)
				releaseListener.onRelease(this);
		}
	}
}
