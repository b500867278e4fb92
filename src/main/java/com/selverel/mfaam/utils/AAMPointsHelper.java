/*
 * Slices and measures a flat array of 68 landmark x,y pairs (136 floats). Fixed index ranges give
 * nostril, brow, mouth, eye and face subsets, and the eye and face helpers turn these subsets into
 * widths, heights, boxes and a smoothed roll angle. Most extractors assert the 136-float length,
 * and the eye measures assert the 12-float slice that getEyePoints returns, so each call must pass
 * the matching layout. Several results are smoothed through public static history arrays shared by
 * every caller and both eyes, so the order and number of calls change later results.
 */
package com.selverel.mfaam.utils;

import android.graphics.RectF;
import android.util.Log;

import com.selverel.math.FacePoint;
import com.selverel.libs.util.Assert;

@Deprecated
public class AAMPointsHelper {
	public static final String TAG = AAMPointsHelper.class.getSimpleName(); 
	
	/**
	 * Returns points 33 to 37 (floats 66 to 75) as a new array.
	 */
	public static float[] getNostrilPoints(float[] facialPoints)
	{
		Assert.isTrue(facialPoints.length == 136, TAG);
		
		float[] retPoints = new float[10]; 
		System.arraycopy(facialPoints, 66, retPoints, 0, retPoints.length); 
		
		return retPoints; 
	}
	
	/**
	 * Left takes points 19 to 23 (floats 38 to 47); otherwise it takes points 24 to 28 (floats 48
	 * to 57).
	 */
	public static float[] getBrowPoints(float[] facialPoints, boolean isLeftEye)
	{
		Assert.isTrue(facialPoints.length == 136, TAG);
		
		float[] browPoints = new float[10]; 
		
		if (isLeftEye) {
			// Copy the left eyebrow points
			System.arraycopy(facialPoints, 38, browPoints, 0, browPoints.length);
		}
		else {
			// Copy the right eyebrow points
			System.arraycopy(facialPoints, 48, browPoints, 0, browPoints.length);
		}
		
		return browPoints; 
	}
	
	/**
	 * Builds an 8-point ring: slot 0 from outer point 50, slots 1 to 3 from points 62 to 64, slot
	 * 4 from outer point 56, and slots 5 to 7 from points 65 to 67.
	 */
	public static float[] getInnerMouthPoints(float[] facialPoints)
	{
		Assert.isTrue(facialPoints.length == 136, TAG);
		
		float[] innerMouthPoints; 
		
		innerMouthPoints = new float[16]; 
		
		// Copy from the first mouth point moved 10 pixels to the right
		innerMouthPoints[0] = facialPoints[100] + 10; 
		innerMouthPoints[1] = facialPoints[101]; 
		
		System.arraycopy(facialPoints, 124, innerMouthPoints, 2, 6); 
		
		// Copy from the seventh point moved 10 pixels to the left
		innerMouthPoints[8] = facialPoints[112] - 10; 
		innerMouthPoints[9] = facialPoints[113]; 
		System.arraycopy(facialPoints, 130, innerMouthPoints, 10, 6); 
		
		return innerMouthPoints; 
	}
	
	/**
	 * Returns 12 points, 50 to 61 (floats 100 to 123).
	 */
	public static float[] getOuterMouthPoints(float[] facialPoints)
	{
		Assert.isTrue(facialPoints.length == 136, TAG);
		
		float[] outerMouthPoints; 
		
		outerMouthPoints = new float[24]; 
		System.arraycopy(facialPoints, 100, outerMouthPoints, 0, outerMouthPoints.length); 
		
		return outerMouthPoints; 
	}
	
	/**
	 * Left takes points 38 to 43 (floats 76 to 87); otherwise points 44 to 49 (floats 88 to 99).
	 * The helpers below read them as a corner, two top points, the other corner, then two bottom
	 * points.
	 */
	public static float[] getEyePoints(float[] facialPoints, boolean isLeftEye)
	{
		Assert.isTrue(facialPoints.length == 136, TAG);
		
		float[] eyePointsToReturn; 
		
		eyePointsToReturn = new float[12]; // 4 from eye corners, 4 from top, 4 from bottom 
		
		if(isLeftEye)
		{
			System.arraycopy(facialPoints, 76, eyePointsToReturn, 0, eyePointsToReturn.length);
		}
		else
		{
			System.arraycopy(facialPoints, 88, eyePointsToReturn, 0, eyePointsToReturn.length);
		}
		
		return eyePointsToReturn; 
	}
	
