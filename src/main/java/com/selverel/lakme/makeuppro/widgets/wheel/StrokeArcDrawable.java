/*
 * Paints the arc outline in one color. notifyChanged rebuilds the path from the transform with
 * getDegrees() segments, and draw paints it with FILL_AND_STROKE.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class StrokeArcDrawable extends WheelItem{
	
	//NOTE: since drawables can get released, be careful about whether we keep references here
	Path path;
	Paint paint = new Paint();
	 

    public StrokeArcDrawable() {

		paint.setAntiAlias(true);
		
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(0f);
		
		path = new Path();

    }

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public void notifyChanged() {
		// Rewound first because buildSegmentedPath only appends.
		path.rewind();
		this.getTransform().buildSegmentedPath(path, getDegrees());
	}
	
	
		
		
		public void setColor(int c){
			paint.setColor( c);
		}

}
