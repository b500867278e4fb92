package com.selverel.libs.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarMenuTest {
    static GradientDrawable icon(int color) {
        GradientDrawable icon = new GradientDrawable();
        icon.setColor(color);
        icon.setSize(40, 20);
        return icon;
    }

    static TextView label(BarButton b) {
        LinearLayout container = (LinearLayout) b.getChildAt(0);
        return (TextView) container.getChildAt(1);
    }

    @Test public void buttonPaddingGoesToTheImagesAndLeavesTheLabelsAlone() {
        BarMenu menu = new BarMenu(RuntimeEnvironment.getApplication());
        BarButton first = new BarButton(RuntimeEnvironment.getApplication());
        first.setText("Save");
        first.setImageDrawable(icon(Color.RED));
        menu.addButton(first);
        int textColor = label(first).getCurrentTextColor();

        menu.setButtonPadding(6);
        menu.setButtonAspect(2f);
        BarButton second = new BarButton(RuntimeEnvironment.getApplication());
        second.setImageDrawable(icon(Color.BLUE));
        menu.addButton(second);

        for (BarButton b : new BarButton[] {first, second}) {
            android.view.View image = ((android.view.ViewGroup) ((LinearLayout) b.getChildAt(0)).getChildAt(0)).getChildAt(0);
            assertEquals(6, image.getPaddingLeft());
            assertEquals(6, image.getPaddingBottom());
        }
        assertEquals(textColor, label(first).getCurrentTextColor());
        assertEquals(2, menu.getChildCount());
    }
}