	/**
	 * Returns 17 points, 2 to 18 (floats 4 to 37).
	 */
	public static float[] getFacePoints(float[] facialPoints)
	{
		Assert.isTrue(facialPoints.length == 136, TAG);
		
		float[] facePointsToReturn; 
		
		facePointsToReturn = new float[34];
		
		System.arraycopy(facialPoints, 4, facePointsToReturn, 0, facePointsToReturn.length); 
		
		return facePointsToReturn; 
	}
	
	/**
	 * Reduces 6 eye points to 4: both corners are kept and each pair of lid points becomes its
	 * midpoint, so top points (10,5) and (20,3) become (15,4).
	 */
	public static float[] AAMEyeToMFEye(float[] AAMEyePoints)
	{		
		Assert.isTrue(AAMEyePoints.length == 12, TAG);
		
		float[] MFEyePoints; 
		MFEyePoints = new float[8]; 
		
		MFEyePoints[0] = AAMEyePoints[0]; 
		MFEyePoints[1] = AAMEyePoints[1];
		MFEyePoints[2] = (AAMEyePoints[2] + AAMEyePoints[4]) / 2.0f;
		MFEyePoints[3] = (AAMEyePoints[3] + AAMEyePoints[5]) / 2.0f;
		MFEyePoints[4] = AAMEyePoints[6];
		MFEyePoints[5] = AAMEyePoints[7];
		MFEyePoints[6] = (AAMEyePoints[8] + AAMEyePoints[10]) / 2.0f;;
		MFEyePoints[7] = (AAMEyePoints[9] + AAMEyePoints[11]) / 2.0f;; 
		
		return MFEyePoints; 
	}
	
	
	/**
	 * Expects the 4-point eye from AAMEyeToMFEye: left is the first corner's x, top is the top
	 * midpoint's y, right is the second corner's x and bottom is the bottom midpoint's y.
	 */
	public static RectF getEyeBox(float[] facialEyePoints)
	{
		Assert.isTrue(facialEyePoints.length == 8, TAG);
		
		return new RectF(
			facialEyePoints[0],
			facialEyePoints[3],
			facialEyePoints[4],
			facialEyePoints[7]
		); 
	}
	
	/**
	 * Of the 12 outer lip points, left is point 0's x, top is point 3's y, right is point 6's x
	 * and bottom is point 9's y.
	 */
	public static RectF getMouthBox(float[] facialOuterLipPoints)
	{
		Assert.isTrue(facialOuterLipPoints.length == 24, TAG);
		
		return new RectF(
				facialOuterLipPoints[0],
				facialOuterLipPoints[7],
				facialOuterLipPoints[12],
				facialOuterLipPoints[19]
		); 
	}
	
	
	/**
	 * Five-sample history that starts at zero and is shared by every caller of
	 * getTrueEyeWidthFiltered.
	 */
	public static int[] eyeWidthPast = new int[5]; 
	/**
	 * Shifts the history one slot left while summing the four kept values, adds the new width and
	 * stores it last, then integer-divides by five. From a fresh history, a steady width of 40
	 * gives 8, 16, 24 and 32, and then 40 on the fifth call.
	 */
	public static int getTrueEyeWidthFiltered(float[] eyePoints)
	{
		int re; 
		
		re = 0; 
		for(int i=0; i<eyeWidthPast.length-1; i++)
		{
			eyeWidthPast[i] = eyeWidthPast[i + 1]; 
			re += eyeWidthPast[i]; 
		}
		
		re += getTrueEyeWidth(eyePoints); 
		eyeWidthPast[eyeWidthPast.length - 1] = getTrueEyeWidth(eyePoints); 
		
		return re / eyeWidthPast.length; 
	}
	
		/**
		 * Straight-line distance between the two eye corners, truncated to int: corners (10,20)
		 * and (40,60) give 50.
		 */
		public static int getTrueEyeWidth(float[] eyePoints)
		{
			Assert.isTrue(eyePoints.length == 12, TAG);
			
			double innerDx, innerDy; 
			
			innerDx = Math.pow(eyePoints[6] - eyePoints[0], 2); 
			innerDy = Math.pow(eyePoints[7] - eyePoints[1], 2);
			
			return (int)Math.sqrt(innerDy + innerDx); 
		}
	
