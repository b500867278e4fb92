/*
 * A test helper that builds MotionEvents from a flat list of pointer coordinates, dispatches them
 * through the view's normal touch path, and lays views out at a fixed size. One Touches instance
 * keeps a clock across calls, so the events of one gesture have rising times.
 */
package com.selverel.libs.widget;

import android.view.MotionEvent;
import android.view.View;

/** Sends multi-touch events to a view: each call gives the action and the x, y of every pointer. */
public class Touches {
    /**
     * Event time in ms, advanced by 16 on each send; the down time passed is always 0.
     */
    long time = 0;

    /**
     * Pointer ids are 0 to n-1 in list order, so a finger must keep its place in the list across
     * calls. A trailing odd value is dropped by the integer halving.
     */
    public boolean send(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 16;
        MotionEvent e = MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Goes through dispatchTouchEvent, so touch listeners and child dispatch run as they would
        // for real input.
        boolean handled = v.dispatchTouchEvent(e);
        e.recycle();
        return handled;
    }

    /** The second pointer going down or up. */
    public static int second(int action) {
        // Sets pointer index 1 in the action's index bits, so ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP applies to the pointer at index 1.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /**
     * Measures with EXACTLY specs and lays the view out at the origin, giving it a size without a
     * window.
     */
    public static void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }
}
