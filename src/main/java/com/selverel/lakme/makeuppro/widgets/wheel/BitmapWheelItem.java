package com.selverel.lakme.makeuppro.widgets.wheel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

/**
* Wheel item to draw a wheel bitmap at the proper location and transform.
*/
public class BitmapWheelItem extends WheelItem
{
	
	public BitmapWheelItem( Bitmap b )
	{
		bitmap = b;
	}
	
	@Override
	public void draw( Canvas c )
	{
		if( bitmap != null )
		{
			// Save/restore keeps this item's clip from leaking into items drawn after it.
			c.save();
			try
			{
				// Some hardware-accelerated canvases reject clipPath; the bitmap is then drawn
				// unclipped rather than skipped.
				c.clipPath( clipPath );
			}
			catch( UnsupportedOperationException e )
			{
				e.printStackTrace();
			}
			c.drawBitmap( bitmap, transform2, null );
			c.restore();
		}
	}
	
	@Override
	public void notifyChanged()
	{
		if( bitmap != null )
		{
			ArcShape t = getTransform();
			
			clipPath.rewind();
			t.buildSegmentedPath( clipPath, getDegrees() );
			
			transform2.reset();
				//First, compute scale to ensure everything will be drawn. Prefer center nearer middle of arc.
				//NOTE: Fills to meet smaller dimension.
			float scaleX = (float) (t.outerRadius / bitmap.getWidth());
			float scaleH = (float) (t.chordLength() / bitmap.getHeight());
			float scale = Math.max( scaleH, scaleX );
			// Post-multiplied, so the steps apply in order: scale, center on the x axis, rotate.
			// E.g. outerRadius 200, chord 150, bitmap 100x100: scale 2, shifted up 100, then
			// turned to the arc's middle angle.
			transform2.postScale( scale, scale );
			
				//Recenter within unit box
			float heightScaled = scale * bitmap.getHeight();
			transform2.postTranslate( 0.0f, -1.0f * heightScaled * 0.5f );
			
				//Rotate to align center
			float angleMiddle = (float) ((t.startAngle + t.endAngle) * 0.5);
			transform2.postRotate((float)( angleMiddle * (180 / Math.PI) ));
		}
	}
	
	Bitmap bitmap;
	Matrix transform2 = new Matrix(); 
	Matrix tempTransform = new Matrix();
	Path clipPath = new Path();
}
