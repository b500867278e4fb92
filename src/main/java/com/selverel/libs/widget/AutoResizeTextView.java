/*
 * Picks the largest text size, starting from maxTextSize, at which the whole text fits on one line
 * inside the padded width and height. The fit is run after every layout and when the largest size
 * changes.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView whose text size shrinks until the text fits its width and height, up to a
 * largest size.
 */
public class AutoResizeTextView extends TextView {
    float maxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        // The largest size starts as the text size the view is built with, including one taken
        // from the XML attributes.
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    /** In pixels. */
    public void setMaxTextSize(float size) {
        maxTextSize = size;
        fit(getWidth(), getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fit(right - left, bottom - top);
    }

    void fit(int width, int height) {
        // The room left after padding and compound drawables; with no room left, the size is left
        // as it is.
        int w = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int h = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (w <= 0 || h <= 0)
            return;
        // The size is tried on a copy of the paint, so the view's own paint is not changed while
        // searching.
        TextPaint paint = new TextPaint(getPaint());
        String text = getText().toString();
        float size = maxTextSize;
        // Each step shrinks the size by 5%: for example 40, then 38, then 36.1. If no size above 1
        // fits, the loop ends with the first value not above 1, which is not measured.
        for (; size > 1; size *= 0.95f) {
            paint.setTextSize(size);
            // The width check uses the measured text width, and the height check uses one line's
            // font spacing.
            if (paint.measureText(text) <= w && paint.getFontSpacing() <= h)
                break;
        }
        // The size is applied only when it differs, which avoids a new layout pass, and another
        // fit, when nothing changed.
        if (size != getTextSize())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
