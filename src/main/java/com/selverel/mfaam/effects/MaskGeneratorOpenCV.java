/*
 * Samples and processes face regions of a camera frame from tracked landmark arrays: it builds an
 * eyeliner mask for one eye, smooths the face in place in native code, and measures average cheek,
 * lip and skin colours. Landmarks arrive as flat x,y float arrays. They are sliced with
 * VPointsHelper, boxed with GeneralUtility, cropped with BitmapLoader and handed to JNIEffects or
 * VisageTracker. Colour results go into caller-supplied arrays, which are left untouched when the
 * sampled region is empty. The static fields are shared by every caller: mouthOpen must be set
 * before findAverageLipValues, and cheek colours pass through one shared LPF instance.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.math.FacePoint;
import com.selverel.libs.facedetector_vis.VisageTracker;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.mfaam.nativelink.JNIEffects;
import com.selverel.mfaam.utils.GeneralUtility;
import com.selverel.mfaam.utils.VPointsHelper;
import com.selverel.utils.FrameTimer;

public class MaskGeneratorOpenCV
{
	public static final String TAG = MaskGeneratorOpenCV.class.getSimpleName(); 
	
	/**
	 * Writes the eye's landmark bounding box into the caller's bb, which is mutated as an output,
	 * and passes the same box to MaskGenerator, so the returned mask and bb describe one region.
	 */
	public static Bitmap getEyeLinerMask(float[] points, RectF bb, boolean isLeftEye)
	{
		float[] facialPoints = VPointsHelper.getEyePoints(points, isLeftEye); 
		bb.set(GeneralUtility.getBoundingBoxImproved(facialPoints)); 
		
		return MaskGenerator.getEyeLinerMask(facialPoints, bb); 
	}
	
	public static Bitmap getBlurredFace(float[] facePoints, int frameWidth, int frameHeight, Bitmap frame)
	{
		Bitmap face;
		
		// Returns null on a non-positive declared size or a missing frame; frameWidth and
		// frameHeight serve only this check, because the radii below use the bitmap's own size.
		if (frameWidth <= 0 || frameHeight <= 0) {
			return null; 
		}
		else if (frame == null) {
			return null; 
		}
		
		FrameTimer timer = new FrameTimer(); 
		
		{
			// Only the first four floats of facePoints go to native code, so facePoints needs at
			// least four entries or arraycopy throws.
			float[] pointsCopy = new float[4]; 
			
			// Copy the used data to a new array.
			System.arraycopy(facePoints, 0, pointsCopy, 0, pointsCopy.length);

			for (int i=0; i<pointsCopy.length; i++)
			{
				// Halves each copied value, so native code receives them at half the scale of
				// facePoints; the caller's array is not changed.
				pointsCopy[i] /= 2; 
			}

			// No copy is made: the native call writes into frame, and the same bitmap is returned.
			face = frame; 
		
			// Both radii scale with the frame's longer side and are capped after integer division:
			// 640x480 gives 640/30=21, capped to 12, and 640/60=10, capped to 6, while 300x200
			// gives 10 and 5.
			int dilateRadius = Math.min( (Math.max(frame.getWidth(), frame.getHeight()) / 30) , 12);
			int erodeRadius = Math.min( (Math.max(frame.getWidth(), frame.getHeight()) / 60) , 6);
			
			JNIEffects.jniDoFaceSmoothing(face, dilateRadius, erodeRadius, pointsCopy );
			timer.logFps("jniDoFaceSmoothing: dilateRadius: " + dilateRadius + " erodeRadius: " + erodeRadius + 
					" fwidth: " + frame.getWidth() + " fheight: " + frame.getHeight()); 
			
		}
		
		return face; 
	}
	
	
	/**
	 * Read by findAverageLipValues, so callers set it before that call to decide whether the inner
	 * mouth is cut out of the lip sample.
	 */
	public static boolean mouthOpen = false; 
	/**
	 * Holds the cheek chosen by the last call that got past the empty-patch check; every such call
	 * overwrites it.
	 */
	public static boolean getAverageSkinColourFromLeftSide = true; 
	/**
	 * One instance serves every call, whichever cheek is chosen, so any state it keeps carries
	 * across calls and across sides.
	 */
	public static LowPassFilter LPF = new LowPassFilter(.15f, 3, 10); 
	/**
	 * Gets the average skin colour from one of the two available cheeks in 
	 * the face patch. 
	 * 
	 * @param faceSrcBitmap Face patch to sample
	 * @param facePoints
	 * @param faceColorRGB 3 element output array to write the three values to
	 */
	public static void findAverageCheekColour(Bitmap faceSrcBitmap, float[] facePoints, float[] faceColorRGB)
	{
		float[] rightEye = VPointsHelper.getEyePoints(facePoints, true);
		float[] leftEye = VPointsHelper.getEyePoints(facePoints, false);
		// Patch size comes from the mean corner-to-corner width of both eyes, and yaw comes from
		// index 1 of VPointsHelper's angle array.
		float eyeWidth = (VPointsHelper.getTrueEyeWidth(rightEye) + VPointsHelper.getTrueEyeWidth(leftEye)) / 2.0f; 
		float yaw = VPointsHelper.getAngles()[1]; 
		
		
		
		int[] leftCheekRGB  = new int[3]; 
		int[] rightCheekRGB = new int[3];

		// Reference points the two cheek patches are centred on
		FacePoint topLeftCheekPoint, topRightCheekPoint; 
		topLeftCheekPoint = new FacePoint(facePoints[80], facePoints[81]); 
		topRightCheekPoint = new FacePoint(facePoints[84], facePoints[85]);
		
		Rect leftCheekRect, rightCheekRect; 
		
		// Each patch is eyeWidth tall. Its width is eyeWidth scaled by 1 - sin(yaw) for the right
		// patch and by 1 + sin(yaw) for the left, so one narrows as the other widens. With
		// eyeWidth 40 and yaw 0.3 (sin about 0.296), the right patch is about 28 wide and the left
		// about 52.
		rightCheekRect = new Rect(
				(int)(topRightCheekPoint.x - eyeWidth*(1 - Math.sin(yaw))/2),  // left
				(int)(topRightCheekPoint.y - eyeWidth/2), // top
				(int)(topRightCheekPoint.x + eyeWidth*(1 - Math.sin(yaw))/2),  // right
				(int)(topRightCheekPoint.y + eyeWidth/2)  // bottom
				);
		
		leftCheekRect = new Rect(
				(int)(topLeftCheekPoint.x - eyeWidth*(1 + Math.sin(yaw))/2),  // left
				(int)(topLeftCheekPoint.y - eyeWidth/2), // top
				(int)(topLeftCheekPoint.x + eyeWidth*(1 + Math.sin(yaw))/2),  // right
				(int)(topLeftCheekPoint.y + eyeWidth/2)  // bottom
				);
		
		// Nothing to sample if either patch is empty
		if (leftCheekRect.height() <= 0 || leftCheekRect.width() <= 0 ||
			rightCheekRect.height() <= 0 || rightCheekRect.width() <= 0)
				return; 
		
		
		// Both cheeks are cropped and averaged on every call, though only one is used; when the
		// check above returns early, faceColorRGB and LPF are left untouched.
		Bitmap rightCheek = BitmapLoader.cropBitmap(rightCheekRect, faceSrcBitmap, Bitmap.Config.ARGB_8888); 
		Bitmap leftCheek = BitmapLoader.cropBitmap(leftCheekRect, faceSrcBitmap, Bitmap.Config.ARGB_8888); 

		JNIEffects.jniGetRGBAverage(rightCheek, rightCheekRGB); 
		JNIEffects.jniGetRGBAverage(leftCheek, leftCheekRGB);
		
		// Gets the face patch most likely to represent the skin colour to apply.
		if (yaw < -.2)
		{
			// A yaw below -0.2 forces the right cheek and a yaw above 0.2 forces the left; only
			// between them does brightness decide.
			getAverageSkinColourFromLeftSide = false; 
		}
		else if (yaw > .2)
		{
			getAverageSkinColourFromLeftSide = true; 
		}
		else
		{
			// Looking straight on, we can use the heuristic of the brightest 
			// patch containing skin.
			int leftPatchMax = Math.max(leftCheekRGB[0], Math.max(leftCheekRGB[1], leftCheekRGB[2])); 
			// Brightness is the largest channel of each average; a tie, such as both maxima at
			// 180, picks the right cheek.
			int rightPatchMax = Math.max(rightCheekRGB[0], Math.max(rightCheekRGB[1], rightCheekRGB[2])); 
			
			if (leftPatchMax > rightPatchMax)
			{
				getAverageSkinColourFromLeftSide = true; 
			}
			else
			{
				getAverageSkinColourFromLeftSide = false; 
			}
		}
		
		// The chosen cheek's average is fed to LPF, and LPF's result, not the raw sample, is
		// written to the output.
		if (getAverageSkinColourFromLeftSide)
		{
			int[] tempVals = LPF.getNewValue(leftCheekRGB); 
			faceColorRGB[0] = tempVals[0]; 
			faceColorRGB[1] = tempVals[1]; 
			faceColorRGB[2] = tempVals[2]; 
		}
		else
		{
			int[] tempVals = LPF.getNewValue(rightCheekRGB); 
			faceColorRGB[0] = tempVals[0]; 
			faceColorRGB[1] = tempVals[1]; 
			faceColorRGB[2] = tempVals[2]; 
		}
	}
	
	/**
	 * Fills outRGBLip and outRGBAAMSkin with the first three values VisageTracker reports for the
	 * masked mouth region; both arrays need at least three floats and stay unchanged when the
	 * outer mouth box is empty.
	 */
	public static void findAverageLipValues(Bitmap faceSrcBitmap, float[] facePoints, 
			float[] outRGBLip, float[] outRGBAAMSkin) {
		// Find the average mouth colour
		float[] outerMouth = VPointsHelper.getOuterMouthPoints(facePoints);
		float[] innerMouth = VPointsHelper.getInnerMouthPoints(facePoints);
		
		RectF outerMouthBoxF = GeneralUtility.getBoundingBoxImproved(outerMouth);
		// Float bounds are truncated to ints, so left 10.2 and right 10.9 both become 10, giving
		// width 0 and an early return.
		Rect outerMouthBox = new Rect((int)outerMouthBoxF.left, (int)outerMouthBoxF.top, 
				(int)outerMouthBoxF.right, (int)outerMouthBoxF.bottom);
		
		// Early out check. 
		if (outerMouthBox.width() <= 0 || outerMouthBox.height() <= 0)
		{
			// The selection area is empty. 
			return; 
		}
		
		Path outer = new Path(); 
		outer.rewind(); 
		
		// Builds a closed polygon through every outer landmark pair, ending back at the first
		// point; the array must hold whole x,y pairs.
		outer.moveTo(outerMouth[0], outerMouth[1]);
		for (int i=2; i<outerMouth.length; i+=2)
		{
			outer.lineTo(outerMouth[i], outerMouth[i+1]); 
		}
		
		outer.lineTo(outerMouth[0], outerMouth[1]); 
		
		
		Path inner = new Path(); 
		inner.rewind();
		
		// Same closed polygon for the inner mouth landmarks.
		inner.moveTo(innerMouth[0], innerMouth[1]);
		for (int i=2; i<innerMouth.length; i+=2)
		{
			inner.lineTo(innerMouth[i], innerMouth[i+1]); 
		}
		
		inner.lineTo(innerMouth[0], innerMouth[1]); 
		
		// The mask is drawn at full face size so landmark coordinates need no offset; it is
		// cropped to the mouth box afterwards.
		Bitmap inSelectionMask = BitmapLoader.createBitmap(
				faceSrcBitmap.getWidth(), 
				faceSrcBitmap.getHeight(), 
				Bitmap.Config.ALPHA_8
				);
		Canvas canvas = new Canvas(); 
		canvas.setBitmap(inSelectionMask); 
				
		Paint p = new Paint(); 
		p.setColor(0xffffffff); 
		p.setStyle(Paint.Style.FILL);
		// Under even-odd filling, an added inner contour that lies inside the outer one is left
		// unpainted, which turns the open mouth into a hole in the mask.
		outer.setFillType(Path.FillType.EVEN_ODD); 
		inner.setFillType(Path.FillType.EVEN_ODD);
		
		// Excludes the inner mouth when it is open
		if(mouthOpen){ 
			outer.addPath(inner);
		}
		
		// Paints the lip region at full opacity into the alpha-only mask.
		canvas.drawPath(outer, p);
		
		// Grab just the portion of the mask that overlaps with the face Bitmap
		Bitmap mask = BitmapLoader.cropBitmap(outerMouthBox, inSelectionMask, 
				Bitmap.Config.ALPHA_8); 
		// Mask and face are cropped with the same box, so their pixels line up one to one for the
		// masked average.
		Bitmap faceMouthBitmap = BitmapLoader.cropBitmap(outerMouthBox, faceSrcBitmap, 
				Bitmap.Config.ARGB_8888); 
		
		// The native call fills four lip ints, but only the first three are copied out.
		int[] RGBLip = new int[4]; 
		int[] RGBAAMSkin = new int[3]; 
		
		VisageTracker.getRGBAverageWithMask(faceMouthBitmap, mask, RGBLip, RGBAAMSkin); 
		outRGBLip[0] = RGBLip[0]; 
		outRGBLip[1] = RGBLip[1]; 
		outRGBLip[2] = RGBLip[2];
		
		outRGBAAMSkin[0] = RGBAAMSkin[0]; 
		outRGBAAMSkin[1] = RGBAAMSkin[1]; 
		outRGBAAMSkin[2] = RGBAAMSkin[2]; 
		
	
		Log.d(TAG, "skinRGB: r: " + outRGBAAMSkin[0] + " g: " + outRGBAAMSkin[1] + " b: " + 
				outRGBAAMSkin[2] + " lipRGB: r:" + outRGBLip[0] + " g: " + outRGBLip[1] + " b: " +
				outRGBLip[2]); 
	}
}
