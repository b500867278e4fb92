/*
 * Darkens its bounds with a translucent veil, cuts a clear oval out of the veil and outlines that
 * oval with a dashed white stroke. onBoundsChange sizes and centres the oval in the shared
 * overlayRect, and draw reads that rect. Bounds must therefore be set before the first draw, or
 * the oval stays at zero size and only the veil shows.
 */
package com.selverel.lakme.makeuppro.overlay;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.selverel.utils.DisplayUtils;

public class CircleOverlayDrawable extends Drawable {
	Paint strokePaint,  clearPaint;
	RectF overlayRect;
	
	public CircleOverlayDrawable() {

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(DisplayUtils.dpToPixels(2));
		strokePaint.setColor(0xFFFFFFFF);
		strokePaint.setPathEffect(new DashPathEffect(new float[] { 20, 10 }, 0));

		clearPaint = new Paint();
		clearPaint.setAntiAlias(true);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setStyle(Paint.Style.FILL);

		overlayRect = new RectF();
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// The offscreen layer keeps the CLEAR xfermode inside the veil; without it the oval would
		// also erase whatever the canvas already held beneath this drawable.
		canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null, Canvas.ALL_SAVE_FLAG);
		canvas.drawColor(0x5F000000);
		canvas.drawOval(overlayRect, clearPaint);
		canvas.restore();
		
		// The outline is drawn after restore, so it lands on top of the composited layer and is
		// not cleared with the hole.
		canvas.drawOval(overlayRect, strokePaint);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		// The oval is 65% of the bounds height, with a width of 0.85 times that, unless it would
		// exceed 80% of the bounds width. For example, bounds of 400x1000 give h=650 and w=552.5;
		// that is over 320, so w=320 and h=400.
		float h = bounds.height() * 0.65f;
		float w = h * 0.85f;
		if (w > bounds.width() * 0.8f) {
			w = bounds.width() * 0.8f;
			h = w * 1.25f;
		}
		
		overlayRect.left = bounds.centerX() - (w / 2);
		overlayRect.top = bounds.centerY() - (h / 2);
		overlayRect.right = overlayRect.left + w;
		overlayRect.bottom = overlayRect.top + h;

	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {

		return 0;
	}

}
