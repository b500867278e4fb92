/*
 * Exercises BarMenu as a LinearLayout of BarButtons. Menu-wide padding and aspect must reach the
 * image of every button, whether it was added before or after the setting. Orientation can come
 * from XML attributes or from setOrientation. Buttons are removed and inserted by index, and a
 * coloured bar of label-only buttons is measured. The helpers rely on each button holding a
 * LinearLayout whose first child wraps the image and whose second child is the label.
 */
package com.selverel.libs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarMenuTest {
    /**
     * A 40x20 solid-colour shape used as a button icon; setSize gives it an intrinsic size without
     * a bitmap.
     */
    static GradientDrawable icon(int color) {
        GradientDrawable icon = new GradientDrawable();
        icon.setColor(color);
        icon.setSize(40, 20);
        return icon;
    }

    /**
     * The label is the second child of the button's inner LinearLayout.
     */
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

        // Padding and aspect are set after the first button is added and before the second, so the
        // loop below covers both cases: a button already in the bar is updated, and a new button
        // takes the settings when added.
        menu.setButtonPadding(6);
        menu.setButtonAspect(2f);
        BarButton second = new BarButton(RuntimeEnvironment.getApplication());
        second.setImageDrawable(icon(Color.BLUE));
        menu.addButton(second);

        for (BarButton b : new BarButton[] {first, second}) {
            // Each button's first child is a LinearLayout, whose first child is a group that wraps
            // the image view; the padding of 6 is read off that innermost view.
            android.view.View image = ((android.view.ViewGroup) ((LinearLayout) b.getChildAt(0)).getChildAt(0)).getChildAt(0);
            assertEquals(6, image.getPaddingLeft());
            assertEquals(6, image.getPaddingBottom());
        }
        // The label's text colour is compared with its value from before the padding call, so the
        // menu settings must leave the label untouched.
        assertEquals(textColor, label(first).getCurrentTextColor());
        // Only the two added buttons are children of the menu; no extra views were inserted.
        assertEquals(2, menu.getChildCount());
    }

    @Test public void aVerticalBarKeepsItsButtonsAndChildrenInStep() {
        BarMenu fromXml = new BarMenu(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "vertical").build());
        // An orientation attribute passed at construction is honoured like setOrientation.
        assertEquals(LinearLayout.VERTICAL, fromXml.getOrientation());

        BarMenu menu = new BarMenu(RuntimeEnvironment.getApplication());
        BarButton[] b = new BarButton[4];
        for (int i = 0; i < b.length; i++) {
            b[i] = new BarButton(RuntimeEnvironment.getApplication());
            b[i].setText("B" + i);
        }
        menu.addButton(b[0]);
        menu.addButton(b[1]);
        menu.addButton(b[2]);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.removeButton(0);
        menu.addButton(b[3], 0);
        // last to first: the replaced b1 and the removed b0 are gone
        assertSame(b[2], menu.getChildAt(0));
        assertSame(b[3], menu.getChildAt(1));
        assertEquals(2, menu.getChildCount());
    }

    @Test public void labelOnlyButtonsOnAColourTakeASquareBarWhenTheHeightIsFree() {
        BarMenu menu = new BarMenu(RuntimeEnvironment.getApplication());
        menu.setLayoutParams(new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT));
        menu.setBackgroundColor(Color.BLACK);
        BarButton label = new BarButton(RuntimeEnvironment.getApplication());
        label.setText("Save");
        menu.addButton(label);
        // Width is exactly 300 and height unspecified, so the bar chooses its own height. With a
        // colour background and a label-only button, it is expected to come out square, 300 high.
        menu.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, menu.getMeasuredHeight());
    }
}
