/*
 * Builds a white, anti-aliased fill mask bitmap from outlines made of quadratic curve points, with
 * an optional inner outline that is cut out as a hole. Callers add points one at a time with
 * setCurvePoint and setInnerCurvePoint, where index 0 restarts the count. They then call getMask,
 * which rebuilds both paths from the stored points and draws them onto a new bitmap through a
 * Canvas and Paint that are reused. getShared hands out one shared instance, so the stored points
 * and the inner-curve flag carry over between callers until they are reset.
 */
package com.selverel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.selverel.math.Vector2D;
import com.selverel.libs.util.DeviceAbi;

/**
 * Singleton that builds makeup mask bitmaps from quadratic curve points.
 */
public class MakeupAlgos
{
	/**
	 * Fixed capacity of 32 points per outline; an index of 32 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	Vector2D[] curvePoints = new Vector2D[32];
	Vector2D[] innerCurvePoints = new Vector2D[32];
	boolean innerCurveEnabled = false;
	
	Paint paint = new Paint();
	Canvas canvas = new Canvas();
	Path path = new Path();
	Path innerPath = new Path();
	
	/**
	 * Number of points set since the last index-0 call; constructPath reads only this many.
	 */
	int n_curvePoints, n_innerCurvePoints;
	
	static MakeupAlgos makeupAlgos;
	
	PorterDuffXfermode clearMode;
	
	MakeupAlgos()
	{
		for(int i=0;i<curvePoints.length;i++)
		{
			curvePoints[i] = new Vector2D();
			innerCurvePoints[i] = new Vector2D();
		}
		
		n_curvePoints = 0;
		n_innerCurvePoints = 0;
		clearMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
	}
	
	public static void loadLibrary() 
	{
		System.loadLibrary("makeup-" + DeviceAbi.getAbi());
	}
	
	/**
	 * Created on the first call and reused afterwards, so every caller shares the same point
	 * buffers.
	 */
	public static MakeupAlgos getShared()
	{
		if(makeupAlgos == null)
			makeupAlgos = new MakeupAlgos();
		return makeupAlgos;
	}
	
	/**
	 * The count grows by one on every call, whatever the index, so points must be sent in order 0,
	 * 1, 2, … for the count to match.
	 */
	public void setCurvePoint(double x, double y, int index)
	{
		if(index == 0)
			n_curvePoints = 0;
		curvePoints[index].set(x, y);
		n_curvePoints++;
	}
	
	/**
	 * Index -1 turns the inner curve back on without touching the stored points, so getMask reuses
	 * the previous inner outline.
	 */
	public void setInnerCurvePoint(double x, double y, int index)
	{
		if(index == -1)
			innerCurveEnabled = true;
		else
		{
			if(index == 0)
			{
				n_innerCurvePoints = 0;
				innerCurveEnabled = true;
			}
			innerCurvePoints[index].set(x, y);
			n_innerCurvePoints++;
		}
	}
	
	/**
	 * The first point starts the path, and each following pair forms one curve as (control, end).
	 * For example, 5 points give moveTo p0, quadTo(p1, p2), quadTo(p3, p4), so pointCount is
	 * expected to be 1 + 2k.
	 */
	public void constructPath(Path path, Vector2D[] points, int pointCount)
	{
		path.rewind();
		
		path.moveTo((float)points[0].x, (float)points[0].y);
		 
	    for(int i = 1; i < pointCount; i+=2)
	      path.quadTo((float)points[i].x, (float)points[i].y, (float)points[i+1].x, (float)points[i+1].y);
	}
	
	public Bitmap getMask(int width, int height)
	{
		// Creates a new bitmap on each call, and the shared canvas is re-targeted to it.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		canvas.setBitmap(bitmap);
		
		constructPath(path, curvePoints, n_curvePoints);
		
		if(innerCurveEnabled)
		{
			// Under even-odd filling, the area inside both outlines is crossed twice and stays
			// unpainted, which leaves a hole inside the outer shape.
			path.setFillType(Path.FillType.EVEN_ODD);
			constructPath(innerPath, innerCurvePoints, n_innerCurvePoints);
			path.addPath(innerPath);
		}

		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		// Removes any transfer mode so the path is drawn with normal source-over blending.
		paint.setXfermode(null);
		
		canvas.drawPath(path, paint);
		
		// Resets the flag, so the next mask has no hole unless setInnerCurvePoint is called again.
		innerCurveEnabled = false;
		
		return bitmap;
	}
}
