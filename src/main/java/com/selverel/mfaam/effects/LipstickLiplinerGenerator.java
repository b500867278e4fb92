/*
 * Draws a lip mask into a bitmap: white where colour should go and black elsewhere. The flat
 * landmark arrays are turned into points. The outer contour is built from quadratic Béziers, each
 * chosen so that the curve passes through a middle landmark rather than only bending toward it;
 * getControlPoint supplies that control point and quadTo_ThroughSecondPoint appends the curve.
 * getGradientLipstickMask chooses which outer contours to trace, fills or outlines them in white
 * with an optional blur, and can paint the inner mouth contour black on top.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.selverel.mfaam.utils.Vector2DC;

/**
 * Lipstick and liner mask drawing.
 * 
 * Results in 'lipstickLayer' images. The lipstick shape is built from quadratic Bezier curves <br>
 * running through the outer and inner lip contour points.<br>
 */
public class LipstickLiplinerGenerator {
	/**
	 * Selects which outer contours getGradientLipstickMask traces. The single-lip cases also close
	 * the path.
	 */
	public enum LipstickContourType {
		TOP_AND_BOTTOM,
		TOP_ONLY,
		BOTTOM_ONLY
	}

	/**
	 * Solves B(0.5) = midPoint for the control point, which reduces to 2 * mid - (start + end) /
	 * 2. For example, start (0,0), mid (1,1) and end (2,0) give a control point of (1,2), and the
	 * curve then peaks at (1,1).
	 */
	private static Vector2DC getControlPoint(Vector2DC startPoint, Vector2DC midPoint, Vector2DC endPoint)
	{
		Vector2DC controlPoint = new Vector2DC();

		float t = 0.5f;

		//Parametric equation for a quad Bezier
		controlPoint.x = (midPoint.x - (((t * t) * endPoint.x)) - (((1 - t) * (1 - t)) * startPoint.x)) / (2 * t * (1 - t));
		controlPoint.y = (midPoint.y - (((t * t) * endPoint.y)) - (((1 - t) * (1 - t)) * startPoint.y)) / (2 * t * (1 - t));

		return controlPoint;
	}
	/**
	 * path.quadTo starts from the path's current point, so the path must already stand at
	 * firstPoint; otherwise the curve misses secondPoint.
	 */
	private static void quadTo_ThroughSecondPoint(Path path, Vector2DC firstPoint, Vector2DC secondPoint, Vector2DC thirdPoint)
	{
		Vector2DC controlPoint = getControlPoint(firstPoint, secondPoint, thirdPoint);
		
		path.quadTo(controlPoint.x, controlPoint.y, thirdPoint.x, thirdPoint.y);
	}

	/**
	 * Needs at least seven points. Point 2 is treated as the curve value at t = 0.75 between
	 * points 0 and 3 (weights 0.0625, 0.375 and 0.5625). The method solves for that curve's
	 * control point and overwrites point 1 with the curve at t = 0.375. Points 4, 6 and 3 rebuild
	 * point 5 in the same way.
	 */
	private static void adjustTopLipSidePoints(Vector2DC[] lipPoints)
	{
		float t = 0.75f;
		// parameter at which the side points are placed on the curves
		float halfT = t / 2.0f;

		Vector2DC controlPoint = new Vector2DC();
		controlPoint.x = 
			(lipPoints[2].x - (((t * t) * lipPoints[3].x)) - (((1 - t) * (1 - t)) * lipPoints[0].x)) 
			/ (2 * t * (1 - t));
		
		controlPoint.y = 
			(lipPoints[2].y - (((t * t) * lipPoints[3].y)) - (((1 - t) * (1 - t)) * lipPoints[0].y)) 
			/ (2 * t * (1 - t));

		// interpolate the first side point, the original point will get overridden
		lipPoints[1].x = ((1 - halfT) * (1 - halfT)) * lipPoints[0].x + 2 * halfT * (1 - halfT) * controlPoint.x + (halfT * halfT) *  lipPoints[3].x;
		lipPoints[1].y = ((1- halfT) * (1 - halfT)) * lipPoints[0].y + 2 * halfT * (1 - halfT) * controlPoint.y + (halfT * halfT) *  lipPoints[3].y;
		
		// and the second side point of the second bezier

		// determine the control point of the second bezier
		controlPoint.x = 
			(lipPoints[4].x - (((t * t) * lipPoints[3].x)) - (((1 - t) * (1 - t)) * lipPoints[6].x)) 
			/ (2 * t * (1 - t));
		
		controlPoint.y = 
			(lipPoints[4].y - (((t * t) * lipPoints[3].y)) - (((1 - t) * (1- t)) * lipPoints[6].y)) 
			/ (2 * t * (1 - t));

		// interpolate the second side point, the original point will get overridden
		lipPoints[5].x = ((1 - halfT) * (1 - halfT)) * lipPoints[6].x + 2 * halfT * (1 - halfT) * controlPoint.x + (halfT * halfT) * lipPoints[3].x;
		lipPoints[5].y = ((1 - halfT) * (1 - halfT)) * lipPoints[6].y + 2 * halfT * (1 - halfT) * controlPoint.y + (halfT * halfT) * lipPoints[3].y;
	}
	
