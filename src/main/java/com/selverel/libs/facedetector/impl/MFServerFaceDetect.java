/*
 * Detects face landmarks in a bitmap by sending it to a server through ApiClient and turning the
 * flat integer coordinates it returns into a FacePoints2. As a task it takes the bitmap given at
 * construction, optionally crops it to cropRect, runs detect in the background and then hands the
 * result, or null, to the Delegate; detect can also be called directly. getFacePoints unpacks the
 * coordinate array and adjusts the mouth shape. detectFacePointsOffline builds default landmarks
 * from a face box alone, with no server call.
 */
package com.selverel.libs.facedetector.impl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.selverel.math.Bounds;
import com.selverel.math.FacePoint;
import com.selverel.math.MathUtils;
import com.selverel.libs.async.BasicTask;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.network.ApiClient;

import java.util.Arrays;
import java.util.Locale;

public class MFServerFaceDetect extends BasicTask<Void, FacePoints2>
{
    final String TAG = MFServerFaceDetect.class.getSimpleName();

    public interface Delegate
    {
        void onFacePointsDetected(MFServerFaceDetect mfServerFaceDetect, FacePoints2 facePoints);
    }

    /**
     * Size of the full bitmap last passed to detect, read before cropping, so that points shifted
     * back into full-bitmap coordinates are clamped to the whole image.
     */
    int bitmapWidth;
    int bitmapHeight;
    Bitmap mBitmap;

    Delegate delegate;
    /**
     * Optional area to detect in; null means the whole bitmap, and detect shifts points found in
     * the crop back to full-bitmap coordinates.
     */
    Rect cropRect = null;

    public MFServerFaceDetect(Bitmap bitmap)
    {
        mBitmap = bitmap;
    }
    
    public MFServerFaceDetect(Bitmap bitmap, Rect cropRect)
    {
        this(bitmap);
        this.cropRect = cropRect;
    }

    public MFServerFaceDetect(Bitmap bitmap, Delegate d)
    {
        this(bitmap);
        this.setDelegate(d);
    }

    public MFServerFaceDetect(Bitmap bitmap, Delegate d, Rect cropRect)
    {
        this(bitmap);
        this.setDelegate(d);
        this.cropRect = cropRect;
    }

    public void setDelegate(Delegate d)
    {
        this.delegate = d;
    }
    
    /**
     * This function defines the default positions of the face landmarks.
     */
    public static FacePoints2 detectFacePointsOffline(Bounds faceBounds)
    {
	    FacePoints2 facePoints = new FacePoints2();
	    facePoints.setBoundsValues(new int[] { 
	    		(int)faceBounds.left,
	    		(int)faceBounds.top,
	    		(int)faceBounds.right(),
	    		(int)faceBounds.bottom()});
	    // Each eye gets corners placed from the face box, then default brows and eye state; the
	    // mouth and nose are also placed from the box, and the result is marked not valid.
	    facePoints.setEyeCorners(faceBounds, true);
	    facePoints.setDefaultBrows(true);
	    facePoints.updateEyeState(true);
	    facePoints.setEyeCorners(faceBounds, false);
	    facePoints.setDefaultBrows(false);
	    facePoints.updateEyeState(false);
	    facePoints.setMouthBounds(faceBounds);
	    facePoints.setDefaultNose();

	    facePoints.setValid(false);

	    return facePoints;
	}

