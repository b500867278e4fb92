package com.selverel.libs.graphics;

import android.graphics.Paint;

/** Finds the text size at which a line of text fits a box. */
public class TextSizeFitter {

    /**
     * The largest text size, to a tenth of a pixel, at which the text is no wider than width and
     * its line no higher than height. The paint keeps its own text size.
     */
    public static float fitTextSize(String text, Paint paint, float width, float height) {
        float saved = paint.getTextSize();
        float low = 0;
        float high = Math.max(height, 1);
        while (high - low > 0.1f) {
            float mid = (low + high) / 2;
            paint.setTextSize(mid);
            Paint.FontMetrics fm = paint.getFontMetrics();
            if (paint.measureText(text) <= width && fm.descent - fm.ascent <= height) {
                low = mid;
            } else {
                high = mid;
            }
        }
        paint.setTextSize(saved);
        return low;
    }
}
