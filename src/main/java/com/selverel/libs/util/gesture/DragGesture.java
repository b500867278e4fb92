package com.selverel.libs.util.gesture;

import com.selverel.libs.gesture.TouchList;
import com.selverel.math.FacePoint;

/**
 * One-finger drag: a touch-down starts it, and each later event reports the offset of the first
 * pointer from where the drag began.
 */
public class DragGesture {
	public interface OnDragListener {
		void onDrag(DragGesture sender, FacePoint delta);
	}

	public interface OnDragStartListener {
		void onDragStart(DragGesture sender);
	}

	OnDragListener dragListener;
	OnDragStartListener dragStartListener;
	boolean dragging = false;
	final FacePoint start = new FacePoint();
	final FacePoint delta = new FacePoint();

	public void setDragListener(OnDragListener l) {
		dragListener = l;
	}

	public void setDragStartListener(OnDragStartListener l) {
		dragStartListener = l;
	}

	/** Ends the drag in progress; nothing is reported until the next touch-down. */
	public void reset() {
		dragging = false;
	}

	public void process(TouchList touches) {
		if (touches.isCancelled() || touches.getCount() == 0) {
			reset();
			return;
		}
		if (touches.getPhase() == TouchList.PHASE_BEGAN) {
			touches.getPoint(0, start);
			dragging = true;
			if (dragStartListener != null)
				dragStartListener.onDragStart(this);
			return;
		}
		if (!dragging)
			return;
		touches.getPoint(0, delta);
		delta.subtract(start);
		if (dragListener != null)
			dragListener.onDrag(this, delta);
		if (touches.isFinished())
			dragging = false;
	}
}
