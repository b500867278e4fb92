package com.selverel.libs.drawables;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * A plain button background: light grey, darker while pressed, pale while disabled.
 */
public class ButtonDrawable extends StateListDrawable {
    public ButtonDrawable() {
        addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF9E9E9E));
        addState(new int[] { -android.R.attr.state_enabled }, new ColorDrawable(0xFFEEEEEE));
        addState(new int[] {}, new ColorDrawable(0xFFD6D6D6));
    }
}
