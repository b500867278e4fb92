package com.selverel.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconSelectorViewTest {
    final List<String> taps = new ArrayList<>();

    void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test public void tappedIconIsSelectedOrInDeleteModeDeleted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IconSelectorView view = new IconSelectorView(activity);
        Drawable[] icons = new Drawable[10];
        for (int i = 0; i < icons.length; i++) {
            GradientDrawable icon = new GradientDrawable();
            icon.setSize(40, 40);
            icons[i] = icon;
        }
        view.setDrawables(icons);
        view.setListener(new IconSelectorView.IconSelectorListener() {
            public void onIconSelected(IconSelectorView v, int index) { taps.add("select " + index); }
            public void onIconDelete(IconSelectorView v, int index) { taps.add("delete " + index); }
        });
        // 200 wide holds 4 cells of 40 with spacing 5: 10 icons take 3 rows
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 200, view.getMeasuredHeight());
        assertEquals(3 * 40 + 2 * 5, view.getMeasuredHeight());

        // the fourth icon is drawn at 130-170 (cells are drawn from -5, one spacing apart)
        tap(view, 165, 20);
        tap(view, 60, 60);
        view.setDeleteMode(true);
        tap(view, 20, 100);
        // past the last icon of the last row
        tap(view, 120, 100);

        assertEquals(List.of("select 3", "select 5", "delete 8"), taps);
    }
}