    public static FacePoints2 getFacePoints(int[] facePointCoordinates, int bitmapWidth, int bitmapHeight)
    {
        FacePoints2 facePoints = null;

        // A null array or fewer than 32 values gives null; the layout is 0 to 3 face box, 4 to 11
        // first eye, 12 to 19 second eye, 20 to 31 outer lip, and 32 to 39 an optional inner lip.
        if(facePointCoordinates != null && facePointCoordinates.length >= 32)
        {
            facePoints = new FacePoints2();

            // the first four values describe the face box
            facePoints.setBoundsValues(Arrays.copyOfRange(facePointCoordinates, 0, 4));

            // first eye
            facePoints.setPoints(
                    FacePoint.fromCoordinates(MathUtils.slice(facePointCoordinates, 4, 8)), 0, 4);

            // second eye
            facePoints.setPoints(
                    FacePoint.fromCoordinates(MathUtils.slice(facePointCoordinates, 12, 8)), 4, 4);

            facePoints.setDefaultBrows(true);
            facePoints.setDefaultBrows(false);
            facePoints.updateEyeState(true);
            facePoints.updateEyeState(false);

            // outer lip points
            FacePoint[] outerLip = FacePoint.fromCoordinates(MathUtils.slice(facePointCoordinates, 20, 12));

            // The first outer lip point stays fixed and the others move 5% further from it
            // vertically, e.g. with it at y=100 a point at y=120 moves to 121; the bounds are then
            // rebuilt from the stretched points.
            FacePoint upperLipCenter = outerLip[0];
            Bounds lipBounds = new Bounds(outerLip);

            // scale it slightly
            for (int i=1; i<outerLip.length; i++)
                outerLip[i].y = upperLipCenter.y + 1.05f * (outerLip[i].y - upperLipCenter.y);

            // recompute lip bounds
            lipBounds = new Bounds(outerLip);

            // One eighth of the stretched lip width, e.g. a lip 80 wide gives 10; it sets how far
            // the last two mouth points are split apart.
            float openMouthThreshold = lipBounds.width / 8.0f;

            // The six outer lip points go into slots 14 to 19, then the mouth points are read back
            // so the last two can be edited and written as seven points from slot 14.
            facePoints.setPoints(outerLip, 14, 6);
            outerLip = facePoints.getMouthPoints();

            // last point: a copy of the second to last, moved up by the threshold
            outerLip[outerLip.length-1].set(outerLip[outerLip.length-2]);
            // Example: with the second to last point at y=200 and a threshold of 10, the last
            // point ends at y=190 and the second to last at y=210, both at the same x.
            outerLip[outerLip.length-1].y -= openMouthThreshold;

            // second to last point: moved down by the threshold
            outerLip[outerLip.length-2].y += openMouthThreshold;

            // set the points again
            facePoints.setPoints(outerLip, 14, 7);

            // Keeps the points set so far inside the bitmap's width and height.
            facePoints.clamp(bitmapWidth, bitmapHeight);

            // inner lip points
            if (facePointCoordinates.length >= 40)
            {
                // Eight more values give four inner lip points in slots 21 to 24; without them,
                // outerLip still holds the mouth points read back above.
                outerLip = FacePoint.fromCoordinates(MathUtils.slice(facePointCoordinates, 32, 8));
                facePoints.setPoints(outerLip, 21, 4);
            }

            // Mean distance of those points to their centroid; below 2 the lips count as nearly
            // closed.
            double innerLipSeparation = FacePoints2.meanDistanceToCentroid(outerLip, 0, outerLip.length);

            // set a default inner lip shape if the lips are nearly closed
            if (innerLipSeparation < 2)
                facePoints.setDefaultNose();

            facePoints.setValid(false);
        }

        return facePoints;
    }


    public FacePoints2 detect(Bitmap bitmap)
    {
        FacePoints2 facePoints = null;

        // Read before any crop, so these are the full bitmap's dimensions.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        // if we have a crop rect, only the cropped area is used for detection.
        if(cropRect != null)
        {
            // The local reference now points at the crop, which is recycled at the end of this
            // method.
            bitmap = BitmapLoader.crop(cropRect, bitmap, Bitmap.Config.RGB_565);
        }

        int[] facePointCoordinates = ApiClient.getInstance().detectFacesResized(bitmap, 500);

        if(facePointCoordinates != null && facePointCoordinates.length >= 32)
        {
            // if we have a crop rect, we have to adapt the points.
            if(cropRect != null)
            {
                // shift the points back into the coordinates of the full bitmap.
                for(int i=0; i<facePointCoordinates.length; i+=2)
                {
                    // Values come in x, y pairs, so even indices get cropRect.left and odd ones
                    // cropRect.top; e.g. with the crop at (100, 50), the point (20, 30) becomes
                    // (120, 80).
                    facePointCoordinates[i]   = facePointCoordinates[i]   + cropRect.left;
                    facePointCoordinates[i+1] = facePointCoordinates[i+1] + cropRect.top;
                    Log.d(TAG, String.format(Locale.US, "%d, %d", facePointCoordinates[i], facePointCoordinates[i+1]));
                }
            }

            facePoints = MFServerFaceDetect.getFacePoints(facePointCoordinates, bitmapWidth, bitmapHeight);
        }

        // clean up the cropped bitmap
        if(cropRect != null)
            bitmap.recycle();

        return facePoints;
    }

    @Override
    protected FacePoints2 doInBackground()
    {
        // The task drops its own reference before detecting, so it no longer holds the bitmap once
        // the run has started.
        Bitmap bitmap = mBitmap;
        mBitmap = null;

        return detect(bitmap);
    }

    @Override
    protected void onPostExecute(FacePoints2 facePoints)
    {
        // Nothing is delivered after a cancel; onCancelled notifies the delegate instead.
        if (!this.isCancelled() && delegate != null)
            delegate.onFacePointsDetected(this, facePoints);
    }

    @Override
    protected void onCancelled() {
        // The delegate gets null, the same value a failed detection produces.
        Log.d(TAG, "Task has been canceled.");
        // still notify the delegate, without points
        if (delegate != null)
            delegate.onFacePointsDetected(this, null);
    }
}
