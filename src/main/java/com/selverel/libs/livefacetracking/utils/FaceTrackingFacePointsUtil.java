/*
 * Checks that each point of a face-point array, read as x,y pairs, lies inside a w by h frame,
 * with 0 ≤ x < w and 0 ≤ y < h; null, invalid or too-short input and non-positive sizes give
 * false.
 */
package com.selverel.libs.livefacetracking.utils;

import com.selverel.libs.livefacetracking.container.FaceTrackingFacePoints;

public class FaceTrackingFacePointsUtil
{
	public static boolean pointsInFrame(FaceTrackingFacePoints points, int w, int h)
	{
		if (points != null && points.isValid())
			return pointsInFrame(points.data, w, h);

		return false;
	}

	public static boolean pointsInFrame(float data[], int w, int h)
	{
		if (data != null && data.length > 1 && w > 0 && h > 0) {
			// An odd trailing value has no y partner and is skipped; with length 5, only the pairs
			// at 0 and 2 are checked.
			for (int i = 0; i < data.length && (i + 1 < data.length); i += 2) {
				if (data[i] < 0 || data[i] >= w || data[i + 1] < 0 || data[i + 1] >= h)
					return false;
			}

			return true;
		}

		return false;
	}
}