	// leaves the points unchanged
	private static void adjustMouthPoints(Vector2DC[] lipPoints)
	{
	}

	/**
	 * Needs outer points 0 to 6 and inner point 4. The contour runs from outer 0 through outer 1,
	 * 3 and 5 to outer 2, outer 4 and point3.
	 */
	private static void getTopLipContourPath(Path path, Vector2DC[] outerLipCoords, Vector2DC[] innerLipCoords)
	{
		// points in path
		new Vector2DC(outerLipCoords[0].x * 0.5f + innerLipCoords[0].x * 0.5f, outerLipCoords[0].y * 0.5f + innerLipCoords[0].y * 0.5f);
		Vector2DC point1 = new Vector2DC(outerLipCoords[2].x, outerLipCoords[2].y);
		Vector2DC point2 = new Vector2DC(outerLipCoords[4].x, outerLipCoords[4].y);
		// Halfway between outer 6 and inner 4. The bottom contour starts at this same point.
		Vector2DC point3 = new Vector2DC(outerLipCoords[6].x * 0.5f + innerLipCoords[4].x * 0.5f, outerLipCoords[6].y * 0.5f + innerLipCoords[4].y * 0.5f);

		// initial move with the first point
		path.moveTo(outerLipCoords[0].x, outerLipCoords[0].y);

		quadTo_ThroughSecondPoint(path, outerLipCoords[0], outerLipCoords[1], point1);
		quadTo_ThroughSecondPoint(path, point1, outerLipCoords[3], point2);
		quadTo_ThroughSecondPoint(path, point2, outerLipCoords[5], point3);
	}

	private static void getBottomLipContourPath(Path path, Vector2DC[] outerLipCoords, Vector2DC[] innerLipCoords)
	{
		// Halfway between outer 0 and inner 0. The bottom contour ends here.
		Vector2DC point1 = new Vector2DC(outerLipCoords[0].x * 0.5f + innerLipCoords[0].x * 0.5f, outerLipCoords[0].y * 0.5f + innerLipCoords[0].y * 0.5f);                             // last, linked point
		Vector2DC point2 = new Vector2DC(outerLipCoords[7].x, outerLipCoords[7].y);
		Vector2DC point3 = new Vector2DC(outerLipCoords[8].x, outerLipCoords[8].y);
		Vector2DC point4 = new Vector2DC(outerLipCoords[9].x, outerLipCoords[9].y);
		Vector2DC point5 = new Vector2DC(outerLipCoords[6].x * 0.5f + innerLipCoords[4].x * 0.5f, outerLipCoords[6].y * 0.5f + innerLipCoords[4].y * 0.5f);

		// initial move with the first point
		path.moveTo(point5.x, point5.y);

		// Starts at point5, the top contour's end point, and runs through outer 7 to outer 8, then
		// through outer 9 to point1, so the outer points must reach index 9.
		quadTo_ThroughSecondPoint(path, point5, point2, point3);
		quadTo_ThroughSecondPoint(path, point3, point4, point1);
	}

