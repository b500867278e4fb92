package com.selverel.mfaam.utils;

import com.selverel.math.FacePoint;
import com.selverel.libs.util.Assert;

/***
 * 
 * Helpers for vertex facedetect points.
 *
 */
public class VPointsHelper {
	
	public static final String TAG = VPointsHelper.class.getSimpleName();
	/**
	 * Public and mutable; getAngles returns this same array, which stays null until some code
	 * assigns it.
	 */
	public static float[] angles;
	
	public VPointsHelper(){
		super();
	}
	
	/***
	 * Returns the inner eye points for the left or right eye.
	 * 
	 * @param points
	 * @param isLeft
	 * @return
	 */
	public static float[] getInnerEyePoints(float[] points, boolean isLeft){
		Assert.check(points.length == 130, TAG);
		float[] ret = new float[4];
		
		if (isLeft){
			// Each inner eye is two points: values 116 to 119 for the left eye and 120 to 123 for
			// the right.
			System.arraycopy(points, 116, ret, 0, 4);
		}else{
			System.arraycopy(points, 120, ret, 0, 4);
		}
		
		return ret;
	}
	
	/***
	 * 
	 * Returns the eye points (leftmost, top, rightmost, bottom)
	 * 
	 * @param points
	 * @param isLeft
	 * @return
	 */
	public static float[] getEyePoints(float[] points,boolean isLeft){
		Assert.check(points.length == 130, TAG);
		float[] ret = new float[8];
		
		if (isLeft){
			System.arraycopy(points, 4, ret, 0, ret.length);
		}else{
			System.arraycopy(points, 12, ret, 0, ret.length);
		}
		
		return ret;
		
	}
	

	/**
	 * Returns the inner mouth points
	 * 
	 * @param points
	 * @return
	 */
	public static float[] getInnerMouthPoints(float[] points){
		Assert.check(points.length == 130, TAG);
		float[] ret = new float[16];
		System.arraycopy(points, 40, ret, 0, 16);
		return ret;
	}
	
	/***
	 * Returns the outer mouth points.
	 * @param points
	 * @return
	 */
	public static float[] getOuterMouthPoints(float[] points){
		Assert.check(points.length == 130, TAG);
		float[] ret = new float[20];
		System.arraycopy(points, 20, ret, 0, ret.length);
		return ret;
	}
	
	/***
	 * 
	 * Returns the eyebrow points
	 * 
	 * @param points
	 * @param isLeft
	 * @return
	 */
	public static float[] getBrowPoints(float[] points, boolean isLeft){
		Assert.check(points.length == 130, TAG);
		float[] ret = new float[6];
		
		if (isLeft){
			System.arraycopy(points, 104, ret, 0, ret.length);
		}else{
			System.arraycopy(points, 110, ret, 0, ret.length);
		}
		
		return ret;
	}
	
	/***
	 * Returns the nostril points.
	 * 
	 * @param points
	 * @return
	 */
	public static float[] getNostrilPoints(float[] points){
		Assert.check(points.length == 130, TAG);
		float[] ret = new float[22];
		System.arraycopy(points, 56, ret, 0, ret.length);
		return ret;
	}
	
	/***
	 * Returns the face points.
	 * 
	 * @param points
	 * @return
	 */
	public static float[] getFacePoints(float[] points){
		Assert.check(points.length == 130, TAG);
		float[] ret = new float[18];
		System.arraycopy(points, 86, ret, 0, ret.length);
		return ret;
	}
	
	/***
	 * Returns the eye width; currently the same as {@link #getTrueEyeWidth(float[])}.
	 * 
	 * @param points The eye points (leftmost, top, rightmost, bottom)
	 * @return
	 */
	public static int getTrueEyeWidthFiltered(float[] points){
		return getTrueEyeWidth(points);
	}
	
