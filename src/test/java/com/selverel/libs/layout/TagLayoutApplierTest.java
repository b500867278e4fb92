/*
 * Applies tag rules to an activity and checks that views nested in its content get their layout
 * width and height rewritten from the size strings in their tags. The tags mix units, percent of
 * the screen, dp and raw pixels, on a 360 by 640 dp screen at xhdpi, where each dp is 2 px.
 */
package com.selverel.libs.layout;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TagLayoutApplierTest {

    @Test public void tagsSizeEveryViewOfTheActivityFromTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        LinearLayout row = new LinearLayout(activity);
        // Half of the 720 px screen width gives 360; 20 dp at 2 px per dp gives 40.
        row.setTag("width=50%w;height=20dp");
        View nested = new View(activity);
        // The space after the semicolon is allowed. "25%s" comes out as 180 here, a quarter of
        // 720, and 12px is kept as it stands.
        nested.setTag("width=25%s; height=12px");
        // The 1 by 1 layout params are placeholders; the tags must overwrite both sides.
        row.addView(nested, new LinearLayout.LayoutParams(1, 1));
        root.addView(row, new FrameLayout.LayoutParams(1, 1));
        activity.setContentView(root);

        new TagLayoutApplier().applyToActivity(activity);

        // 360 dp at xhdpi is a 720 px wide screen, and 20 dp is 40 px
        ViewGroup.LayoutParams rowParams = row.getLayoutParams();
        assertEquals(360, rowParams.width);
        assertEquals(40, rowParams.height);
        assertEquals(180, nested.getLayoutParams().width);
        assertEquals(12, nested.getLayoutParams().height);
    }
}