	/**
	 * Builds a closed loop over inner points 0 to 7. Even indices are curve ends and odd indices
	 * are the points each curve passes through, and the loop ends back at inner 0.
	 */
	private static void getInnerLipContourPath(Path path, Vector2DC[] innerLipCoords)
	{
		Vector2DC point1 = innerLipCoords[1];
		Vector2DC point2 = innerLipCoords[2];
		Vector2DC point3 = innerLipCoords[3];
		Vector2DC point4 = innerLipCoords[5];
		Vector2DC point5 = innerLipCoords[6];
		Vector2DC point6 = innerLipCoords[7];

		// initial move with the first point
		path.moveTo(innerLipCoords[0].x, innerLipCoords[0].y);
		
		quadTo_ThroughSecondPoint(path, innerLipCoords[0], point1, point2);
		quadTo_ThroughSecondPoint(path, point2, point3, innerLipCoords[4]);
		quadTo_ThroughSecondPoint(path, innerLipCoords[4], point4, point5);
		quadTo_ThroughSecondPoint(path, point5, point6,  innerLipCoords[0]);
	}
	

	
	/**
	 * Returns 0 after drawing. It returns -1 and leaves lipstickLayer untouched when width or
	 * height is 1 or less, because the box spans width - 1 by height - 1; for example, width 1
	 * gives a box of width 0. lipstickLayer must be mutable for the Canvas to draw into it.
	 */
	public static int getGradientLipstickMask(
			Bitmap lipstickLayer, 
			float[] outerLipCoords, 
			float[] innerLipCoords,
	        int width, 
	        int height,
			boolean renderInnerMouth, 
			float gradientOuter, 
			float gradientInner,
			boolean backplate, 
			LipstickContourType contourType) {
		
		int errorCode = 0;
		
		Vector2DC[] converted_outerLipCoords = Vector2DC.toVector2Ds(outerLipCoords);
		Vector2DC[] converted_innerLipCoords = Vector2DC.toVector2Ds(innerLipCoords);

		adjustMouthPoints(converted_outerLipCoords);
		
		Path innerLipPath = new Path();


		//outer lip contour path
		Path outerLipPath = new Path();
		// TOP_AND_BOTTOM does not close the path explicitly. Its two contours only share the
		// corner point.
		switch(contourType){
		case TOP_AND_BOTTOM:
			getTopLipContourPath(outerLipPath, converted_outerLipCoords, converted_innerLipCoords);
			getBottomLipContourPath(outerLipPath, converted_outerLipCoords, converted_innerLipCoords);
			break;

		case TOP_ONLY:
			getTopLipContourPath(outerLipPath, converted_outerLipCoords, converted_innerLipCoords);
			outerLipPath.close();
			break;

		case BOTTOM_ONLY:
			getBottomLipContourPath(outerLipPath, converted_outerLipCoords, converted_innerLipCoords);
			outerLipPath.close();
			break;
		}

		//Inner lip path
		getInnerLipContourPath(innerLipPath, converted_innerLipCoords);
	    
	    
	    // draw the mask over the whole bitmap
		Rect boundingBox = new Rect(0, 0, width - 1, height - 1);
		
		if(boundingBox.width() > 0 && boundingBox.height() > 0)
		{
			Matrix pathTranslate = new Matrix();
			
			pathTranslate.postTranslate(-boundingBox.left, -boundingBox.top);
			outerLipPath.transform(pathTranslate);
			
			// Opaque black drawn over the whole bitmap, which wipes earlier mask contents before
			// the contour is drawn.
			Paint whiteEraser = new Paint();
			whiteEraser.setColor(Color.BLACK);

			// White, anti-aliased fill of the contour. A positive gradientOuter blurs the edge by
			// that radius so that the mask fades out.
			Paint badPixelRemover = new Paint(Paint.ANTI_ALIAS_FLAG);
			if(gradientOuter > 0)
				badPixelRemover.setMaskFilter(new BlurMaskFilter(gradientOuter, BlurMaskFilter.Blur.NORMAL));
			
			badPixelRemover.setStrokeJoin(Paint.Join.ROUND);
			badPixelRemover.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
			badPixelRemover.setStyle(Paint.Style.FILL_AND_STROKE);
			badPixelRemover.setStrokeWidth(0);
			badPixelRemover.setStrokeCap(Paint.Cap.ROUND);

			// Same white paint, but stroked 1 pixel wide, so only the contour line is traced.
			Paint badPixelRemover2 = new Paint(Paint.ANTI_ALIAS_FLAG);
			if(gradientOuter > 0)
				badPixelRemover2.setMaskFilter(new BlurMaskFilter(gradientOuter, BlurMaskFilter.Blur.NORMAL));
			
			badPixelRemover2.setStrokeJoin(Paint.Join.ROUND);
			badPixelRemover2.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
			badPixelRemover2.setStyle(Paint.Style.STROKE);
			badPixelRemover2.setStrokeWidth(1);
			badPixelRemover2.setStrokeCap(Paint.Cap.ROUND);
			
			// Black fill drawn last, so the mouth opening is cut back out of the white mask. Its
			// edge is softened by gradientInner when that value is positive.
			Paint paint = new Paint();
			if(gradientInner > 0)
				paint.setMaskFilter(new BlurMaskFilter(gradientInner, BlurMaskFilter.Blur.NORMAL));
			
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(0);
			paint.setStrokeCap(Paint.Cap.ROUND);

			Canvas canvas = new Canvas();
			canvas.setBitmap(lipstickLayer);

			//clear the bitmap
			canvas.drawPaint(whiteEraser);
			//draw the filled contour, or only its outline
			if(backplate)
				canvas.drawPath(outerLipPath, badPixelRemover);
			else
				canvas.drawPath(outerLipPath, badPixelRemover2);
			
			if(renderInnerMouth)
				canvas.drawPath(innerLipPath, paint);
		}
		else
		{
			errorCode = -1;
		}
		
		return errorCode;
	}

}
