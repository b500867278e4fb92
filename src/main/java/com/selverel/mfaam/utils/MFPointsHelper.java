package com.selverel.mfaam.utils;

import com.selverel.math.FacePoint;
import com.selverel.libs.util.Assert;

/***
 * Helpers for locating features of interest in the 40-value MFPoints array.
 * 
 * Only a few features are implemented, hence the "deprecated" notice.
 *
 */
@Deprecated
public class MFPointsHelper  {
	
	public static final String TAG = MFPointsHelper.class.getSimpleName();
	
	public MFPointsHelper(){
		super();
	}
	
	/***
	 * 
	 * Returns the outer mouth points.
	 * @param points
	 * @return
	 */
	public static float[] getOuterMouthPoints(float[] points){
		Assert.check(points.length == 40, TAG);
		float[] ret = new float[12];
		System.arraycopy(points, 20, ret, 0, ret.length);
		return ret;
	}
	
	/***
	 * Returns the eye points (leftmost, top, rightmost, bottom)
	 * 
	 * @param points
	 * @param isLeft
	 * @return
	 */
	public static float[] getEyePoints(float[] points,boolean isLeft){
		Assert.check(points.length == 40, TAG);
		float[] ret = new float[8];
		
		if (isLeft){
			// The left eye is values 4 to 11 and the right eye values 12 to 19, each four points
			// ordered leftmost, top, rightmost, bottom.
			System.arraycopy(points, 4, ret, 0, ret.length);
		}else{
			System.arraycopy(points, 12, ret, 0, ret.length);
		}
		
		return ret;
		
	}
	
	/***
	 * Calculates and returns the eye width as the distance between the leftmost and rightmost eye points.
	 * 
	 * @param points The eye points (leftmost, top, rightmost, bottom)
	 * @return
	 */
	public static int getTrueEyeWidth(float[] points){
		Assert.check(points.length == 8, TAG);
        FacePoint p0 = getLeftEyePoint(points);
        FacePoint p1 = getRightEyePoint(points);
        
        // The distance is truncated to int.
        return (int)p0.distanceTo(p1);
	}
	
	/***
	 * Calculates and returns the eye height as the distance between the top and bottom eye points.
	 * 
	 * @param points The eye points (leftmost, top, rightmost, bottom)
	 * @return
	 */
	public static int getTrueEyeHeight( float[] points ){	
		Assert.check(points.length == 8, TAG);

        final FacePoint p0 = getTopEyePoint(points);
        final FacePoint p1 = getBottomEyePoint(points);
         
        return (int)p0.distanceTo( p1 );
	}
	
	/**
	 * These accessors take the 8-value array from getEyePoints, not the full 40-value array.
	 */
	public static FacePoint getLeftEyePoint(float[] points){
		Assert.check(points.length == 8, TAG);
		FacePoint ret =  new FacePoint(points[0],points[1]);
		return ret;
	}
	
	public static FacePoint getTopEyePoint(float[] points){
		Assert.check(points.length == 8, TAG);
		FacePoint ret =  new FacePoint(points[2],points[3]);
		return ret;
	}
	
	public static FacePoint getRightEyePoint(float[] points){
		Assert.check(points.length == 8, TAG);
		FacePoint ret =  new FacePoint(points[4],points[5]);
		return ret;
	}
	
	public static FacePoint getBottomEyePoint(float[] points){
		Assert.check(points.length == 8, TAG);
		FacePoint ret =  new FacePoint(points[6],points[7]);
		return ret;
	}
}
