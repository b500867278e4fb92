/*
 * Draws a bitmap stretched over the current arc. notifyChanged rebuilds a matrix from the ArcShape
 * returned by getTransform, and draw paints the bitmap through that matrix. notifyChanged must run
 * after the transform changes for draw to follow the new arc.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapArcDrawable extends WheelItem {

	Bitmap bitmap;
	Matrix matrix;
	RectF bounds;
	Rect srcRect;
	Paint paint;
	
	public BitmapArcDrawable(Bitmap bitmap) {
		
		this.bitmap = bitmap;
		
		matrix = new Matrix();
		bounds = new RectF();
		srcRect = new Rect();
		paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setFilterBitmap(true);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	@Override
	public void notifyChanged() {
		
		double chord = getTransform().chordLength();
		double thickness = getTransform().outerRadius - getTransform().innerRadius;

		double midAngle = (getTransform().endAngle + getTransform().startAngle)*.5f;
		
		double midRadius = (getTransform().outerRadius + getTransform().innerRadius)*.5f;

		// scale the bitmap to the arc's thickness and chord, center it on the
		// middle radius, then rotate it to the middle angle
		matrix.reset();
		// Width maps onto the radial thickness and height onto the chord: a 100x50 bitmap on an
		// arc with thickness 40 and chord 80 gets scale factors 0.4 and 1.6.
		matrix.postScale((float)(thickness/bitmap.getWidth()), (float)(chord/bitmap.getHeight()));
		// midRadius minus half the thickness equals innerRadius, so the scaled bitmap spans
		// innerRadius to outerRadius along x and is centered on the x axis.
		matrix.postTranslate((float)(midRadius - (thickness)*.5f), (float)(chord*-1.*.5));
		// postRotate turns around the origin, the wheel center, with the radian midAngle converted
		// to degrees.
		matrix.postRotate( (float)(midAngle*(180./Math.PI)));
	}

	
	void setRectFromCenter(RectF r, double x, double y, double w, double h){
		r.set((float)(x-w*.5f), (float)(y-h*.5f), (float)(w*.5f+x), (float)(h*.5f+y));
	}
	

}
