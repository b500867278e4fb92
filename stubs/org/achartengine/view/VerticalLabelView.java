// Stand-in for AChartEngine's VerticalLabelView: one line of text drawn turned a quarter left.
package org.achartengine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * Measures one line's height plus padding as its width and the text's length as its height, then
 * draws the text rotated -90 degrees so it reads from bottom to top.
 */
public class VerticalLabelView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public VerticalLabelView(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        paint.setColor(0xFF000000);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** in sp */
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /** in the given unit */
    public void setTextSize(int unit, float size) {
        paint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int w = fm.descent - fm.ascent + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(paint.measureText(text)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        canvas.save();
        // text runs bottom to top: its baseline is the column's right side, less the descent
        canvas.translate(getWidth() - getPaddingRight() - fm.descent, getHeight() - getPaddingBottom());
        canvas.rotate(-90);
        canvas.drawText(text, 0, 0, paint);
        canvas.restore();
    }
}
