package com.selverel.libs.gesture;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.selverel.geom.Point2f;
import com.selverel.math.FacePoint;

/**
 * Snapshot of the pointers of the latest touch event, with the state of the gesture they belong to.
 * Phases: 0 began (down), 2 changed (move, another pointer down or up), 1 ended (up, cancel or
 * cleared).
 */
public class TouchList {
	public static final int PHASE_BEGAN = 0;
	public static final int PHASE_ENDED = 1;
	public static final int PHASE_CHANGED = 2;

	float[] xs = new float[4], ys = new float[4];
	int[] ids = new int[4];
	int count = 0;
	int action = -1;
	int actionIndex = 0;
	int phase = PHASE_ENDED;
	boolean enabled = true;
	boolean cancelled = false;
	boolean reset = false;

	/** A disabled list ignores update, append and add. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void update(MotionEvent e) {
		if (!enabled)
			return;
		int n = e.getPointerCount();
		ensure(n);
		boolean changed = n != count;
		for (int i = 0; i < n; i++) {
			changed |= ids[i] != e.getPointerId(i);
			ids[i] = e.getPointerId(i);
			xs[i] = e.getX(i);
			ys[i] = e.getY(i);
		}
		count = n;
		setAction(e.getActionMasked(), e.getActionIndex(), changed);
	}

	/** Takes the pointers and action of another list as this one's latest event. */
	public void append(TouchList t) {
		if (!enabled)
			return;
		ensure(t.count);
		boolean changed = t.count != count || t.reset;
		for (int i = 0; i < t.count; i++)
			changed |= ids[i] != t.ids[i];
		copyPointers(t);
		cancelled |= t.cancelled;
		setAction(t.action, t.actionIndex, changed);
	}

	public void add(TouchList t) {
		append(t);
	}

	public void copyFrom(TouchList t) {
		ensure(t.count);
		copyPointers(t);
		action = t.action;
		actionIndex = t.actionIndex;
		phase = t.phase;
		cancelled = t.cancelled;
		reset = t.reset;
	}

	/** Drops all pointers; the gesture counts as ended. */
	public void clear() {
		count = 0;
		action = -1;
		phase = PHASE_ENDED;
		reset = false;
	}

	/** Starts a new gesture: no pointers and no cancel. */
	public void restart() {
		clear();
		cancelled = false;
	}

	/** Marks the current gesture as not handled here; the next down starts a new one. */
	public void cancel() {
		cancelled = true;
	}

	public void transform(Matrix m) {
		float[] xy = new float[2];
		for (int i = 0; i < count; i++) {
			xy[0] = xs[i];
			xy[1] = ys[i];
			m.mapPoints(xy);
			xs[i] = xy[0];
			ys[i] = xy[1];
		}
	}

	public int getCount() {
		return count;
	}

	public int size() {
		return count;
	}

	public int getPointerCount() {
		return count;
	}

	/** A pointer that the latest event lifts (or a cancel) is no longer active. */
	public boolean isActive(int i) {
		if (i >= count || action == MotionEvent.ACTION_CANCEL)
			return false;
		boolean lifting = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
		return !(lifting && i == actionIndex);
	}

	public void getPoint(int i, FacePoint out) {
		out.set(xs[i], ys[i]);
	}

	public void get(int i, Point2f out) {
		out.x = xs[i];
		out.y = ys[i];
	}

	public float getX(int i) {
		return xs[i];
	}

	/** The masked MotionEvent action of the latest event, -1 when there is none. */
	public int getAction() {
		return action;
	}

	public int getPhase() {
		return phase;
	}

	/** No pointer is down. */
	public boolean isIdle() {
		for (int i = 0; i < count; i++)
			if (isActive(i))
				return false;
		return true;
	}

	public boolean isFinished() {
		return phase == PHASE_ENDED;
	}

	public boolean isCancelled() {
		return cancelled || action == MotionEvent.ACTION_CANCEL;
	}

	/** The set of pointers changed with the latest event, so a gesture baseline must be taken again. */
	public boolean needsReset() {
		return reset;
	}

	void setAction(int action, int actionIndex, boolean pointersChanged) {
		this.action = action;
		this.actionIndex = actionIndex;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			cancelled = false;
			phase = PHASE_BEGAN;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case -1:
			phase = PHASE_ENDED;
			break;
		default:
			phase = PHASE_CHANGED;
		}
		reset = pointersChanged || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP;
	}

	void copyPointers(TouchList t) {
		System.arraycopy(t.xs, 0, xs, 0, t.count);
		System.arraycopy(t.ys, 0, ys, 0, t.count);
		System.arraycopy(t.ids, 0, ids, 0, t.count);
		count = t.count;
	}

	void ensure(int n) {
		if (xs.length < n) {
			xs = java.util.Arrays.copyOf(xs, n);
			ys = java.util.Arrays.copyOf(ys, n);
			ids = java.util.Arrays.copyOf(ids, n);
		}
	}
}