		public static int[] eyeHeightPast = new int[5]; 
		/**
		 * Keeps a three-sample window in slots 0 to 2: it drops the oldest, stores the new height
		 * last and returns the integer mean; like the width filter, it starts from zeros.
		 */
		public static int getTrueEyeHeightFiltered(float[] eyePoints)
		{
			eyeHeightPast[0] = eyeHeightPast[1]; 
			eyeHeightPast[1] = eyeHeightPast[2]; 
			eyeHeightPast[2] = getTrueEyeHeight(eyePoints); 
			
			return (eyeHeightPast[0] + eyeHeightPast[1] + eyeHeightPast[2]) / 3; 
		}
		/**
		 * Gets the eye height using one eye point from the top lid, one from the lower 
		 * lid, then calculating the distance
		 *  
		 * @param eyePoints
		 * @return
		 */
		public static int getTrueEyeHeight(float[] eyePoints)
		{
			Assert.isTrue(eyePoints.length == 12, TAG);
			
			FacePoint top = new FacePoint(); 
			FacePoint bottom = new FacePoint(); 

			// Top and bottom are midpoints of the two top and the two bottom lid points, and the
			// result is the distance between them, truncated.
			top.x = (eyePoints[2] + eyePoints[4]) / 2.0f;
			top.y = (eyePoints[3] + eyePoints[5]) / 2.0f;
			bottom.x = (eyePoints[8] + eyePoints[10]) / 2.0f;; 
			bottom.y = (eyePoints[9] + eyePoints[11]) / 2.0f;; 

			double innerDx, innerDy; 
			
			innerDx = Math.pow(bottom.x - top.x, 2); 
			innerDy = Math.pow(bottom.y - top.y, 2);
			
			return (int)Math.sqrt(innerDy + innerDx); 
		}
		
		/**
		 * The same top midpoint that getTrueEyeHeight measures from.
		 */
		public static FacePoint getTopEyePoint(float[] eyePoints)
		{
			Assert.isTrue(eyePoints.length == 12, TAG);
			
			FacePoint top = new FacePoint(
					(eyePoints[2] + eyePoints[4]) / 2.0f,
					(eyePoints[3] + eyePoints[5]) / 2.0f); 
			
			return top; 
		}
		
		public static FacePoint getLeftEyePoint(float[] eyePoints)
		{
			Assert.isTrue(eyePoints.length == 12, TAG);
			
			FacePoint left = new FacePoint(eyePoints[0], eyePoints[1]); 
			
			return left; 
		}
		
		public static FacePoint getRightEyePoint(float[] eyePoints)
		{
			Assert.isTrue(eyePoints.length == 12, TAG);
			
			FacePoint right = new FacePoint(eyePoints[6], eyePoints[7]); 
			
			return right; 
		}
		
		
		// 0 pitch, 1 yaw, 2 roll
		public static float[] yawPast = new float[5]; 
		/**
		 * Five-sample histories that start at zero and are shared by every getAngles call.
		 */
		public static float[] rollPast = new float[5]; 
		
		/**
		 * Gets angle in radians with respect to the camera plane 
		 * @param eyePoints
		 * @return
		 */
		public static float[] getAngles(float[] eyePoints)
		{
			int i;
			float[] angles;
			
			angles = new float[3]; // 0 pitch, 1 yaw, 2 roll
			
			// roll means tilting head either left/right 
			// (using eye socket corners)
			
			// yaw means twisting head like shaking NO to the left/right 
			// (using eye socket corners)
			float yawSum = 0; 
			for(i=0; i<yawPast.length-1; i++)
			{
				yawPast[i] = yawPast[i + 1]; 
				yawSum += yawPast[i]; 
			}
			
			float yawTotal = angles[1] + yawSum; 
			yawPast[yawPast.length - 1] = angles[1]; 
			angles[1] = yawTotal / yawPast.length; 
			
			// Roll is the atan of the corner-to-corner slope, compared against a zero starting
			// value, so magnitudes of 0.2 rad or less are recorded as 0. Corners (0,0) and
			// (100,30) give about 0.29, which is kept; corners (0,0) and (100,10) give about 0.10,
			// recorded as 0.
			if(Math.abs(Math.atan((eyePoints[7] - eyePoints[1]) / (eyePoints[6] - eyePoints[0])) - angles[2]) > .2)
			{
				angles[2] = (float)Math.atan((eyePoints[7] - eyePoints[1]) / (eyePoints[6] - eyePoints[0])); 
			}
			float rollSum = 0; 
			// Every roll value, including 0, enters a five-sample moving average, so a steady 0.29
			// from a fresh history comes out as about 0.058 on the first call.
			for(i=0; i<rollPast.length-1; i++)
			{
				rollPast[i] = rollPast[i + 1]; 
				rollSum += rollPast[i]; 
			}
			
			float rollTotal = angles[2] + rollSum; 
			rollPast[rollPast.length - 1] = angles[2]; 
			angles[2] = rollTotal / rollPast.length; 
			
			Log.d(TAG, "pitch " + angles[0] + " yaw " + angles[1] + " roll " +
					angles[2] + " inversetan " + Math.atan((eyePoints[7] - eyePoints[1]) / (eyePoints[6] - eyePoints[0]))); 
			
			return angles; 
		}
		
		
		/**
		 * Mean of the x values; an empty array gives 0/0, which is NaN.
		 */
		public static float getAverageX(float[] keyPoints)
		{
			float x;
			int pointCount;
			
			// Note that an array of floats is expected to be pairs of x,y values.
			x = 0; 
			pointCount = 0; 
			
			for (int i=0; i<keyPoints.length; i+=2)
			{
				x += keyPoints[i]; 
				pointCount += 1; 
			}
			
			return x / (float)pointCount; 
		}
		
