/*
 * Tests IconSelectorView's grid layout and tap handling: equal-sized icons are laid out in as many
 * columns as the width holds, with 5 between cells and between rows. A tap reports the index of
 * the cell it falls in to the listener, as a selection or, in delete mode, as a deletion. The
 * listener's calls are collected in taps as strings, so one assertion checks both which calls came
 * and their order. Taps in empty space, past the last icon or on an empty selector report nothing.
 */
package com.selverel.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconSelectorViewTest {
    /**
     * Listener calls in the order they arrive, as "select n" or "delete n"; JUnit makes a new test
     * instance for each test, so each test starts with an empty list.
     */
    final List<String> taps = new ArrayList<>();

    /**
     * A down and then an up 50 ms later at the same point, sent straight to the view's
     * dispatchTouchEvent, so the view needs no window or parent to receive them.
     */
    void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * setSize gives each GradientDrawable an intrinsic width and height of size, which is the cell
     * size the selector's layout is checked against.
     */
    static Drawable[] icons(int count, int size) {
        Drawable[] icons = new Drawable[count];
        for (int i = 0; i < icons.length; i++) {
            GradientDrawable icon = new GradientDrawable();
            icon.setSize(size, size);
            icons[i] = icon;
        }
        return icons;
    }

    IconSelectorView selector(Activity activity) {
        IconSelectorView view = new IconSelectorView(activity);
        view.setListener(new IconSelectorView.IconSelectorListener() {
            public void onIconSelected(IconSelectorView v, int index) { taps.add("select " + index); }
            public void onIconDelete(IconSelectorView v, int index) { taps.add("delete " + index); }
        });
        return view;
    }

    @Test public void tappedIconIsSelectedOrInDeleteModeDeleted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IconSelectorView view = selector(activity);
        Drawable[] icons = icons(10, 40);
        view.setDrawables(icons);
        // 200 wide holds 4 cells of 40 with spacing 5: 10 icons take 3 rows
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 200, view.getMeasuredHeight());
        // Spacing is counted only between rows: three rows of 40 and two gaps of 5 give 130.
        assertEquals(3 * 40 + 2 * 5, view.getMeasuredHeight());
        // The first icon's bounds are set at its 40 by 40 size, starting at the view's origin.
        assertEquals(new Rect(0, 0, 40, 40), icons[0].getBounds());

        // the fourth icon is drawn at 135-175 (cells are drawn from 0, one spacing apart)
        tap(view, 165, 20);
        // x 60 lies in column 1 (45 to 85) and y 60 in row 1 (45 to 85), so the index is 4 + 1 =
        // 5.
        tap(view, 60, 60);
        view.setDeleteMode(true);
        // In delete mode the same kind of tap reports a delete instead: (20, 100) is column 0 of
        // row 2 (90 to 130), index 2 × 4 = 8.
        tap(view, 20, 100);
        // past the last icon of the last row
        tap(view, 120, 100);

        assertEquals(List.of("select 3", "select 5", "delete 8"), taps);
    }

    @Test public void anEmptyOrNarrowSelectorStaysEmptyAndANewSetIsLaidOutAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IconSelectorView view = selector(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(200, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, view.getHeight());
        // With no drawables the view is laid out 0 high, and this tap reports nothing; the final
        // check finds only the later tap.
        tap(view, 20, 20);

        view.setDrawables(icons(3, 40));
        shadowOf(Looper.getMainLooper()).idle();
        // Three 40-wide icons fit in one row, so the height is 40; setDrawables leads to a new
        // layout once the looper runs.
        assertEquals(40, view.getHeight());
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With a width of 0 not even one column fits, so the measured height is 0 rather than a
        // negative or undivided value.
        assertEquals(0, view.getMeasuredHeight());

        // 90 wide icons: two columns, five rows
        view.setDrawables(icons(10, 90));
        shadowOf(Looper.getMainLooper()).idle();
        // 2 × 90 + 5 = 185 fits in 200 but 3 × 90 + 10 = 290 does not, so 10 icons take 5 rows: 5
        // × 90 + 4 × 5 = 470.
        assertEquals(5 * 90 + 4 * 5, view.getHeight());
        // x 20 is column 0 and y 100 is row 1 (95 to 185), so the index is 1 × 2 + 0 = 2.
        tap(view, 20, 100);
        assertEquals(List.of("select 2"), taps);
    }
}