	/***
	 * Returns the eye height; currently the same as {@link #getTrueEyeHeight(float[])}.
	 * 
	 * @param points The eye points (leftmost, top, rightmost, bottom)
	 * @return
	 */
	public static int getTrueEyeHeightFiltered(float[] points){
		return getTrueEyeHeight(points);
	}
	
	/***
	 * Calculates and returns the eye width as the distance between the leftmost and rightmost eye points.
	 * 
	 * @param points The eye points (leftmost, top, rightmost, bottom)
	 * @return
	 */
	public static int getTrueEyeWidth(float[] points){
		Assert.check(points.length == 8, TAG);
		// Distance from the leftmost point (0,1) to the rightmost point (4,5), truncated to int.
		return (int) Math.sqrt( Math.pow(points[4]-points[0],2) + Math.pow(points[5]-points[1],2) );

	}
	
	/***
	 * Calculates and returns the eye height as the distance between the top and bottom eye points.
	 * 
	 * @param points The eye points (leftmost, top, rightmost, bottom)
	 * @return
	 */
	public static int getTrueEyeHeight(float[] points){	
		
		Assert.check(points.length == 8, TAG);
		
		return (int) Math.sqrt(Math.pow(points[6]-points[2],2) + Math.pow(points[7]-points[3], 2));
		
	}
	
	/***
	 * Returns the stored angles.
	 * 
	 * @return
	 */
	public static float[] getAngles(){
		return angles;
		
	}
	
	/**
	 * Unlike the other accessors this one does no length check.
	 */
	public static FacePoint getTopEyePoint(float[] points){
		return new FacePoint(points[2],points[3]);
	}
	
	/***
	 * Returns a rough estimate of the face height
	 * 
	 * @return
	 */
	public static int getFaceHeight(float[] points){
		float[] leftBrow = getBrowPoints(points, true);
		float[] rightBrow = getBrowPoints(points, false);
		float[] facePoints = getFacePoints(points);
		
		// Measures from the midpoint of the left brow's third point and the right brow's first
		// point down to face point 4 (values 8,9). Needs the full 130-value array.
		return (int) (new FacePoint( (leftBrow[4]+rightBrow[0])/2, (leftBrow[5]+rightBrow[1])/2).distanceTo(new FacePoint(facePoints[8], facePoints[9])));
	}
	
	/***
	 * Return the cheek size
	 * 
	 * @param points
	 * @param bridgePoint
	 * @param isLeft
	 * @return
	 */
	public static float getCheekSize(float[] points, FacePoint bridgePoint, boolean isLeft){
		// Takes the 18-value array from getFacePoints. The left cheek is its first point and the
		// right cheek its last (values 16,17).
		Assert.check(points.length == 18, TAG);
		
		FacePoint cheekPoint;
		
		if (isLeft){
			cheekPoint =  new FacePoint(points[0],points[1]);
		}else{
			cheekPoint = new FacePoint(points[16],points[17]);
		}
		
		return bridgePoint.distanceTo(cheekPoint);
	}
	
	public static FacePoint getEyeCenter(float[] points){
		// The centre is the mean of all four eye points; it expects the 8-value eye array for
		// either eye.
		float  leftX = (points[4]+points[0]+points[2]+points[6])/4;
		float leftY = (points[1]+points[3]+points[5]+points[7])/4;
		
		return new FacePoint(leftX, leftY);
	}
	
	public static float getMouthToEyeDistance(float[] mouthPoints, float[] leftEyePoints, float[] rightEyePoints){
		// Uses the midpoint of the left eye's bottom point (6,7) and the right eye's leftmost
		// point (0,1). The mouth end is mouthPoints values 6 and 7.
		FacePoint eyeCenter = new FacePoint( (leftEyePoints[6]+rightEyePoints[0])/2, (leftEyePoints[7] + rightEyePoints[1])/2);
		FacePoint bottomMouth = new FacePoint(mouthPoints[6], mouthPoints[7]);
		return eyeCenter.distanceTo(bottomMouth);
	}
}
