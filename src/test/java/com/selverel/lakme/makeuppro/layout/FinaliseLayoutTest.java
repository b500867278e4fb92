package com.selverel.lakme.makeuppro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.widgets.BeforeAfterSliderView;
import com.selverel.libs.lifecycle.LifecycleHelper;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.widget.Touches;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinaliseLayoutTest {
    SignalActivity activity;
    final List<Object> heard = new ArrayList<>();
    Bitmap before, after;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(SignalActivity.class).setup().get();
        AnalyticsTracker.init(activity);
        before = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        after = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        before.eraseColor(Color.WHITE);
        after.eraseColor(Color.WHITE);
    }

    @After public void tearDown() {
        Dimens.beautyAdvisorMode = false;
    }

    static boolean marked(Bitmap b, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (b.getPixel(x, y) != Color.WHITE) return true;
        return false;
    }

    FinaliseLayout finalise() {
        FinaliseLayout finalise = new FinaliseLayout(activity);
        activity.setContentView(finalise);
        LifecycleHelper.attachSignals(activity); // as the main activity hooks its views to its signals
        finalise.setActionListener(new FinaliseLayout.ActionListener() {
            @Override public void onShare(Bitmap bitmap) { heard.add("share"); heard.add(bitmap); }
            @Override public void onSave(Bitmap b, Bitmap a) { heard.add("save"); heard.add(a); }
            @Override public void onShareAdvisor() { heard.add("advisor"); }
            @Override public void onExploreMore() { heard.add("explore"); }
        });
        finalise.setImages(before, after);
        finalise.finalise();
        Touches.layout(finalise, 600, 900);
        return finalise;
    }

    @Test public void theAfterImageCarriesTheWatermarkAndTheBarHandsItOn() {
        FinaliseLayout finalise = finalise();
        assertTrue(finalise.isFinalised());
        assertEquals(View.VISIBLE, finalise.getVisibility());
        // the mark is drawn into the after image's bottom-right corner only
        assertTrue(marked(after, 300, 250, 400, 300));
        assertFalse(marked(after, 0, 0, 250, 250));
        assertFalse(marked(before, 0, 0, 400, 300));

        finalise.findView(0).performClick();
        finalise.findView(1).performClick();
        finalise.findView(2).performClick();
        assertEquals("save", heard.get(0));
        assertSame(after, heard.get(1));
        assertEquals("explore", heard.get(2));
        assertEquals("share", heard.get(3));
        assertSame(after, heard.get(4));

        // back unfinalises
        activity.onBackPressed();
        assertFalse(finalise.isFinalised());
    }

    @Test public void inBeautyAdvisorModeShareGoesToTheAdvisor() {
        Dimens.beautyAdvisorMode = true;
        finalise().findView(2).performClick();
        assertEquals(1, heard.size());
        assertEquals("advisor", heard.get(0));
    }

    @Test public void theComparisonZoomsUpToThreeTimesTheFit() {
        FinaliseLayout finalise = finalise();
        BeforeAfterSliderView slider = (BeforeAfterSliderView) finalise.getChildAt(0);
        float fit = slider.getBaseScale();
        Touches t = new Touches();
        // two fingers far from the split spread wide
        t.send(slider, MotionEvent.ACTION_DOWN, 250, 300);
        t.send(slider, Touches.second(MotionEvent.ACTION_POINTER_DOWN), 250, 300, 350, 300);
        t.send(slider, MotionEvent.ACTION_MOVE, 50, 300, 550, 300);
        t.send(slider, MotionEvent.ACTION_MOVE, 0, 300, 600, 300);
        android.graphics.Matrix m = new android.graphics.Matrix();
        slider.applyMatrix(m);
        float[] v = new float[9];
        m.getValues(v);
        assertEquals(3 * fit, v[android.graphics.Matrix.MSCALE_X], 1e-3);
        // finalising again fits the images again
        finalise.finalise();
        slider.applyMatrix(m);
        m.getValues(v);
        assertEquals(fit, v[android.graphics.Matrix.MSCALE_X], 1e-3);
    }
}
