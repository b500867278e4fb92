/*
 * Draws into an ARGB_8888 bitmap of the requested size through one Canvas, one Path and one Paint,
 * in a begin-path, build, then stroke or fill sequence of calls. beginPath must run before moveTo,
 * quadCurveTo, addElipse or closePath, since path starts null, and each beginPath discards the
 * previous path. Color, line width and style stay on the shared Paint across calls.
 */
package com.selverel.libs.nativelink;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class CGContextHelper 
{
	Bitmap bitmap;
	Canvas canvas;
	Path path = null;
	Paint paint = new Paint();	
	
	public CGContextHelper(int w, int h)
	{
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}
	
	public static CGContextHelper create(int w, int h)
	{
		return new CGContextHelper(w,h);
	}
	
	public Bitmap getBitmap() 
	{
		return this.bitmap;
	}
	
	public void beginPath()
	{
		path=new Path();
	}
	
	public void moveTo(float x ,float y)
	{
		path.moveTo(x, y);
	}
	
	public void quadCurveTo(float cx, float cy, float x, float y)
	{
		path.quadTo(cx,cy,x,y);
	}
	
	/**
	 * Adds an oval inscribed in the box from (x, y) to (x + w, y + h), wound counter-clockwise.
	 */
	public void addElipse(float x, float y, float w, float h)
	{
		RectF rect = new RectF(x, y, x+w, y+h);
		path.addOval(rect, Path.Direction.CCW);
	}
	
	public void setLineWidth(float width)
	{
		paint.setStrokeWidth(width);
	}
	
	public void closePath()
	{
		path.close();
	}
	
	/**
	 * Fills the whole clip with the current paint, so the result takes the last color and style
	 * set.
	 */
	public void clear()
	{
		canvas.drawPaint(paint);
	}
	
	public void drawStroke()
	{
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);
	}
	
	public void drawFill()
	{
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}
	
	public void drawFillAndStroke()
	{
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawPath(path, paint);
	}
	
	public void setColor(int color)
	{
		paint.setColor(color);
	}
	
	/**
	 * Scales the whole of b into the given rectangle, e.g. a 100x50 bitmap drawn with width 200
	 * and height 50 is stretched only horizontally.
	 */
	public void drawBitmapInRect(Bitmap b,float x, float y, float width, float height)
	{
		Rect rSrc = new Rect(0, 0, b.getWidth(), b.getHeight());
        RectF rDest = new RectF(x, y, x + width, y + height);
        canvas.drawBitmap(b, rSrc, rDest, null);
	}
	
	public void saveCanvas()
	{
		canvas.save();
	}
	public void restoreCanvas()
	{
		canvas.restore();
	}
	public void translateCanvas(float x, float y)
	{
		canvas.translate(x, y);
	}
	public void scaleCanvas(float x, float y)
	{
		canvas.scale(x, y);
	}
	void proguardKeepClass(){}
}