		/**
		 * Mean of the y values; the array needs whole pairs, since each i+1 must exist.
		 */
		public static float getAverageY(float[] keyPoints)
		{
			float y;
			int pointCount;

			// Note that an array of floats is expected to be pairs of x,y values.
			y = 0; 
			pointCount = 0; 
			
			for (int i=0; i<keyPoints.length; i+=2)
			{
				y += keyPoints[i+1]; 
				pointCount += 1; 
			}
			
			return y / (float)pointCount; 
		}
		
		/**
		 * Starts at Integer.MAX_VALUE, which is what an empty array returns.
		 */
		public static float getMin(float[] keyPoints, boolean isFindingY)
		{
			int i, offset; 
			float min;
			
			offset = isFindingY ? 1 : 0; 
			min = Integer.MAX_VALUE; 
			for(i=0; i<keyPoints.length; i+=2)
			{
				if(keyPoints[i + offset] < min)
				{
					min = keyPoints[i + offset]; 
				}
			}
			
			return min; 
		}
		
		/**
		 * Starts at 0, so it returns 0 for an empty array or when no value is positive.
		 */
		public static float getMax(float[] keyPoints, boolean isFindingY)
		{
			int i, offset;
			float max;

			offset = isFindingY ? 1 : 0; 
			max = 0; 
			for(i=0; i<keyPoints.length; i+=2)
			{
				if(keyPoints[i + offset] > max)
				{
					max = keyPoints[i + offset]; 
				}
			}
			
			return max; 
		}
		
		/**
		 * Because max starts at 0, an array with no positive value also leaves index at 0.
		 */
		public static float getMax2(float[] keyPoints, boolean isFindingY)
		{
			int i, offset, index;
			float max;

			offset = isFindingY ? 1 : 0; 
			max = 0; 
			index = 0;
			for(i=0; i<keyPoints.length; i+=2)
			{
				if(keyPoints[i + offset] > max)
				{
					max = keyPoints[i + offset];
					index = i; 
				}
			}
			
			// Returns the x of the pair before the maximum, regardless of isFindingY. If the first
			// pair holds the maximum, index is 0 and the first pair's x is returned.
			return keyPoints[Math.max(index - 2, 0)]; 
		}
		
		public static float getMin2(float[] keyPoints, boolean isFindingY)
		{
			int i, offset, index;
			float min;

			offset = isFindingY ? 1 : 0; 
			min = Integer.MAX_VALUE; 
			index = 0;
			for(i=0; i<keyPoints.length; i+=2)
			{
				if(keyPoints[i + offset] < min)
				{
					min = keyPoints[i + offset]; 
					index = i; 
				}
			}
			
			// Returns the x of the pair after the minimum; if the last pair holds the minimum,
			// the last pair's x is returned.
			return keyPoints[Math.min(index + 2, keyPoints.length - 2)]; 
		}
		
		
		/**
		 * The horizontal part is point 29's x minus point 10's x; the vertical part is the mean of
		 * both brows' smallest y minus point 10's y. Parts of 30 and 40 give 50.
		 */
		public static int getFaceHeight(float[] facePoints)
		{
			float faceHeightX, faceHeightY;
			float[] leftBrowPoints, rightBrowPoints; 
			
			faceHeightX = facePoints[58] - facePoints[20]; 
			
			leftBrowPoints = getBrowPoints(facePoints, true);
			rightBrowPoints = getBrowPoints(facePoints, false); 
			
			// Using midpoint between the two brows for best measure
			faceHeightY = ((getMin(leftBrowPoints, true) + getMin(rightBrowPoints, true)) / 2) - facePoints[21];
			
			return (int) Math.sqrt(Math.pow(faceHeightY, 2) + Math.pow(faceHeightX,2)); 
		}
		
		/**
		 * Distance between point 2 and point 18, the first and last points that getFacePoints
		 * returns.
		 */
		public static int getFaceWidth(float[] facePoints)
		{
			float faceWidthX, faceWidthY;
			
			faceWidthX = facePoints[4] - facePoints[36];
			faceWidthY = facePoints[5] - facePoints[37]; 
			
			return (int) Math.sqrt(Math.pow(faceWidthY, 2) + Math.pow(faceWidthX,2)); 
		}
}
