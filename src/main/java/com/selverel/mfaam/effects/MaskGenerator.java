/*
 * Builds blurred makeup masks and per-side overlay quads from one frame's landmark array and the
 * face angles from VPointsHelper.getAngles (index 0 pitch, 1 yaw, 2 roll, as the inline comments
 * name them). The mask methods place an oriented rectangle around the landmark at indices 64 and
 * 65 and write its four corners into cornersOut. They map selected landmarks into that rectangle's
 * frame with getBitmapCoordsVectorArray, then fill blurred paths into a new ARGB bitmap of the
 * rectangle's size. The update*Box methods store quads, scales and enable flags in static fields
 * that the get* methods copy out, so each update must run before its getter. The lipstick variants
 * share the MaskGeneratorOpenCV.mouthOpen flag, which keeps its value between frames.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.math.FacePoint;
import com.selverel.libs.util.Assert;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.mfaam.nativelink.JNIEffects;
import com.selverel.mfaam.utils.GeneralUtility;
import com.selverel.mfaam.utils.VPointsHelper;

public class MaskGenerator {
    private static final String TAG =  MaskGenerator.class.getSimpleName();

    /**
     * Each box array holds four corners as x,y pairs (8 floats). updateCheekBox overwrites them
     * and getCheekBox returns copies; until the first update they stay all zero.
     */
    private static float[] mCheekBoxRight = new float[8];
    private static float[] mCheekBoxLeft = new float[8];
    /**
     * Filled by updateEyeBox in the corner order a4, a1, a3, a2 and read through getEyeBox.
     */
    private static float[] mEyeBoxRight = new float[8];
    private static float[] mEyeBoxLeft = new float[8];

    /**
     * Filled by updateConcealerBox in the order inner-bottom, outer-top, inner-top, outer-bottom
     * and read through getConcealerBox.
     */
    private static float[] mConcealerBoxRight = new float[8];
    private static float[] mConcealerBoxLeft = new float[8];
    /**
     * Per-side blush switches set by updateCheekBox with hysteresis. They keep their previous
     * value while the rotation scale sits between 1.8 and 2.30, so they carry state from one frame
     * to the next.
     */
    public static boolean enableCheekRight = true;
    public static boolean enableCheekLeft = true;

    /**
     * Null until updateEyeBox first runs. getEyePoints and getEyePointsInner dereference these, so
     * calling either getter earlier throws NullPointerException.
     */
    private static float[] mEyePointsLeftLast;
    private static float[] mEyePointsRightLast;

    private static float[] mEyePointsInnerLeftLast;
    private static float[] mEyePointsInnerRightLast;

    private static float[] mNosePointsLast;
    private static float[] mFacePointsLast;
    /**
     * Recomputed on every updateCheekBox call: both are reset to 1.0, then only the side selected
     * by the yaw sign may grow.
     */
    public static float leftBlushRotationScale = 0;
    public static float rightBlushRotationScale = 0;
    /**
     * Yaw-driven values written by updateCheekBox and always clamped to the range 0 to 1 before
     * the method returns.
     */
    public static float negLeftRotationScale = 0;
    public static float negRightRotationScale = 0;

    private static float[] mMouthPointsLast;
    private static float[] mMouthPointsInnerLast;

    /**
     * Returns origin − l1·v1 − l2·v2, so a positive length moves the point against its vector. For
     * example origin (100,100), v1 (1,0), v2 (0,1), l1 10, l2 −20 gives (90,120). Every placement
     * in this class relies on this subtraction, which is why "down" offsets are passed as negative
     * l2 values and vice versa.
     */
    public static FacePoint getCoordPoints(FacePoint origin, FacePoint v1, FacePoint v2 , float l1, float l2) {
        float ox = 0, oy = 0;

        ox += -l2 * v2.x;
        oy += -l2 * v2.y;

        ox += -l1 * v1.x;
        oy += -l1 * v1.y;

        FacePoint offset = new FacePoint(origin);
        offset.add(new FacePoint(ox,oy));

        return offset;
    }

    /**
     * Scalar projection of v1 onto v2's direction: the dot product divided by v2's length. For v1
     * (3,4) and v2 (2,0) it returns 6/2 = 3.
     */
    static float project(FacePoint v1, FacePoint v2) {
        return v1.dot(v2)/v2.length();
    }

    /**
     * Draws the eye outline from the first four landmarks (indices 0–7) as a white, blurred,
     * rounded loop. The outline is re-centred, squashed and rotated by the face roll so that it
     * sits in a bitmap the size of the expanded eye rectangle. Returns null when the rectangle is
     * empty.
     */
    public static Bitmap getEyeLinerMask(float[] allFacePoints_640x480, RectF eyeShapeRect) {
        Bitmap bmp = null;
        // A zero or negative width or height returns null before any allocation, so callers must
        // handle a null mask.
        if(eyeShapeRect.width() <= 0 || eyeShapeRect.height() <= 0) return null;

        // The centre is read before expandRectF is called, so it reflects the rectangle exactly as
        // the caller passed it in.
        float eyecornerX = eyeShapeRect.centerX(), eyecornerY = eyeShapeRect.centerY();

        float trueEyeHeight = VPointsHelper.getTrueEyeHeightFiltered(allFacePoints_640x480);

        final float widthScale = 1.3f, heightScale = 1.5f;
        float widthScaleStart = 1.3f, heightScaleStart = 1.5f;

        // From this point eyeShapeRect's width and height decide the bitmap size and the final
        // translation, so anything it changes in the rectangle affects both.
        GeneralUtility.expandRectF(eyeShapeRect, widthScaleStart, heightScaleStart, widthScale, heightScale);

        float[] angles = VPointsHelper.getAngles();
        // Roll comes from getAngles in radians, while Matrix.postRotate expects degrees. For
        // example 0.1 rad becomes about 5.73°.
        float theta = angles[2] * 180 / (float)Math.PI; // radians to degrees

        final float moveX = 0.850f;
        final float moveY = 0.5f;

        Matrix m;
        m = new Matrix();
        // The post* calls apply in sequence: move the rectangle centre to the origin, scale x by
        // 0.85 and y by 0.5, rotate by the roll, then move the origin to the bitmap centre. A
        // point at the original centre therefore lands at (width/2, height/2).
        m.postTranslate(-eyecornerX, -eyecornerY);
        m.postScale(moveX, moveY);
        m.postRotate(theta);
        m.postTranslate(+eyeShapeRect.width()/2, +eyeShapeRect.height()/2);

        Path eyeLoop = new Path();
        eyeLoop.rewind();

        // Each quadTo uses a control point that pairs one endpoint's x with the other's y. Each
        // segment therefore bulges toward the corner of the axis-aligned box through the four
        // landmarks, giving an oval-like closed loop.
        eyeLoop.moveTo(allFacePoints_640x480[ 0], allFacePoints_640x480[ 1]); // eye corner left
        eyeLoop.quadTo(allFacePoints_640x480[ 0], allFacePoints_640x480[ 3], allFacePoints_640x480[ 2], allFacePoints_640x480[3]); // eye lid center top
        eyeLoop.quadTo(allFacePoints_640x480[ 4], allFacePoints_640x480[ 3], allFacePoints_640x480[ 4], allFacePoints_640x480[5]); // eye corner right
        eyeLoop.quadTo(allFacePoints_640x480[ 4], allFacePoints_640x480[ 7], allFacePoints_640x480[ 6], allFacePoints_640x480[7]); // eye lid center bottom
        eyeLoop.quadTo(allFacePoints_640x480[ 0], allFacePoints_640x480[ 7], allFacePoints_640x480[ 0], allFacePoints_640x480[1]); // eye corner left

        eyeLoop.transform(m);

        // The float size is truncated by the int cast, so a 99.7-pixel width yields a 99-pixel
        // bitmap.
        bmp = BitmapLoader.createBitmap((int)eyeShapeRect.width(), (int)eyeShapeRect.height(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas();
        cv.setBitmap(bmp);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The blur radius scales with the filtered eye height. For example a height of 31 gives a
        // radius of 10.
        paint.setMaskFilter(new BlurMaskFilter(trueEyeHeight/3.1f, BlurMaskFilter.Blur.NORMAL));
        cv.drawPath(eyeLoop, paint);

        return bmp;
    }

    /**
     * Full-lip variant: passes flipMouth true, which keeps the outer blur at eyeWidth/20.
     */
    public static Bitmap getLipstickVertices(float[] allFacePoints_640x480, float[] cornersOut, float rotationOut, float scaleOut){
      return getLipstickLiplinerVertices(allFacePoints_640x480, cornersOut, rotationOut, scaleOut, true);
    }

    /**
     * Lip-liner variant: passes flipMouth false, which narrows the outer blur to eyeWidth/30.
     */
    public static Bitmap getLiplinerVertices(float[] allFacePoints_640x480, float[] cornersOut, float rotationOut, float scaleOut){
      return getLipstickLiplinerVertices(allFacePoints_640x480, cornersOut, rotationOut, scaleOut, false);
    }

    /**
     * Builds a mouth mask in a rectangle hanging below the landmark at indices 64 and 65, oriented
     * by the face roll. The four corners go into cornersOut, which therefore needs at least 8
     * slots. The mouth contours are mapped into the rectangle's frame, the mouthOpen flag is
     * updated, and LipstickLiplinerGenerator draws the top and bottom contours into the bitmap.
     * Returns null when the rectangle has no area.
     */
    public static Bitmap getLipstickLiplinerVertices(float[] allFacePoints_640x480, float[] cornersOut, float rotationOut, float scaleOut, boolean flipMouth) {
        float[] mouthPoints = VPointsHelper.getOuterMouthPoints(allFacePoints_640x480);
        float[] mouthPointsInner = VPointsHelper.getInnerMouthPoints(allFacePoints_640x480);

        float[] eyepointsL = VPointsHelper.getEyePoints(allFacePoints_640x480, true), eyepointsR = VPointsHelper.getEyePoints(allFacePoints_640x480, false);
        float[] facePoints = VPointsHelper.getFacePoints(allFacePoints_640x480);
        float[] nosePointsRaw =  VPointsHelper.getNostrilPoints(allFacePoints_640x480);
        float[] nosePoints = new float[18];
        // Copies the first 9 nostril points (18 floats); the array from getNostrilPoints must hold
        // at least that many or arraycopy throws.
        System.arraycopy(nosePointsRaw, 0, nosePoints, 0, nosePoints.length);

        RectF rectL = GeneralUtility.getBoundingBoxImproved(eyepointsL);
        RectF rectR = GeneralUtility.getBoundingBoxImproved(eyepointsR);
        FacePoint eyeCenter = new FacePoint((rectL.centerX()+rectR.centerX())/2, (rectL.centerY()+rectR.centerY())/2);

        FacePoint v2ratio = new FacePoint();
        FacePoint v3ratio = new FacePoint();
        FacePoint v1ratio = new FacePoint();

        float cheekSize = VPointsHelper.getCheekSize(facePoints, eyeCenter, false);
        float cheekSizeAlt = VPointsHelper.getCheekSize(facePoints, eyeCenter, true);

        float widthLE = VPointsHelper.getTrueEyeWidth(eyepointsL);
        float widthRE = VPointsHelper.getTrueEyeWidth(eyepointsR);

        float eyeWidth = (widthLE+widthRE)/2;

        float faceHeight = VPointsHelper.getFaceHeight(allFacePoints_640x480);

        float[] angles = VPointsHelper.getAngles();

        float rfaceAngle = angles[2]; // face roll angle

        // vRatio and pRatio are the roll-rotated horizontal axis and vRatio2 the vertical one. The
        // absolute cosine keeps the horizontal x and vertical y components non-negative for any
        // roll sign. At zero roll the axes are (1,0) and (0,1).
        FacePoint pRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio2 = new FacePoint((float)Math.sin(-rfaceAngle),(float)Math.abs(Math.cos(rfaceAngle)));

        // The rectangle is 0.85 × cheekSizeAlt to one side of the anchor and 0.85 × cheekSize to
        // the other, and reaches half a face height past it along vRatio2. With zero roll, anchor
        // (320,240), both cheek sizes 100 and faceHeight 200, this gives bIn (405,340), bOut
        // (235,340), corner1 (405,240) and corner2 (235,240).
        float p1 = cheekSizeAlt * -1.70f/2;
        float l1 = 0.5f * faceHeight;
        FacePoint bIn = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), vRatio, vRatio2, p1, -l1);
        FacePoint bOut = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, cheekSize * 1.70f/2, -l1);

        float p2 = cheekSizeAlt * -1.70f/2;
        float l2 = 0f * faceHeight;
        FacePoint corner1 = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), vRatio, vRatio2, p2, l2);
        FacePoint corner2 = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, cheekSize * 1.70f/2, l2);

        // diff is the corner1→bIn edge. It becomes the reference axis for mapping mouth points
        // into bitmap space.
        FacePoint diff = new FacePoint();
        diff.set(bIn, corner1);

        FacePoint diff2 = new FacePoint();
        diff2.set(corner2, corner1);

        // The corner order bIn, corner1, bOut, corner2 is part of the output contract shared with
        // the other mask methods; the caller places the bitmap using these four points in this
        // order.
        cornersOut[0] = bIn.x;
        cornersOut[1] = bIn.y;
        cornersOut[2] = corner1.x;
        cornersOut[3] = corner1.y;
        cornersOut[4] = bOut.x;
        cornersOut[5] = bOut.y;
        cornersOut[6] = corner2.x;
        cornersOut[7] = corner2.y;

        // Width is the bIn–bOut distance and height the corner1–bIn distance, both truncated. In
        // the example above that is 170 × 100. Either value rounding to zero skips drawing and
        // leaves the result null.
        int w = (int)bIn.distanceTo(bOut);
        int h = (int)corner1.distanceTo(bIn);
        Bitmap mask = null;

        if(w > 0 && h > 0){
          FacePoint[] p = FacePoint.fromFloats(mouthPoints);
          FacePoint[] pInner = FacePoint.fromFloats(mouthPointsInner);


          // After mapping, y is the distance along corner1→bIn and x is the unsigned distance from
          // that edge. In the example, mouth point (320,260) becomes (85,20), so at zero roll the
          // image's left–right order comes out reversed in the bitmap.
          p = getBitmapCoordsVectorArray(p, corner1, diff);
          pInner = getBitmapCoordsVectorArray(pInner, corner1, diff);


          float[] mouthPointsBitmap = FacePoint.toFloats(p);
          float[] mouthPointsInnerBitmap = FacePoint.toFloats(pInner);


          if(w>0 && h>0){

            mask = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            float m1y = 0.13f, m2y = 0.195f;

            // Inner-mouth points 2 and 6 (floats 4–5 and 12–13) measure the lip gap. Their
            // distance, divided by the average eye width, makes the test independent of face size.
            FacePoint iMid = new FacePoint(mouthPointsInner[4], mouthPointsInner[5]);
            FacePoint iCln = new FacePoint(mouthPointsInner[12],mouthPointsInner[13]);
            float innerWidth = iMid.distanceTo(iCln);

            FacePoint mMid = new FacePoint(mouthPoints[6], mouthPoints[7]);
            FacePoint mCln = new FacePoint(mouthPoints[16],mouthPoints[17]);
            float midWidth = mMid.distanceTo(mCln);

            // Hysteresis: the flag turns on above 0.195 and off below 0.13, and keeps its last
            // value in between. With eyeWidth 40 it opens above a gap of 7.8 and closes below 5.2,
            // which keeps it from flickering around one threshold. The flag lives on
            // MaskGeneratorOpenCV, so all three lipstick methods share it.
            if(innerWidth/eyeWidth > m2y)
              MaskGeneratorOpenCV.mouthOpen = true;
            else
            if(innerWidth/eyeWidth < m1y)
              MaskGeneratorOpenCV.mouthOpen = false;

            // Blurs scale with eye width; at eyeWidth 60 they are 4 (inner) and 3 (outer), or 2
            // for the liner's outer edge.
            float blurInner = eyeWidth/15f;
            float blurOuter = eyeWidth/20f;
            if(!flipMouth) {
              blurOuter = eyeWidth/30f;
            }


            // Here the fifth-from-last and fourth-from-last arguments receive blurOuter and then
            // blurInner; in the lipstick case that is eyeWidth/20 followed by eyeWidth/15.
            LipstickLiplinerGenerator.getGradientLipstickMask(mask, mouthPointsBitmap, mouthPointsInnerBitmap,w ,h, MaskGeneratorOpenCV.mouthOpen, blurOuter, blurInner, flipMouth, LipstickLiplinerGenerator.LipstickContourType.TOP_AND_BOTTOM);


          }
        }
        return mask;
    }

    /**
     * Same rectangle, mapping and mouthOpen update as getLipstickLiplinerVertices, but it draws
     * only the upper lip contour (TOP_ONLY) with flipMouth fixed at true.
     */
    public static Bitmap getLipstickVerticesTop(float[] allFacePoints_640x480, float[] cornersOut, float rotationOut, float scaleOut) {
        float[] mouthPoints = VPointsHelper.getOuterMouthPoints(allFacePoints_640x480);
        float[] mouthPointsInner = VPointsHelper.getInnerMouthPoints(allFacePoints_640x480);

        float[] eyepointsL = VPointsHelper.getEyePoints(allFacePoints_640x480, true), eyepointsR = VPointsHelper.getEyePoints(allFacePoints_640x480, false);
        float[] facePoints = VPointsHelper.getFacePoints(allFacePoints_640x480);
        float[] nosePointsRaw =  VPointsHelper.getNostrilPoints(allFacePoints_640x480);
        float[] nosePoints = new float[18];
        System.arraycopy(nosePointsRaw, 0, nosePoints, 0, nosePoints.length);

        RectF rectL = GeneralUtility.getBoundingBoxImproved(eyepointsL);
        RectF rectR = GeneralUtility.getBoundingBoxImproved(eyepointsR);
        FacePoint eyeCenter = new FacePoint((rectL.centerX()+rectR.centerX())/2, (rectL.centerY()+rectR.centerY())/2);

        FacePoint v2ratio = new FacePoint();
        FacePoint v3ratio = new FacePoint();
        FacePoint v1ratio = new FacePoint();

        float cheekSize = VPointsHelper.getCheekSize(facePoints, eyeCenter, false);
        float cheekSizeAlt = VPointsHelper.getCheekSize(facePoints, eyeCenter, true);

        float widthLE = VPointsHelper.getTrueEyeWidth(eyepointsL);
        float widthRE = VPointsHelper.getTrueEyeWidth(eyepointsR);

        float eyeWidth = (widthLE+widthRE)/2;

        float faceHeight = VPointsHelper.getFaceHeight(allFacePoints_640x480);

        float[] angles = VPointsHelper.getAngles();

        float rfaceAngle = angles[2]; // face roll angle

        FacePoint pRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio2 = new FacePoint((float)Math.sin(-rfaceAngle),(float)Math.abs(Math.cos(rfaceAngle)));

        float p1 = cheekSizeAlt * -1.70f/2;
        float l1 = 0.5f * faceHeight;
        FacePoint bIn = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), vRatio, vRatio2, p1, -l1);
        FacePoint bOut = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, cheekSize * 1.70f/2, -l1);

        float p2 = cheekSizeAlt * -1.70f/2;
        float l2 = 0f * faceHeight;
        FacePoint corner1 = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), vRatio, vRatio2, p2, l2);
        FacePoint corner2 = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, cheekSize * 1.70f/2, l2);

        FacePoint diff = new FacePoint();
        diff.set(bIn, corner1);

        FacePoint diff2 = new FacePoint();
        diff2.set(corner2, corner1);

        cornersOut[0] = bIn.x;
        cornersOut[1] = bIn.y;
        cornersOut[2] = corner1.x;
        cornersOut[3] = corner1.y;
        cornersOut[4] = bOut.x;
        cornersOut[5] = bOut.y;
        cornersOut[6] = corner2.x;
        cornersOut[7] = corner2.y;

        // Zero-area rectangles return null without allocating or touching mouthOpen, because the
        // update sits inside this branch.
        int w = (int)bIn.distanceTo(bOut);
        int h = (int)corner1.distanceTo(bIn);
        Bitmap mask = null;

        if(w > 0 && h > 0){
          FacePoint[] p = FacePoint.fromFloats(mouthPoints);
          FacePoint[] pInner = FacePoint.fromFloats(mouthPointsInner);


          p = getBitmapCoordsVectorArray(p, corner1, diff);
          pInner = getBitmapCoordsVectorArray(pInner, corner1, diff);


          float[] mouthPointsBitmap = FacePoint.toFloats(p);
          float[] mouthPointsInnerBitmap = FacePoint.toFloats(pInner);


          if(w>0 && h>0){

            mask = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            float m1y = 0.13f, m2y = 0.195f;

            FacePoint iMid = new FacePoint(mouthPointsInner[4], mouthPointsInner[5]);
            FacePoint iCln = new FacePoint(mouthPointsInner[12],mouthPointsInner[13]);
            float innerWidth = iMid.distanceTo(iCln);

            FacePoint mMid = new FacePoint(mouthPoints[6], mouthPoints[7]);
            FacePoint mCln = new FacePoint(mouthPoints[16],mouthPoints[17]);
            float midWidth = mMid.distanceTo(mCln);

            // Uses the same 0.13/0.195 hysteresis and shared flag as the full-lip method, so a
            // top-only call changes the state that later full-lip calls see.
            if(innerWidth/eyeWidth > m2y)
              MaskGeneratorOpenCV.mouthOpen = true;
            else
            if(innerWidth/eyeWidth < m1y)
              MaskGeneratorOpenCV.mouthOpen = false;

            // The two blur slots in the call below get eyeWidth/20 then eyeWidth/15, the same
            // values the full-lip method passes in those positions.
            float blurInner = eyeWidth/20f;
            float blurOuter = eyeWidth/15f;
            LipstickLiplinerGenerator.getGradientLipstickMask(mask, mouthPointsBitmap, mouthPointsInnerBitmap,w ,h, MaskGeneratorOpenCV.mouthOpen, blurInner, blurOuter, true, LipstickLiplinerGenerator.LipstickContourType.TOP_ONLY);


          }
        }
        return mask;
    }

    /**
     * Same rectangle, mapping and mouthOpen update as getLipstickLiplinerVertices, but it draws
     * only the lower lip contour (BOTTOM_ONLY) with flipMouth fixed at true.
     */
    public static Bitmap getLipstickVerticesBottom(float[] allFacePoints_640x480, float[] cornersOut, float rotationOut, float scaleOut) {
        float[] mouthPoints = VPointsHelper.getOuterMouthPoints(allFacePoints_640x480);
        float[] mouthPointsInner = VPointsHelper.getInnerMouthPoints(allFacePoints_640x480);

        float[] eyepointsL = VPointsHelper.getEyePoints(allFacePoints_640x480, true), eyepointsR = VPointsHelper.getEyePoints(allFacePoints_640x480, false);
        float[] facePoints = VPointsHelper.getFacePoints(allFacePoints_640x480);
        float[] nosePointsRaw =  VPointsHelper.getNostrilPoints(allFacePoints_640x480);
        float[] nosePoints = new float[18];
        System.arraycopy(nosePointsRaw, 0, nosePoints, 0, nosePoints.length);

        RectF rectL = GeneralUtility.getBoundingBoxImproved(eyepointsL);
        RectF rectR = GeneralUtility.getBoundingBoxImproved(eyepointsR);
        FacePoint eyeCenter = new FacePoint((rectL.centerX()+rectR.centerX())/2, (rectL.centerY()+rectR.centerY())/2);

        FacePoint v2ratio = new FacePoint();
        FacePoint v3ratio = new FacePoint();
        FacePoint v1ratio = new FacePoint();

        float cheekSize = VPointsHelper.getCheekSize(facePoints, eyeCenter, false);
        float cheekSizeAlt = VPointsHelper.getCheekSize(facePoints, eyeCenter, true);

        float widthLE = VPointsHelper.getTrueEyeWidth(eyepointsL);
        float widthRE = VPointsHelper.getTrueEyeWidth(eyepointsR);

        float eyeWidth = (widthLE+widthRE)/2;

        float faceHeight = VPointsHelper.getFaceHeight(allFacePoints_640x480);

        float[] angles = VPointsHelper.getAngles();

        float rfaceAngle = angles[2]; // face roll angle

        FacePoint pRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio2 = new FacePoint((float)Math.sin(-rfaceAngle),(float)Math.abs(Math.cos(rfaceAngle)));

        float p1 = cheekSizeAlt * -1.70f/2;
        float l1 = 0.5f * faceHeight;
        FacePoint bIn = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), vRatio, vRatio2, p1, -l1);
        FacePoint bOut = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, cheekSize * 1.70f/2, -l1);

        float p2 = cheekSizeAlt * -1.70f/2;
        float l2 = 0f * faceHeight;
        FacePoint corner1 = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), vRatio, vRatio2, p2, l2);
        FacePoint corner2 = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, cheekSize * 1.70f/2, l2);

        FacePoint diff = new FacePoint();
        diff.set(bIn, corner1);

        FacePoint diff2 = new FacePoint();
        diff2.set(corner2, corner1);

        cornersOut[0] = bIn.x;
        cornersOut[1] = bIn.y;
        cornersOut[2] = corner1.x;
        cornersOut[3] = corner1.y;
        cornersOut[4] = bOut.x;
        cornersOut[5] = bOut.y;
        cornersOut[6] = corner2.x;
        cornersOut[7] = corner2.y;

        int w = (int)bIn.distanceTo(bOut);
        int h = (int)corner1.distanceTo(bIn);
        Bitmap mask = null;

        if(w > 0 && h > 0){
          FacePoint[] p = FacePoint.fromFloats(mouthPoints);
          FacePoint[] pInner = FacePoint.fromFloats(mouthPointsInner);


          p = getBitmapCoordsVectorArray(p, corner1, diff);
          pInner = getBitmapCoordsVectorArray(pInner, corner1, diff);


          float[] mouthPointsBitmap = FacePoint.toFloats(p);
          float[] mouthPointsInnerBitmap = FacePoint.toFloats(pInner);


          if(w>0 && h>0){

            mask = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            float m1y = 0.13f, m2y = 0.195f;

            FacePoint iMid = new FacePoint(mouthPointsInner[4], mouthPointsInner[5]);
            FacePoint iCln = new FacePoint(mouthPointsInner[12],mouthPointsInner[13]);
            float innerWidth = iMid.distanceTo(iCln);

            FacePoint mMid = new FacePoint(mouthPoints[6], mouthPoints[7]);
            FacePoint mCln = new FacePoint(mouthPoints[16],mouthPoints[17]);
            float midWidth = mMid.distanceTo(mCln);

            // Shares the same hysteresis and flag as the other lipstick methods, so the call order
            // between them within a frame decides the flag each one passes on.
            if(innerWidth/eyeWidth > m2y)
              MaskGeneratorOpenCV.mouthOpen = true;
            else
            if(innerWidth/eyeWidth < m1y)
              MaskGeneratorOpenCV.mouthOpen = false;

            // Blur values match getLipstickVerticesTop: eyeWidth/20 and eyeWidth/15 in the same
            // argument positions.
            float blurInner = eyeWidth/20f;
            float blurOuter = eyeWidth/15f;
            LipstickLiplinerGenerator.getGradientLipstickMask(mask, mouthPointsBitmap, mouthPointsInnerBitmap,w ,h, MaskGeneratorOpenCV.mouthOpen, blurInner, blurOuter, true, LipstickLiplinerGenerator.LipstickContourType.BOTTOM_ONLY);


          }
        }
        return mask;
    }

    /**
     * Builds a layered grey foundation mask over the whole face. Cheek and jaw fill a mid-grey
     * base. The nose, brow bands and eye overlays get darker greys drawn on top, and eyes, mouth
     * and a nose patch end up black. All shapes are placed in a roll-oriented rectangle around the
     * landmark at indices 64 and 65, whose corners go into cornersOut. Returns null when that
     * rectangle has no area.
     */
    public static Bitmap getFoundationVertices(float[] allFacePoints_640x480, float[] cornersOut, float rotationOut, float scaleOut){
        // cornersOut must have exactly 8 slots, four x,y corner pairs.
        Assert.isTrue((cornersOut.length == 8), TAG);

        float[] mouthPoints = VPointsHelper.getOuterMouthPoints(allFacePoints_640x480);
        float[] eyepointsL = VPointsHelper.getEyePoints(allFacePoints_640x480, true), eyepointsR = VPointsHelper.getEyePoints(allFacePoints_640x480, false);
        float[] facePoints = VPointsHelper.getFacePoints(allFacePoints_640x480);

        float[] browPointsL = VPointsHelper.getBrowPoints(allFacePoints_640x480, true);
        float[] browPointsR = VPointsHelper.getBrowPoints(allFacePoints_640x480, false);

        float[] nosePointsRaw =  VPointsHelper.getNostrilPoints(allFacePoints_640x480);
        float[] nosePoints = new float[18];
        System.arraycopy(nosePointsRaw, 0, nosePoints, 0, nosePoints.length);

        RectF rectL = GeneralUtility.getBoundingBoxImproved(eyepointsL);
        RectF rectR = GeneralUtility.getBoundingBoxImproved(eyepointsR);
        FacePoint eyeCenter = new FacePoint((rectL.centerX()+rectR.centerX())/2, (rectL.centerY()+rectR.centerY())/2);

        FacePoint v2ratio = new FacePoint();
        FacePoint v1ratio = new FacePoint();
        FacePoint v3ratio = new FacePoint();

        float cheekSize = VPointsHelper.getCheekSize(facePoints, eyeCenter, false);
        float cheekSizeAlt = VPointsHelper.getCheekSize(facePoints, eyeCenter, true);

        float widthLE = VPointsHelper.getTrueEyeWidth(eyepointsL);
        float widthRE = VPointsHelper.getTrueEyeWidth(eyepointsR);
        float eyeWidth = (widthLE+widthRE)/2; // normalizing parameter / scalar for scaling masks

        float faceHeight = VPointsHelper.getFaceHeight(allFacePoints_640x480);

        float[] angles = VPointsHelper.getAngles();

        float rfaceAngle = angles[2]; // face roll angle
        float yfaceAngle = angles[1]; // face yaw angle
        float pfaceAngle = angles[0]; // face pitch angle

        FacePoint pRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio2 = new FacePoint((float)Math.sin(-rfaceAngle),(float)Math.abs(Math.cos(rfaceAngle)));

        // The side the face yaws toward widens and the other stays at 1.8. For yaw 0.3 rad (sin ≈
        // 0.2955), lsize stays 1.8 and rsize becomes about 2.33; at zero yaw both are 1.8.
        float lsize = 1.80f * (float)Math.max(1.0, 1.0f - 1.0f * (float)Math.sin(yfaceAngle));
        float rsize = (float)Math.max(1.0, (float)Math.sin(yfaceAngle) * 1.0f + 1.0f) * 1.80f;

        Log.d(TAG, "size l: "+lsize+" r: "+rsize);

        // The box reaches 0.95 × faceHeight to one side of the anchor along vRatio2 and 0.8 ×
        // faceHeight to the other, with the yaw-scaled cheek sizes left and right. At zero roll
        // and yaw, with cheek sizes 100 and faceHeight 200, it is 360 × 350.
        float p1 = -cheekSizeAlt * lsize;
        float l1 = -0.80f * faceHeight;
        FacePoint bIn = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), vRatio, vRatio2, p1, l1);
        FacePoint bOut = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, cheekSize * rsize, l1);

        float p2 = -cheekSizeAlt * lsize;
        float l2 = 0.95f * faceHeight;
        FacePoint corner1 = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), vRatio, vRatio2, p2, l2);
        FacePoint corner2 = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, cheekSize * rsize, l2);

        cornersOut[0] = bIn.x;
        cornersOut[1] = bIn.y;
        cornersOut[2] = corner1.x;
        cornersOut[3] = corner1.y;
        cornersOut[4] = bOut.x;
        cornersOut[5] = bOut.y;
        cornersOut[6] = corner2.x;
        cornersOut[7] = corner2.y;

        int w = (int)bIn.distanceTo(bOut); // width of output bitmap mask
        int h = (int)corner1.distanceTo(bIn); // height of output bitmap mask
        Bitmap mask = null;

        if(w > 0 && h > 0) {

            FacePoint v1 = new FacePoint();
            // v1 runs from corner1 to bIn. Every shape below is mapped into bitmap space against
            // this edge.
            v1.set(bIn, corner1);

            FacePoint v2 = new FacePoint();
            v2.set(corner2, corner1);

            FacePoint cPoint = new FacePoint();
            cPoint.set(eyeCenter, corner1); // eye center relative to corner1
            float angle = (float)Math.acos((double)cPoint.dot(v1)/(cPoint.length() * v1.length()));

            float dv1 = (float)Math.sin(angle)*cPoint.length();
            float dv2 = (float)Math.cos(angle)*cPoint.length();
            FacePoint diff = new FacePoint(dv1, dv2);

            FacePoint[] leftEye = FacePoint.fromFloats(eyepointsL), rightEye = FacePoint.fromFloats(eyepointsR);
            FacePoint[] mouth = FacePoint.fromFloats(mouthPoints);
            FacePoint[] jawEdge = FacePoint.fromFloats(facePoints);
            FacePoint[] noseNostrils = FacePoint.fromFloats(nosePoints);
            FacePoint[] browsL = FacePoint.fromFloats(browPointsL);
            FacePoint[] newBrowsL = new FacePoint[6];
            FacePoint[] browsR = FacePoint.fromFloats(browPointsR);
            FacePoint[] newBrowsR = new FacePoint[6];
            FacePoint[] eyeBump = new FacePoint[6];
            FacePoint[] midNoseSquare = new FacePoint[6];
            // Each shape gets its own FacePoint copies because getBitmapCoordsVectorArray rewrites
            // elements in place. A FacePoint shared by two arrays would be converted twice.
            midNoseSquare[0] = new FacePoint(noseNostrils[2]);
            midNoseSquare[1] = new FacePoint(noseNostrils[3]);
            midNoseSquare[2] = new FacePoint(noseNostrils[4]);
            midNoseSquare[3] = new FacePoint(noseNostrils[5]);
            midNoseSquare[4] = new FacePoint(noseNostrils[6]);
            // This reads nostril point 10 (floats 20–21) from the raw array, so getNostrilPoints
            // must return at least 22 floats.
            midNoseSquare[5] = new FacePoint(nosePointsRaw[20], nosePointsRaw[21]);

            // Nostril points 0 and 8 are duplicated and pushed 0.09 × faceHeight each way along
            // vRatio2, forming a six-point loop between the eyes. With faceHeight 200 the push is
            // 18.
            float eyeDipHeight = 0.09f*faceHeight;
            eyeBump[0] = new FacePoint(leftEye[2]);
            eyeBump[1] = new FacePoint(noseNostrils[0]);
            eyeBump[2] = new FacePoint(noseNostrils[8]);
            eyeBump[3] = new FacePoint(rightEye[0]);
            eyeBump[4] = new FacePoint(noseNostrils[0]);
            eyeBump[5] = new FacePoint(noseNostrils[8]);

            // A positive l2 moves the point against vRatio2, toward smaller y at zero roll.
            eyeBump[1] = getCoordPoints(eyeBump[1], vRatio, vRatio2, 0, eyeDipHeight);
            eyeBump[2] = getCoordPoints(eyeBump[2], pRatio, vRatio2, 0, eyeDipHeight);
            // Order matters here. eyeBump[4] is taken from eyeBump[5] before that slot is
            // replaced. eyeBump[5] is then built from noseNostrils[0], so eyeBump[4] sits 1 ×
            // eyeDipHeight from noseNostrils[8] and eyeBump[5] 1 × eyeDipHeight from
            // noseNostrils[0]. With faceHeight 200 both are 18.
            eyeBump[4] = getCoordPoints(eyeBump[5], pRatio, vRatio2, 0, -eyeDipHeight);
            eyeBump[5] = getCoordPoints(noseNostrils[0], vRatio, vRatio2, 0, -eyeDipHeight);

            // Spacing unit for the brow bands: 0.075 × faceHeight, which is 15 when faceHeight is
            // 200.
            float defaultSpace = 0.075f*faceHeight;

            FacePoint fp1 = new FacePoint(); // half the vertical offsets between neighbouring left brow points
            fp1.set(browsL[0], browsL[1]);
            // Each shift is half the difference between two neighbouring brow points measured
            // along vRatio2. Subtracting it moves the outer point to the midpoint level between
            // the pair, so brow points at y 100 and 90 (zero roll) leave the first at 95.
            float v1ShiftDistance = fp1.dot(vRatio2) / 2f;
            fp1.set(browsL[1], browsL[2]);
            float v2ShiftDistance = -fp1.dot(vRatio2) / 2f;

            FacePoint fp2 = new FacePoint(); // same for the right brow
            fp2.set(browsR[1], browsR[2]);
            float v3ShiftDistance = -fp2.dot(vRatio2) / 2f;
            fp2.set(browsR[0], browsR[1]);
            float v4ShiftDistance = fp2.dot(vRatio2) / 2f;

            browsL[0] = getCoordPoints(browsL[0], vRatio, vRatio2, 0f, v1ShiftDistance);
            browsL[2] = getCoordPoints(browsL[2], vRatio, vRatio2, 0f, v2ShiftDistance);
            browsR[2] = getCoordPoints(browsR[2], pRatio, vRatio2, 0f, v3ShiftDistance);
            browsR[0] = getCoordPoints(browsR[0], pRatio, vRatio2, 0f, v4ShiftDistance);

            // Each brow's three points become a closed six-point band. Slots 0–2 hold the points
            // moved half a spacing along vRatio2, and slots 5–3 the same points in reverse, moved
            // a quarter spacing the other way. With faceHeight 200 the offsets are 7.5 and 3.75.
            for(int i=0; i<3; i++) {
                newBrowsL[5-i] = getCoordPoints(browsL[i], vRatio, vRatio2, 0, defaultSpace/4);
                newBrowsL[i] = getCoordPoints(browsL[i], vRatio, vRatio2, 0, -defaultSpace*2/4);
                newBrowsR[i] = getCoordPoints(browsR[i], pRatio, vRatio2, 0, -defaultSpace*2/4);
                newBrowsR[5-i] = getCoordPoints(browsR[i], pRatio, vRatio2, 0, defaultSpace/4);
            }

            // jawline
            float jawEdgeShiftDistance = -0.05f*faceHeight;
            // The negative distance moves jaw points 3–5 by 0.05 × faceHeight along vRatio2, which
            // is 10 at faceHeight 200.
            jawEdge[3] = getCoordPoints(jawEdge[3], vRatio, vRatio2, 0, jawEdgeShiftDistance);
            jawEdge[4] = getCoordPoints(jawEdge[4], vRatio, vRatio2, 0, jawEdgeShiftDistance);

            jawEdge[5] = getCoordPoints(jawEdge[5], pRatio, vRatio2, 0, jawEdgeShiftDistance);

            float jawExtend = 0.1625f; // jaw extension relative to eye width

            // The min/max clamps keep the left adjustment at or below zero and the right at or
            // above zero. For eyeWidth 40 they are −6.5 and 6.5, which getCoordPoints turns into
            // moves of +6.5 along vRatio and −6.5 along pRatio.
            float yawAdjustmentL = Math.min(0, -eyeWidth * jawExtend);
            float yawAdjustmentR = Math.max(0, jawExtend * eyeWidth);

            jawEdge[0] = getCoordPoints(jawEdge[0], vRatio, vRatio2, yawAdjustmentL, 0);
            jawEdge[1] = getCoordPoints(jawEdge[1], vRatio, vRatio2, yawAdjustmentL, 0);
            jawEdge[2] = getCoordPoints(jawEdge[2], vRatio, vRatio2, yawAdjustmentL, 0);

            jawEdge[6] = getCoordPoints(jawEdge[6], pRatio, vRatio2, yawAdjustmentR, 0);
            jawEdge[7] = getCoordPoints(jawEdge[7], pRatio, vRatio2, yawAdjustmentR, 0);
            jawEdge[8] = getCoordPoints(jawEdge[8], pRatio, vRatio2, yawAdjustmentR, 0);

            Log.d(TAG, "leftYawAdjustment: " + yawAdjustmentL + " rightYawAdjustment: " + yawAdjustmentR);

            // Seven-point cheek polygon. It is built from face points 0 and 8, brow points 1 and 2
            // of the right brow, the anchor, and brow points 1 and 0 of the left brow. The brow
            // and anchor points are raised along vRatio2, some by amounts scaled with cos(pitch).
            float[] cheekPoly = new float[14];
            FacePoint cheekLoop;
            cheekLoop = getCoordPoints(new FacePoint(facePoints[0], facePoints[1]), vRatio, vRatio2, yawAdjustmentL, 0);
            cheekPoly[0] = cheekLoop.x;
            cheekPoly[1] = cheekLoop.y;

            cheekLoop = getCoordPoints(new FacePoint(facePoints[16], facePoints[17]), pRatio, vRatio2, yawAdjustmentR, 0);
            cheekPoly[2] = cheekLoop.x;
            cheekPoly[3] = cheekLoop.y;

            cheekLoop = getCoordPoints(new FacePoint(browPointsR[4], browPointsR[5]), pRatio, vRatio2, yawAdjustmentR, 0.1f * faceHeight);
            cheekPoly[4] = cheekLoop.x;
            cheekPoly[5] = cheekLoop.y;

            // The pitch factor shrinks this rise as the head tilts. At faceHeight 200 and pitch
            // 0.5 rad (cos ≈ 0.878), 40 becomes about 35.
            cheekLoop = getCoordPoints(new FacePoint(browPointsR[2], browPointsR[3]), pRatio, vRatio2, yawAdjustmentR, 0.2f * faceHeight * (float)Math.cos(pfaceAngle));
            cheekPoly[6] = cheekLoop.x;
            cheekPoly[7] = cheekLoop.y;

            cheekLoop = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, 0, 0.85f * faceHeight * (float)Math.cos(pfaceAngle));
            cheekPoly[8] = cheekLoop.x;
            cheekPoly[9] = cheekLoop.y;

            cheekLoop = getCoordPoints(new FacePoint(browPointsL[2], browPointsL[3]), vRatio, vRatio2, yawAdjustmentL, 0.2f * faceHeight * (float)Math.cos(pfaceAngle));
            cheekPoly[10] = cheekLoop.x;
            cheekPoly[11] = cheekLoop.y;

            cheekLoop = getCoordPoints(new FacePoint(browPointsL[0], browPointsL[1]), vRatio, vRatio2, yawAdjustmentL, 0.1f * faceHeight);
            cheekPoly[12] = cheekLoop.x;
            cheekPoly[13] = cheekLoop.y;


            // eyeExclusionL is built from the right eye and brow arrays, and below it is scaled
            // around the right eye's centre (eyeExclusionR mirrors this with the left arrays).
            FacePoint[] eyeExclusionL = {new FacePoint(eyepointsR[0], eyepointsR[1]), new FacePoint(eyepointsR[2], eyepointsR[3]), new FacePoint(eyepointsR[4], eyepointsR[5]) ,
                    new FacePoint(browPointsR[4], browPointsR[5]), new FacePoint(browPointsR[2], browPointsR[3]), new FacePoint(browPointsR[0], browPointsR[1])};

            FacePoint[] eyeExclusionR = {new FacePoint(eyepointsL[0], eyepointsL[1]), new FacePoint(eyepointsL[2], eyepointsL[3]), new FacePoint(eyepointsL[4], eyepointsL[5]),
                    new FacePoint(browPointsL[4], browPointsL[5]), new FacePoint(browPointsL[2], browPointsL[3]), new FacePoint(browPointsL[0], browPointsL[1])};

            FacePoint[] cheekPolySq = FacePoint.fromFloats(cheekPoly);

            // convert all shapes into bitmap coordinates
            leftEye = getBitmapCoordsVectorArray(leftEye, corner1, v1);
            // Every shape uses the same corner1 origin and v1 axis, so all of them share one
            // bitmap frame; the conversions must run before any path is built from these arrays.
            rightEye = getBitmapCoordsVectorArray(rightEye, corner1, v1);
            mouth = getBitmapCoordsVectorArray(mouth, corner1, v1);
            jawEdge = getBitmapCoordsVectorArray(jawEdge, corner1, v1);

            cheekPolySq = getBitmapCoordsVectorArray(cheekPolySq, corner1, v1);
            noseNostrils = getBitmapCoordsVectorArray(noseNostrils, corner1, v1);

            newBrowsL = getBitmapCoordsVectorArray(newBrowsL, corner1, v1);
            newBrowsR = getBitmapCoordsVectorArray(newBrowsR, corner1, v1);

            eyeExclusionL = getBitmapCoordsVectorArray(eyeExclusionL, corner1, v1);
            eyeExclusionR = getBitmapCoordsVectorArray(eyeExclusionR, corner1, v1);
            eyeBump = getBitmapCoordsVectorArray(eyeBump, corner1, v1);
            midNoseSquare = getBitmapCoordsVectorArray(midNoseSquare, corner1, v1);

            // EVEN_ODD means that where paths added to the same Path overlap, the overlap is left
            // unfilled.
            Path pathRoundOuter = new Path();
            pathRoundOuter.setFillType(Path.FillType.EVEN_ODD);
            pathRoundOuter.rewind();

            Path pathCircle = new Path();
            pathCircle.setFillType(Path.FillType.EVEN_ODD);
            pathCircle.rewind();

            Path pathBump = new Path();
            pathBump.setFillType(Path.FillType.EVEN_ODD);
            pathBump.rewind();

            Path pathRoundInner = new Path();
            pathRoundInner.setFillType(Path.FillType.EVEN_ODD);
            pathRoundInner.rewind();

            // Scale factors and pivots are per shape. Eyes grow to 1.99 × 1.90 and the mouth to
            // 1.25 × 1.15 around their midpoints; jaw and cheek stay 1:1; the nose grows to 1.6 ×
            // 1.2 and brow bands to 1.3 × 1.75 around their second point.
            Path listPath1 = getPathFromVector2D(leftEye, leftEye.length, 1.99f, 1.90f, (leftEye[0].x + leftEye[2].x) / 2f, (leftEye[1].y + leftEye[3].y) / 2f); // scale eyes up
            Path listPath2 = getPathFromVector2D(rightEye, rightEye.length, 1.99f, 1.90f, (rightEye[0].x + rightEye[2].x) / 2f, (rightEye[1].y + rightEye[3].y) / 2f);
            Path listPath3 = getPathFromVector2D(mouth, mouth.length, 1.25f, 1.15f, (mouth[0].x + mouth[6].x) / 2f, (mouth[3].y + mouth[8].y) / 2f);
            Path listPath4 = getPathFromVector2D(jawEdge, jawEdge.length, 1, 1, noseNostrils[4].x, noseNostrils[4].y);
            Path listPath5 = getPathFromVector2D(cheekPolySq, cheekPolySq.length, 1, 1, noseNostrils[4].x, noseNostrils[4].y);
            Path listPath6 = getPathFromVector2D(noseNostrils, noseNostrils.length, 1.6f, 1.20f, noseNostrils[4].x, noseNostrils[1].y);
            Path listPath7 = getPathFromVector2D(newBrowsL, newBrowsL.length, 1.30f, 1.75f,  newBrowsL[1].x, newBrowsL[1].y);
            Path listPath8 = getPathFromVector2D(newBrowsR, newBrowsR.length, 1.30f, 1.75f, newBrowsR[1].x, newBrowsR[1].y);

            // Eye overlays are shrunk to 0.8 × 0.7 around the eye centre, so they cover less than
            // the scaled-up eye cut-outs drawn later.
            Path overlayPath1 = getPathFromVector2D(eyeExclusionL, eyeExclusionL.length, 0.8f, 0.70f, (rightEye[0].x+rightEye[2].x)/2f, (rightEye[1].y+rightEye[3].y)/2f); // scale down around the eye center
            Path overlayPath2 = getPathFromVector2D(eyeExclusionR, eyeExclusionR.length, 0.8f, 0.70f, (leftEye[0].x+leftEye[2].x)/2f, (leftEye[1].y+leftEye[3].y)/2f);

            Path bottomShapePath = getPathFromVector2D(eyeBump, eyeBump.length, 1.0f, 1.0f, (leftEye[2].x + rightEye[0].x)/2f,(leftEye[2].y + rightEye[0].y)/2f);

            Path bottomSquarePath = getPathFromVector2D(midNoseSquare, midNoseSquare.length, 1.2f, 1.1f, (midNoseSquare[2].x + midNoseSquare[5].x)/2f, (midNoseSquare[2].y + midNoseSquare[5].y)/2f);

            pathRoundOuter.addPath(listPath1);
            pathRoundOuter.addPath(listPath2);
            pathRoundOuter.addPath(listPath3);

            // Jaw and cheek polygons share one even-odd path, so any area both cover is left out
            // of the grey base.
            pathCircle.addPath(listPath4);
            pathCircle.addPath(listPath5);

            pathBump.addPath(listPath6);

            pathRoundInner.addPath(listPath7);
            pathRoundInner.addPath(listPath8);

            // Every colour is fully opaque (Color.rgb sets alpha 255), so later draws overwrite
            // earlier ones wherever they reach. The blur radii scale with eye width: at eyeWidth
            // 40 they are 26, 14, 10, 16 and 10.
            Paint cPaint = new Paint();
            cPaint.setStyle(Paint.Style.FILL);
            cPaint.setColor(Color.rgb(0x80 , 0x80 , 0x80));
            cPaint.setMaskFilter(new BlurMaskFilter(eyeWidth*0.65f, BlurMaskFilter.Blur.NORMAL));

            Paint pathBumpPaint = new Paint();
            pathBumpPaint.setStyle(Paint.Style.FILL);
            pathBumpPaint.setColor(Color.BLACK);
            pathBumpPaint.setMaskFilter(new BlurMaskFilter(eyeWidth*0.35f, BlurMaskFilter.Blur.NORMAL));

            Paint pathCirclePaint = new Paint();
            pathCirclePaint.setStyle(Paint.Style.FILL);
            pathCirclePaint.setColor(Color.rgb(0x4A, 0x4A, 0x4A));
            pathCirclePaint.setMaskFilter(new BlurMaskFilter(eyeWidth*0.25f, BlurMaskFilter.Blur.NORMAL));

            Paint pathBumpPaint2 = new Paint(pathCirclePaint);
            pathBumpPaint2.setColor(Color.rgb( 0x0F , 0x0F, 0x0F));
            pathBumpPaint2.setMaskFilter(new BlurMaskFilter(eyeWidth*0.40f, BlurMaskFilter.Blur.NORMAL));

            Paint pathBumpPaint3 = new Paint();
            pathBumpPaint3.setStyle(Paint.Style.FILL);
            pathBumpPaint3.setColor(Color.rgb( 0x2A , 0x2A, 0x2A));
            pathBumpPaint3.setMaskFilter(new BlurMaskFilter(eyeWidth*0.25f, BlurMaskFilter.Blur.NORMAL));

            // The bitmap is created only after all paths exist, so the zero-area check above is
            // the only case that returns null.
            mask = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas();
            cv.setBitmap(mask);

            // Draw order sets the final grey levels. The base is 0x80, the nose 0x4A, brows 0x0F
            // and overlays 0x2A, with eyes, mouth and the nose patch drawn last in black, so those
            // areas stay darkest wherever shapes overlap.
            cv.drawPath(pathCircle, cPaint);
            cv.drawPath(pathBump, pathCirclePaint);
            cv.drawPath(pathRoundInner, pathBumpPaint2);

            cv.drawPath(overlayPath1, pathBumpPaint3);
            cv.drawPath(overlayPath2, pathBumpPaint3);
            cv.drawPath(bottomShapePath, pathBumpPaint3);

            cv.drawPath(pathRoundOuter, pathBumpPaint);
            cv.drawPath(bottomSquarePath, pathBumpPaint);

        }
        return mask;
    }

    /**
     * Builds a white highlight mask in the same rectangle as getFoundationVertices. It holds
     * triangles under each brow, patches below each eye, a rounded nose strip and a rounded patch
     * above the brows, each drawn with its own blur. Corners go into cornersOut, and the method
     * returns null when the rectangle has no area.
     */
    public static Bitmap getHighlighterVertices(float[] allFacePoints_640x480, float[] cornersOut, float rotationOut, float scaleOut){
        // cornersOut must have exactly 8 slots.
        Assert.isTrue((cornersOut.length == 8), TAG);

        float[] mouthPoints = VPointsHelper.getOuterMouthPoints(allFacePoints_640x480);
        float[] eyepointsL = VPointsHelper.getEyePoints(allFacePoints_640x480, true), eyepointsR = VPointsHelper.getEyePoints(allFacePoints_640x480, false);
        float[] facePoints = VPointsHelper.getFacePoints(allFacePoints_640x480);

        float[] browPointsL = VPointsHelper.getBrowPoints(allFacePoints_640x480, true);
        float[] browPointsR = VPointsHelper.getBrowPoints(allFacePoints_640x480, false);

        float[] nosePointsRaw =  VPointsHelper.getNostrilPoints(allFacePoints_640x480);
        float[] nosePoints = new float[18];
        System.arraycopy(nosePointsRaw, 0, nosePoints, 0, nosePoints.length);

        RectF rectL = GeneralUtility.getBoundingBoxImproved(eyepointsL);
        RectF rectR = GeneralUtility.getBoundingBoxImproved(eyepointsR);
        FacePoint eyeCenter = new FacePoint((rectL.centerX()+rectR.centerX())/2, (rectL.centerY()+rectR.centerY())/2);

        FacePoint v2ratio = new FacePoint();
        FacePoint v1ratio = new FacePoint();
        FacePoint v3ratio = new FacePoint();

        float cheekSize = VPointsHelper.getCheekSize(facePoints, eyeCenter, false);
        float cheekSizeAlt = VPointsHelper.getCheekSize(facePoints, eyeCenter, true);

        float widthLE = VPointsHelper.getTrueEyeWidth(eyepointsL);
        float widthRE = VPointsHelper.getTrueEyeWidth(eyepointsR);
        float eyeWidth = (widthLE+widthRE)/2; // normalizing parameter / scalar for scaling masks

        float faceHeight = VPointsHelper.getFaceHeight(allFacePoints_640x480);

        float[] angles = VPointsHelper.getAngles();

        float rfaceAngle = angles[2]; // face roll angle
        float yfaceAngle = angles[1]; // face yaw angle
        float pfaceAngle = angles[0]; // face pitch angle

        FacePoint pRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio2 = new FacePoint((float)Math.sin(-rfaceAngle),(float)Math.abs(Math.cos(rfaceAngle)));

        float lsize = 1.80f * (float)Math.max(1.0, 1.0f - 1.0f * (float)Math.sin(yfaceAngle));
        float rsize = (float)Math.max(1.0, (float)Math.sin(yfaceAngle) * 1.0f + 1.0f) * 1.80f;

        Log.d(TAG, "size l: "+lsize+" r: "+rsize);

        // The rectangle is computed exactly as in getFoundationVertices, so both masks line up
        // with the same corners for the same frame.
        float p1 = -cheekSizeAlt * lsize;
        float l1 = -0.80f * faceHeight;
        FacePoint bIn = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), vRatio, vRatio2, p1, l1);
        FacePoint bOut = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, cheekSize * rsize, l1);

        float p2 = -cheekSizeAlt * lsize;
        float l2 = 0.95f * faceHeight;
        FacePoint corner1 = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), vRatio, vRatio2, p2, l2);
        FacePoint corner2 = getCoordPoints(new FacePoint(allFacePoints_640x480[64], allFacePoints_640x480[65]), pRatio, vRatio2, cheekSize * rsize, l2);

        cornersOut[0] = bIn.x;
        cornersOut[1] = bIn.y;
        cornersOut[2] = corner1.x;
        cornersOut[3] = corner1.y;
        cornersOut[4] = bOut.x;
        cornersOut[5] = bOut.y;
        cornersOut[6] = corner2.x;
        cornersOut[7] = corner2.y;

        int w = (int)bIn.distanceTo(bOut); // width of output bitmap mask
        int h = (int)corner1.distanceTo(bIn); // height of output bitmap mask
        Bitmap mask = null;

        if(w > 0 && h > 0) {

            FacePoint v1 = new FacePoint();
            v1.set(bIn, corner1);

            FacePoint v2 = new FacePoint();
            v2.set(corner2, corner1);

            FacePoint cPoint = new FacePoint();
            cPoint.set(eyeCenter, corner1); // eye center relative to corner1
            float angle = (float)Math.acos((double)cPoint.dot(v1)/(cPoint.length() * v1.length()));

            float dv1 = (float)Math.sin(angle)*cPoint.length();
            float dv2 = (float)Math.cos(angle)*cPoint.length();
            FacePoint diff = new FacePoint(dv1, dv2);

            FacePoint[] leftEye = FacePoint.fromFloats(eyepointsL), rightEye = FacePoint.fromFloats(eyepointsR);
            FacePoint[] noseNostrils = FacePoint.fromFloats(nosePoints);
            FacePoint[] newBrowsL = new FacePoint[6];
            FacePoint[] newBrowsR = new FacePoint[6];
            FacePoint[] browsL = FacePoint.fromFloats(browPointsL);
            FacePoint[] browsR = FacePoint.fromFloats(browPointsR);

            // The brow bands follow the same halfway-shift and six-point band construction as
            // getFoundationVertices.
            float defaultSpace = 0.075f*faceHeight;

            FacePoint fp1 = new FacePoint(); // half the vertical offsets between neighbouring left brow points
            fp1.set(browsL[0], browsL[1]);
            float v1ShiftDistance = fp1.dot(vRatio2) / 2f;
            fp1.set(browsL[1], browsL[2]);
            float v2ShiftDistance = -fp1.dot(vRatio2) / 2f;

            FacePoint fp2 = new FacePoint(); // same for the right brow
            fp2.set(browsR[1], browsR[2]);
            float v3ShiftDistance = -fp2.dot(vRatio2) / 2f;
            fp2.set(browsR[0], browsR[1]);
            float v4ShiftDistance = fp2.dot(vRatio2) / 2f;

            browsL[0] = getCoordPoints(browsL[0], vRatio, vRatio2, 0f, v1ShiftDistance);
            browsL[2] = getCoordPoints(browsL[2], vRatio, vRatio2, 0f, v2ShiftDistance);
            browsR[2] = getCoordPoints(browsR[2], pRatio, vRatio2, 0f, v3ShiftDistance);
            browsR[0] = getCoordPoints(browsR[0], pRatio, vRatio2, 0f, v4ShiftDistance);

            for(int i=0; i<3; i++) {
                newBrowsL[5 - i] = getCoordPoints(browsL[i], vRatio, vRatio2, 0, defaultSpace  / 4);
                newBrowsL[i] = getCoordPoints(browsL[i], vRatio, vRatio2, 0, -defaultSpace*2 / 4);
                newBrowsR[i] = getCoordPoints(browsR[i], pRatio, vRatio2, 0, -defaultSpace*2 / 4);
                newBrowsR[5 - i] = getCoordPoints(browsR[i], pRatio, vRatio2, 0, defaultSpace  / 4);

              }

            // Only the eyes are converted here. The brow bands must stay in image coordinates
            // until the top patch below has been built from them.
            leftEye = getBitmapCoordsVectorArray(leftEye, corner1, v1);
            rightEye = getBitmapCoordsVectorArray(rightEye, corner1, v1);

            Path pathTopSquare = new Path();
            pathTopSquare.setFillType(Path.FillType.EVEN_ODD);
            pathTopSquare.rewind();

            FacePoint[] topSquareSetUpPoints = new FacePoint[4];

            // The midpoint and the four top-patch points are computed in image coordinates, where
            // vRatio2 offsets are meaningful, and converted together afterwards.
            FacePoint mid = findMidPoint(newBrowsL[1], newBrowsR[1]);

            // The patch is raised along vRatio2 by 0.15, 0.16, 0.15 and 0.22 × faceHeight; at
            // faceHeight 200 that is 30, 32, 30 and 44.
            topSquareSetUpPoints[3] = getCoordPoints(newBrowsL[0], vRatio, vRatio2, 0f, faceHeight *0.15f);
            topSquareSetUpPoints[2] = getCoordPoints(mid, vRatio, vRatio2, 0f, faceHeight*0.16f);
            topSquareSetUpPoints[1] = getCoordPoints(newBrowsR[2], pRatio, vRatio2, 0, faceHeight*0.15f);
            topSquareSetUpPoints[0] = getCoordPoints(mid, vRatio, vRatio2, 0, faceHeight*0.22f);

            topSquareSetUpPoints = getBitmapCoordsVectorArray(topSquareSetUpPoints, corner1, v1);

            // quadPath needs four points in the order set above, so that its control corners make
            // a rounded patch.
            pathTopSquare = quadPath(topSquareSetUpPoints);

            Path pathBothBrow = new Path();
            pathBothBrow.setFillType(Path.FillType.EVEN_ODD);
            pathBothBrow.rewind();

            FacePoint[] leftBrowTopSquareSetUpPoints = new FacePoint[3];

            // newBrowsL is converted only now, after the top patch used its image-space points;
            // converting it earlier would place the patch in the wrong space.
            newBrowsL = getBitmapCoordsVectorArray(newBrowsL, corner1, v1);
            leftBrowTopSquareSetUpPoints[0] = newBrowsL[0];
            leftBrowTopSquareSetUpPoints[1] = newBrowsL[1];
            // Both endpoints are already in bitmap space at this point, so the midpoint is too.
            // Each brow triangle runs from two band points to halfway toward an eye corner.
            leftBrowTopSquareSetUpPoints[2] = findMidPoint(newBrowsL[0],leftEye[0]);

            FacePoint[] rightBrowTopSquareSetUpPoints = new FacePoint[3];

            newBrowsR = getBitmapCoordsVectorArray(newBrowsR, corner1, v1);
            rightBrowTopSquareSetUpPoints[0] = newBrowsR[2];
            rightBrowTopSquareSetUpPoints[1] = newBrowsR[1];
            rightBrowTopSquareSetUpPoints[2] = findMidPoint(newBrowsR[2],rightEye[2]);

            Path leftBrowTopSquarePath = getPathFromVector2D(leftBrowTopSquareSetUpPoints, leftBrowTopSquareSetUpPoints.length, 1, 1, leftBrowTopSquareSetUpPoints[0].x, leftBrowTopSquareSetUpPoints[0].y);
            Path rightBrowTopSquarePath = getPathFromVector2D(rightBrowTopSquareSetUpPoints, rightBrowTopSquareSetUpPoints.length, 1, 1, rightBrowTopSquareSetUpPoints[0].x, rightBrowTopSquareSetUpPoints[0].y);

            pathBothBrow.addPath(leftBrowTopSquarePath);
            pathBothBrow.addPath(rightBrowTopSquarePath);

            Path pathNose = new Path();
            pathNose.setFillType(Path.FillType.EVEN_ODD);
            pathNose.rewind();

            FacePoint[] nosePointsArray = new FacePoint[4];

            // At eyeWidth 40 the nose points sit 56 and 16 from nostril point 4, and 30 from
            // nostril points 3 and 5 along vRatio2, with those two side points moved 5 toward the
            // centre line.
            float noseShortScale = 1.40f *eyeWidth, noseEllipseRoundnessR = eyeWidth*1f/8, noseEllipseRoundnessB = eyeWidth*3/4, noseBottomScale = 0.40f *eyeWidth;
            nosePointsArray[0] = getCoordPoints(noseNostrils[4], vRatio, vRatio2, 0, noseShortScale);
            nosePointsArray[1] = getCoordPoints(noseNostrils[3], vRatio, vRatio2, -noseEllipseRoundnessR, noseEllipseRoundnessB);
            nosePointsArray[2] = getCoordPoints(noseNostrils[4], vRatio, vRatio2, 0, noseBottomScale);
            nosePointsArray[3] = getCoordPoints(noseNostrils[5], vRatio, vRatio2, +noseEllipseRoundnessR, noseEllipseRoundnessB);

            nosePointsArray = getBitmapCoordsVectorArray(nosePointsArray, corner1, v1);

            Path pathNoseHighlightL = quadPath(nosePointsArray);
            Path pathEyesR = new Path();
            pathEyesR.setFillType(Path.FillType.EVEN_ODD);
            pathEyesR.rewind();

            // Eye points 0, 3, 2, 3 are used; point 3 appears twice with different shifts so the
            // patch has four distinct corners.
            FacePoint[] leftEyeHighlightPoints = new FacePoint[4];

            leftEyeHighlightPoints[0] =  new FacePoint(eyepointsL[0], eyepointsL[1]);
            leftEyeHighlightPoints[1] =  new FacePoint(eyepointsL[6], eyepointsL[7]);
            leftEyeHighlightPoints[2] =  new FacePoint(eyepointsL[4], eyepointsL[5]);
            leftEyeHighlightPoints[3] =  new FacePoint(eyepointsL[6], eyepointsL[7]);

            // A negative l2 moves these points along +vRatio2, one eye width for the first pair
            // and 1.35 for the second; at eyeWidth 40 that is 40 and 54.
            leftEyeHighlightPoints[0] = getCoordPoints(leftEyeHighlightPoints[0], vRatio, vRatio2, eyeWidth/2, -eyeWidth*1);
            leftEyeHighlightPoints[1] = getCoordPoints(leftEyeHighlightPoints[1], vRatio, vRatio2, eyeWidth/3, -eyeWidth*1);
            leftEyeHighlightPoints[2] =  getCoordPoints(leftEyeHighlightPoints[2], vRatio, vRatio2, eyeWidth/3, -eyeWidth*1.35f);
            leftEyeHighlightPoints[3] =  getCoordPoints(leftEyeHighlightPoints[3], vRatio, vRatio2, eyeWidth/3, -eyeWidth*1.35f);

            leftEyeHighlightPoints = getBitmapCoordsVectorArray(leftEyeHighlightPoints, corner1, v1);

            Path pathLowerEyeL = getPathFromVector2D(leftEyeHighlightPoints, leftEyeHighlightPoints.length, 1f, 1f, leftEyeHighlightPoints[0].x, leftEyeHighlightPoints[0].y);

            FacePoint[] rightEyeeHighlightPoints = new FacePoint[4];

            rightEyeeHighlightPoints[0] = new FacePoint(eyepointsR[4], eyepointsR[5]);
            rightEyeeHighlightPoints[1] = new FacePoint(eyepointsR[6], eyepointsR[7]);
            rightEyeeHighlightPoints[2] = new FacePoint(eyepointsR[0], eyepointsR[1]);
            rightEyeeHighlightPoints[3] = new FacePoint(eyepointsR[6], eyepointsR[7]);

            // Mirrors the left patch using eye points 2, 3, 0, 3, with negative side shifts so the
            // points move along +pRatio.
            rightEyeeHighlightPoints[0] = getCoordPoints(rightEyeeHighlightPoints[0], pRatio, vRatio2, -eyeWidth*1/2,  -eyeWidth*1);
            rightEyeeHighlightPoints[1] = getCoordPoints(rightEyeeHighlightPoints[1], pRatio, vRatio2, -eyeWidth*1/3,  -eyeWidth*1);
            rightEyeeHighlightPoints[2] =  getCoordPoints(rightEyeeHighlightPoints[2], pRatio, vRatio2, -eyeWidth*1/3, -eyeWidth*1.35f);
            rightEyeeHighlightPoints[3] =  getCoordPoints(rightEyeeHighlightPoints[3], pRatio, vRatio2, -eyeWidth*1/3, -eyeWidth*1.35f);

            rightEyeeHighlightPoints = getBitmapCoordsVectorArray(rightEyeeHighlightPoints, corner1, v1);

            Path pathLowerEyeR = getPathFromVector2D(rightEyeeHighlightPoints, rightEyeeHighlightPoints.length, 1f, 1f, rightEyeeHighlightPoints[0].x, rightEyeeHighlightPoints[0].y);
            pathEyesR.addPath(pathLowerEyeL);

            pathEyesR.addPath(pathLowerEyeR);

            // One Paint is reused and its blur filter replaced between draws, so each drawPath
            // uses the radius set just before it. At eyeWidth 40 these are 12, 16 and 24.
            Paint cPaint = new Paint();
            cPaint.setStyle(Paint.Style.FILL);
            cPaint.setColor(Color.rgb(0xFF , 0xFF , 0xFF));
            cPaint.setMaskFilter(new BlurMaskFilter(eyeWidth*0.3f, BlurMaskFilter.Blur.NORMAL));

            mask = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas();
            cv.setBitmap(mask);

            cv.drawPath(pathBothBrow, cPaint);
            cv.drawPath(pathEyesR, cPaint);

            cPaint.setMaskFilter(new BlurMaskFilter(eyeWidth*0.4f, BlurMaskFilter.Blur.NORMAL));

            cv.drawPath(pathNoseHighlightL, cPaint);

            cPaint.setMaskFilter(new BlurMaskFilter(eyeWidth*0.6f, BlurMaskFilter.Blur.NORMAL));

            cv.drawPath(pathTopSquare, cPaint);

        }
        return mask;
    }

    /**
     * Draws a closed loop through four points, each quadratic segment controlled by the corner
     * that pairs one endpoint's x with the other's y. For p0 (50,0), p1 (100,50), p2 (50,100), p3
     * (0,50), the controls are the corners of the 100 × 100 square, giving a rounded diamond.
     * Needs at least four points.
     */
    public static Path quadPath(FacePoint[] p) {
        // rounded four-point shape through p[0]..p[3]
        Path squarePath = new Path();
        squarePath.moveTo(p[0].x, p[0].y);
        squarePath.quadTo(p[1].x,p[0].y, p[1].x, p[1].y);

        squarePath.quadTo(p[1].x,p[2].y, p[2].x, p[2].y);

        squarePath.quadTo(p[3].x,p[2].y, p[3].x, p[3].y);

        squarePath.quadTo(p[3].x,p[0].y, p[0].x, p[0].y);

        return squarePath;
    }

    /**
     * Maps each point into a frame with origin start and y-axis along diff. The new y is the
     * signed distance along diff and the new x is the unsigned distance from that axis, because
     * sin of an acos result is never negative. The array is changed in place and returned, and the
     * FacePoint objects it held are modified by set.
     */
    public static FacePoint[] getBitmapCoordsVectorArray(FacePoint[] p, FacePoint start, FacePoint diff) {
        for(int i=0; i<p.length; i++) {
            // Makes the point relative to start before the angle is measured.
            p[i].set(p[i], start);
            // If the point equals start or diff has zero length, this is 0/0, so the angle and
            // both new coordinates become NaN.
            float angle = (float)Math.acos((double)p[i].dot(diff)/(p[i].length() * diff.length()));
            float dv1 = (float)Math.sin(angle)*p[i].length();
            float dv2 = (float)Math.cos(angle)*p[i].length();
            // For relative point (−85,20) against diff (0,100), cos ≈ 0.229, so the result is
            // (85,20).
            p[i] = new FacePoint(dv1,dv2);
        }

        return p;
    }
    /**
     * Builds a closed polyline from the first numPoints entries, then scales it by shx, shy around
     * the pivot (shrx, shry). f2d needs at least numPoints entries and at least one point.
     */
    public static Path getPathFromVector2D(FacePoint[] f2d, int numPoints, float shx, float shy, float shrx, float shry) {
        Path p = new Path();

        Matrix m = new Matrix();
        // setScale with a pivot keeps (shrx, shry) fixed, so a factor of 2 around (10,10) moves
        // (12,10) to (14,10).
        m.setScale(shx, shy, shrx, shry);

        p.moveTo(f2d[0].x, f2d[0].y);

        for(int j = 1; j < numPoints; j++)
            p.lineTo(f2d[j].x, f2d[j].y);

        p.lineTo(f2d[0].x, f2d[0].y);

        // Scaling is applied after the whole outline is built, so every vertex shares the same
        // pivot.
        p.transform(m); // scale

        return p;
    }

    /**
     * Mean distance between matching x,y pairs of two flattened point arrays. pNew must be at
     * least as long as pLast. With one pair at (0,0) and (3,4) it returns 5; an empty pLast gives
     * 0/0, which is NaN.
     */
    private static float findAvgDelta(float[] pLast, float[] pNew) {
        float delta = 0.0f;
        int k = pLast.length / 2;
        for (int i = 0; i < pLast.length; i += 2) {
            FacePoint p1 = new FacePoint(pLast[i], pLast[i + 1]), p2 = new FacePoint(pNew[i], pNew[i + 1]);
            delta += p1.distanceTo(p2);
        }
        return delta / k;
    }

    private static FacePoint findMidPoint(FacePoint a, FacePoint b) {
        return new FacePoint((a.x + b.x)/2, (a.y + b.y)/2);
    }

    /**
     * Stores copies of the current outer and inner eye points for the eye getters, and computes
     * one quad per eye above and around it. Each quad is placed from the eye centre along a
     * face-horizontal axis (vf) and a face-vertical axis (vm) taken from the eyes and the mouth.
     */
    public static void updateEyeBox(float[] allFacePoints_640x480) {
        float[] mouthPoints = VPointsHelper.getOuterMouthPoints(allFacePoints_640x480);

        float[] eyepointsL = VPointsHelper.getEyePoints(allFacePoints_640x480, true), eyepointsR = VPointsHelper.getEyePoints(allFacePoints_640x480, false);
        float[] eyepointsInnerL = VPointsHelper.getInnerEyePoints(allFacePoints_640x480, true), eyepointsInnerR = VPointsHelper.getInnerEyePoints(allFacePoints_640x480, false); // get inner eye points
        float[] browPointsL = VPointsHelper.getBrowPoints(allFacePoints_640x480, true), browPointsR = VPointsHelper.getBrowPoints(allFacePoints_640x480, false); // get eye brows

        float[] angles = VPointsHelper.getAngles();

        // clone() keeps the stored points independent of the array VPointsHelper returned.
        if (mEyePointsLeftLast == null && mEyePointsRightLast == null) {
            mEyePointsLeftLast = eyepointsL.clone();
            mEyePointsRightLast = eyepointsR.clone();
        } else {
            mEyePointsLeftLast = eyepointsL.clone();
            mEyePointsRightLast = eyepointsR.clone();

        }

        if (mEyePointsInnerLeftLast == null && mEyePointsInnerRightLast == null) {
            mEyePointsInnerLeftLast = eyepointsInnerL.clone();
            mEyePointsInnerRightLast = eyepointsInnerR.clone();
        } else {
            mEyePointsInnerLeftLast = eyepointsInnerL.clone();
            mEyePointsInnerRightLast = eyepointsInnerR.clone();
        }


        RectF rectL = GeneralUtility.getBoundingBoxImproved(eyepointsL);
        RectF rectR = GeneralUtility.getBoundingBoxImproved(eyepointsR);

        FacePoint mlnCorner = new FacePoint(mouthPoints[6], mouthPoints[7]);

        float widthLE = VPointsHelper.getTrueEyeWidth(eyepointsL);
        float widthRE = VPointsHelper.getTrueEyeWidth(eyepointsR);

        FacePoint rEyeBrow = new FacePoint(browPointsR[2], browPointsR[3]);
        FacePoint rEyeCenter = VPointsHelper.getEyeCenter(eyepointsR);

        FacePoint lEyeBrow = new FacePoint(browPointsL[2], browPointsL[3]);
        FacePoint lEyeCenter = VPointsHelper.getEyeCenter(eyepointsL);

        float heightLeftBrow = lEyeCenter.distanceTo(lEyeBrow);
        float heightRightBrow = rEyeCenter.distanceTo(rEyeBrow);

        // origin is the midpoint of the two eye-box centres, and is used as the reference for both
        // axes below.
        FacePoint origin = new FacePoint((rectL.centerX() + rectR.centerX()) / 2, (rectL.centerY() + rectR.centerY()) / 2);

        FacePoint vf = new FacePoint();
        FacePoint vm = new FacePoint();

        // vf runs from right eye point 2 toward origin and vm from origin toward mouth point 3.
        // Both are normalised so the shift factors act as plain distances.
        vf.set(origin, new FacePoint(eyepointsR[4], eyepointsR[5])); // horizontal face direction
        vm.set(new FacePoint(mouthPoints[6], mouthPoints[7]), origin); // vertical face direction

        vf.normalize(); // prep normalized face vector
        vm.normalize();

        // The distance from origin to mouth point 3 scales the downward extent of the box.
        float faceVector = origin.distanceTo(mlnCorner);

        float yawLowering = 0.0f;
        float rightEyeAdjustX = 0.0f;
        float rightEyeAdjustY = 0.0f;
        float rightEyeAdjustZ = 0.0f;

        float leftEyeAdjustX = 0.0f;
        float leftEyeAdjustY = 0.0f;
        float leftEyeAdjustZ = 0.0f;

        // With yawLowering at 0.0 every adjustment product is 0, so the boxes depend only on eye
        // widths, brow heights and faceVector.
        if(angles[1] < -0.15f) {
          rightEyeAdjustX = widthRE * yawLowering * (angles[1] + 0.15f);
          rightEyeAdjustY = (angles[1] + 0.15f) * (widthRE * yawLowering);
          rightEyeAdjustZ = -widthRE * yawLowering * (angles[1] + 0.15f);
        }  else if (angles[1] > 0.15f) {
          leftEyeAdjustX = widthLE * yawLowering * (angles[1] - 0.15f);
          leftEyeAdjustY = (angles[1] - 0.15f) * (widthLE * yawLowering);
          leftEyeAdjustZ = widthLE * yawLowering * (angles[1] - 0.15f);
        }

        final float ebrowSpaceRatio = 0.1f;
        // For the right eye both sideways extents are 1.1 × widthRE. The box reaches 1.1 × brow
        // height against vm and 0.3 × faceVector + 0.1 × brow height along vm. With width 30, brow
        // height 20 and faceVector 100, these are 33, 22 and 32.
        float shiftFactorARE = -1.0f*widthRE-ebrowSpaceRatio*widthRE + rightEyeAdjustY;
        float shiftFactorBRE = 1.10f * heightRightBrow + rightEyeAdjustZ;
        FacePoint a1RE = getCoordPoints(new FacePoint(rEyeCenter), vf, vm, shiftFactorARE, shiftFactorBRE);

        shiftFactorARE = 1.2f*widthRE-ebrowSpaceRatio*widthRE + rightEyeAdjustX;
        shiftFactorBRE = 1.10f * heightRightBrow + rightEyeAdjustZ;
        FacePoint a2RE = getCoordPoints(new FacePoint(rEyeCenter), vf, vm, shiftFactorARE, shiftFactorBRE);

        shiftFactorARE = 1.2f*widthRE-ebrowSpaceRatio*widthRE + rightEyeAdjustX;
        shiftFactorBRE = -0.3f*faceVector - ebrowSpaceRatio*heightRightBrow + rightEyeAdjustZ;
        FacePoint a3RE = getCoordPoints(new FacePoint(rEyeCenter), vf, vm,shiftFactorARE, shiftFactorBRE);

        shiftFactorARE = -1.0f*widthRE-ebrowSpaceRatio*widthRE + rightEyeAdjustY;
        shiftFactorBRE = -0.3f*faceVector-ebrowSpaceRatio*heightRightBrow + rightEyeAdjustZ;
        FacePoint a4RE = getCoordPoints(new FacePoint(rEyeCenter), vf, vm, shiftFactorARE, shiftFactorBRE);

        // Stored in the order a4, a1, a3, a2, which getEyeBox hands out unchanged.
        mEyeBoxRight[0] = a4RE.x;
        mEyeBoxRight[1] = a4RE.y;

        mEyeBoxRight[2] = a1RE.x;
        mEyeBoxRight[3] = a1RE.y;

        mEyeBoxRight[4] = a3RE.x;
        mEyeBoxRight[5] = a3RE.y;

        mEyeBoxRight[6] = a2RE.x;
        mEyeBoxRight[7] = a2RE.y;

        // Extract control points for left eye

        vf.set(new FacePoint(eyepointsL[0], eyepointsL[1]), origin);
        // vf now runs from origin toward left eye point 0; vm is reused from the right eye, so it
        // must not be changed between the two halves.
        vf.normalize();

        // The left box reaches 1.2 × widthLE along vf and 1.0 × widthLE against it. With width 30
        // that is 36 and 30; the vertical extents match the right box.
        FacePoint a1LE = getCoordPoints(new FacePoint(lEyeCenter), vf, vm, -1.2f * widthLE + leftEyeAdjustX, 1.1f * heightLeftBrow + leftEyeAdjustZ);
        FacePoint a2LE = getCoordPoints(new FacePoint(lEyeCenter), vf, vm, widthLE + leftEyeAdjustY, 1.1f * heightLeftBrow + leftEyeAdjustZ);
        FacePoint a3LE = getCoordPoints(new FacePoint(lEyeCenter), vf, vm, leftEyeAdjustY + widthLE, -0.3f * faceVector - 0.1f * heightLeftBrow + leftEyeAdjustZ);
        FacePoint a4LE = getCoordPoints(new FacePoint(lEyeCenter), vf, vm, leftEyeAdjustX + -1.2f * widthLE, leftEyeAdjustZ + (-0.3f * faceVector - 0.1f * heightLeftBrow));

        mEyeBoxLeft[0] = a4LE.x;
        mEyeBoxLeft[1] = a4LE.y;

        mEyeBoxLeft[2] = a1LE.x;
        mEyeBoxLeft[3] = a1LE.y;

        mEyeBoxLeft[4] = a3LE.x;
        mEyeBoxLeft[5] = a3LE.y;

        mEyeBoxLeft[6] = a2LE.x;
        mEyeBoxLeft[7] = a2LE.y;
    }

    /**
     * Computes one quad under each eye. Each is axis-aligned to the roll-rotated vRatio/vRatio2
     * frame rather than to the eye-to-mouth axes used by updateEyeBox, and the results are stored
     * for getConcealerBox.
     */
    public static void updateConcealerBox(float[] allFacePoints_640x480) {
        float[] mouthPoints = VPointsHelper.getOuterMouthPoints(allFacePoints_640x480);

        float[] eyepointsL = VPointsHelper.getEyePoints(allFacePoints_640x480, true), eyepointsR = VPointsHelper.getEyePoints(allFacePoints_640x480, false);

        RectF rectL = GeneralUtility.getBoundingBoxImproved(eyepointsL);
        RectF rectR = GeneralUtility.getBoundingBoxImproved(eyepointsR);

        FacePoint mlnCorner = new FacePoint(mouthPoints[6], mouthPoints[7]);

        float widthLE = VPointsHelper.getTrueEyeWidth(eyepointsL);
        float widthRE = VPointsHelper.getTrueEyeWidth(eyepointsR);

        FacePoint rEyeCenter = VPointsHelper.getEyeCenter(eyepointsR);
        FacePoint lEyeCenter = VPointsHelper.getEyeCenter(eyepointsL);

        FacePoint origin = new FacePoint((rectL.centerX() + rectR.centerX()) / 2, (rectL.centerY() + rectR.centerY()) / 2);

        FacePoint vf = new FacePoint();
        FacePoint vm = new FacePoint();

        float[] angles = VPointsHelper.getAngles();
        float rfaceAngle = angles[2]; // face roll angle

        // At zero roll these are (1,0) and (0,1), so the boxes are upright in image space.
        FacePoint vRatio = new FacePoint((float)Math.abs(Math.cos(rfaceAngle)),(float)Math.sin(rfaceAngle));
        FacePoint vRatio2 = new FacePoint((float)Math.sin(-rfaceAngle),(float)Math.abs(Math.cos(rfaceAngle)));

        float faceVector = origin.distanceTo(mlnCorner); // get face vector for height scale

        // Every left-box corner is moved an extra 0.05 × widthLE against vRatio; at width 30 that
        // is 1.5.
        float leftShift = 0.05f * widthLE; // horizontal offset of the left box

        FacePoint reOutTop;
        FacePoint reOutBottom;
        FacePoint reInnerTop;
        FacePoint reInnerBottom;

        // Corners lie one eye width to each side of the eye centre. They reach 0.05 × faceVector
        // against vRatio2 and 0.5 × faceVector along it, so with width 30 and faceVector 100: ±30
        // across, −5 and +50 down.
        reOutTop = getCoordPoints(new FacePoint(rEyeCenter), vRatio,vRatio2, 1.0f*widthRE, 0.05f * faceVector);
        reOutBottom = getCoordPoints(new FacePoint(rEyeCenter), vRatio,vRatio2, -1.0f*widthRE, 0.05f * faceVector);
        reInnerTop = getCoordPoints(new FacePoint(rEyeCenter), vRatio,vRatio2, -1.0f*widthRE, -0.5f * faceVector);
        reInnerBottom = getCoordPoints(new FacePoint(rEyeCenter), vRatio,vRatio2, widthRE*1.0f, faceVector*-0.5f);

        // Stored in the order inner-bottom, outer-top, inner-top, outer-bottom, which
        // getConcealerBox returns unchanged.
        mConcealerBoxRight[0] = reInnerBottom.x;
        mConcealerBoxRight[1] = reInnerBottom.y;
        mConcealerBoxRight[2] = reOutTop.x;
        mConcealerBoxRight[3] = reOutTop.y;
        mConcealerBoxRight[4] = reInnerTop.x;
        mConcealerBoxRight[5] = reInnerTop.y;
        mConcealerBoxRight[6] = reOutBottom.x;
        mConcealerBoxRight[7] = reOutBottom.y;

        FacePoint leOutTop;
        FacePoint leOutBottom;
        FacePoint leInnerTop;
        FacePoint leInnerBottom;

        // Same shape as the right box, with leftShift added to each sideways distance.
        leOutTop = getCoordPoints(new FacePoint(lEyeCenter), vRatio,vRatio2, 1.0f*widthLE + leftShift, 0.05f * faceVector);
        leOutBottom = getCoordPoints(new FacePoint(lEyeCenter), vRatio,vRatio2, -1.0f*widthLE + leftShift, 0.05f * faceVector);
        leInnerTop = getCoordPoints(new FacePoint(lEyeCenter), vRatio,vRatio2, -1.0f*widthLE + leftShift, -0.5f * faceVector);
        leInnerBottom = getCoordPoints(new FacePoint(lEyeCenter), vRatio,vRatio2, widthLE*1.0f + leftShift, -0.5f * faceVector);

        mConcealerBoxLeft[0] = leInnerBottom.x;
        mConcealerBoxLeft[1] = leInnerBottom.y;

        mConcealerBoxLeft[2] = leOutTop.x;
        mConcealerBoxLeft[3] = leOutTop.y;

        mConcealerBoxLeft[4] = leInnerTop.x;
        mConcealerBoxLeft[5] = leInnerTop.y;

        mConcealerBoxLeft[6] = leOutBottom.x;
        mConcealerBoxLeft[7] = leOutBottom.y;
    }

    /**
     * Computes a cheek quad for each side from the eye-box centres and mouth corners, widened or
     * narrowed by yaw, and stores them for getCheekBox. It also updates the per-side blush scales,
     * enable flags and neg* values from the same yaw angle.
     */
    public static void updateCheekBox(float[] allFacePoints_640x480) {
        float[] mouthPoints = VPointsHelper.getOuterMouthPoints(allFacePoints_640x480);

        float[] eyepointsL = VPointsHelper.getEyePoints(allFacePoints_640x480, true), eyepointsR = VPointsHelper.getEyePoints(allFacePoints_640x480, false);
        float[] facePoints = VPointsHelper.getFacePoints(allFacePoints_640x480);

        float[] angles = VPointsHelper.getAngles();

        RectF rectL = GeneralUtility.getBoundingBoxImproved(eyepointsL);
        RectF rectR = GeneralUtility.getBoundingBoxImproved(eyepointsR);

        FacePoint origin = new FacePoint((rectL.centerX() + rectR.centerX()) / 2, (rectL.centerY() + rectR.centerY()) / 2);
        FacePoint mlnCorner = new FacePoint(mouthPoints[6], mouthPoints[7]);

        FacePoint vf = new FacePoint();
        FacePoint vm = new FacePoint();

        float faceVector = origin.distanceTo(mlnCorner); // get face vector for height scale

        float cheekSize = VPointsHelper.getCheekSize(facePoints, origin, false);
        // The left side uses the alternate cheek size enlarged by 5%.
        float cheekSizeAlt = VPointsHelper.getCheekSize(facePoints, origin, true) * 1.05f;

        float r = 1.0f;

        // vf runs from right eye point 2 toward origin and vm from origin toward mouth point 3,
        // both normalised.
        vf.set(origin, new FacePoint(eyepointsR[4], eyepointsR[5])); // horizontal face direction
        vm.set(new FacePoint(mouthPoints[6], mouthPoints[7]), origin); // vertical face direction

        vf.normalize(); // prep normalized face vector
        vm.normalize();

        // The inner corner moves 0.175 × faceVector toward origin and 0.15 × faceVector along vm;
        // with faceVector 100 that is 17.5 and 15.
        FacePoint reCenter = getCoordPoints(new FacePoint(rectR.centerX(), rectR.centerY()), vf, vm,
           -0.175f*faceVector, -0.15f*faceVector);

        // Yaw shrinks the right width by the factor 1 − 0.5·sin(yaw). At yaw 0.3 the factor is
        // about 0.852, so a cheek size of 100 gives about 76.7.
        float cheekSizeYawR = (r * 0.90f) * cheekSize * (float)(1.0 - (0.50f * Math.sin(angles[1])));
        FacePoint refRE = getCoordPoints(new FacePoint(reCenter), vf, vm, cheekSizeYawR, 0.0f);

        // The lower inner corner starts from mouth point 6 and moves 0.05 × faceVector against vm.
        FacePoint reCenter2 = getCoordPoints(new FacePoint(mouthPoints[12], mouthPoints[13]), vf, vm,
           -0.175f*faceVector, 0.05f*faceVector);

        cheekSizeYawR = (cheekSize * 0.90f) * (float)(1.0 - (0.50f * Math.sin(angles[1])));
        FacePoint refRE2 = getCoordPoints(new FacePoint(reCenter2), vf, vm, cheekSizeYawR, 0.0f * faceVector);

        // The right box's corner order (lower inner, upper inner, lower outer, upper outer)
        // differs from the left box's; getCheekBox returns each unchanged.
        mCheekBoxRight[0] = reCenter2.x;
        mCheekBoxRight[1] = reCenter2.y;
        mCheekBoxRight[2] = reCenter.x;
        mCheekBoxRight[3] = reCenter.y;
        mCheekBoxRight[4] = refRE2.x;
        mCheekBoxRight[5] = refRE2.y;
        mCheekBoxRight[6] = refRE.x;
        mCheekBoxRight[7] = refRE.y;

        // vf is recomputed from origin toward left eye point 0, while vm stays as set for the
        // right side.
        vf.set(new FacePoint(eyepointsL[0], eyepointsL[1]), origin);
        vf.normalize();

        FacePoint leCenter = getCoordPoints(new FacePoint(rectL.centerX(), rectL.centerY()), vf, vm,
           0.175f*faceVector, -0.15f*faceVector);

        // The left width uses 1 + 0.5·sin(yaw). At yaw 0.3 and cheekSizeAlt 105 (already scaled by
        // 1.05) this is about 108.5; the negative sign moves it away from origin along vf.
        float cheekSizeYawL = (r * -0.90f) * cheekSizeAlt * (float)(1.0 + (0.50f * Math.sin(angles[1])));
        FacePoint refLE = getCoordPoints(new FacePoint(leCenter), vf, vm, cheekSizeYawL, 0.0f);

        FacePoint leCenter2 = getCoordPoints(new FacePoint(mouthPoints[0], mouthPoints[1]), vf, vm,
           0.175f*faceVector, 0.05f*faceVector);

        cheekSizeYawL = (cheekSizeAlt * -0.90f) * (float)(1.0 + (0.50f * Math.sin(angles[1])));
        FacePoint refLE2 = getCoordPoints(new FacePoint(leCenter2), vf, vm, cheekSizeYawL, 0.0f * faceVector);

        mCheekBoxLeft[0] = refLE2.x;
        mCheekBoxLeft[1] = refLE2.y;
        mCheekBoxLeft[2] = refLE.x;
        mCheekBoxLeft[3] = refLE.y;
        mCheekBoxLeft[4] = leCenter2.x;
        mCheekBoxLeft[5] = leCenter2.y;
        mCheekBoxLeft[6] = leCenter.x;
        mCheekBoxLeft[7] = leCenter.y;

        // Both scales reset to 1.0 each call; only the side picked by the yaw sign is raised.
        rightBlushRotationScale = 1.0f;
        leftBlushRotationScale = 1.0f;
        // Above a yaw of 0.85/6 ≈ 0.142 the scale is 6·|yaw| + 0.15, since the power of 1.0 leaves
        // it unchanged. At yaw 0.3 it is 1.95.
        if(angles[1] > 0.85/6.0f){
          rightBlushRotationScale = (float)Math.pow(6.0f*Math.abs(angles[1]) + 0.15f, 1.0);
        } else if(angles[1] < -0.85/6.0f) {
          leftBlushRotationScale = (float)Math.pow(6.0f*Math.abs(angles[1]) + 0.15f, 1.0);
        }
        // Hysteresis: a side is disabled when its scale passes 2.30 (|yaw| above about 0.358) and
        // re-enabled only below 1.8 (|yaw| under 0.275). Between these the flag keeps its value
        // from earlier calls.
        if(leftBlushRotationScale > 2.30f){
          enableCheekLeft = false;
        } else if(leftBlushRotationScale < 1.8f) {
          enableCheekLeft = true;
        }
        if(rightBlushRotationScale > 2.30f){
          enableCheekRight = false;
        } else if(rightBlushRotationScale < 1.8f) {
          enableCheekRight = true;
        }
        Log.d(TAG, "enableCheekRight: " + enableCheekRight + " enableCheekleft: " + enableCheekLeft);

        // The two thresholds are 0.45 and 0.15.
        float baseValue = 0.30f;
        float opticalVector = 1.0f; // optical intensity control
        float upperThreshold = baseValue + opticalVector*0.15f;
        float lowerThreshold = baseValue - opticalVector*0.15f;

        // Within ±0.15 rad both values are 0.30. Beyond that they move with yaw: at yaw 0.3 left
        // is 0.15 and right 0.45, and at −0.3 they swap.
        if(Math.abs(angles[1]) <= 0.15f) {
          negLeftRotationScale = 0.30f;
          negRightRotationScale = 0.30f;
        } else {
          if(angles[1] > 0.15f) {
            negLeftRotationScale = -1.0f*angles[1] + upperThreshold;
            negRightRotationScale = opticalVector*angles[1] + lowerThreshold;
          } else if(angles[1] < 0.15f) {
            negLeftRotationScale = -1.0f*angles[1] + lowerThreshold;
            negRightRotationScale = opticalVector*angles[1] + upperThreshold;
          }
        }
        // Clamped to 0..1, so yaw 0.5 gives left −0.05 → 0 and right 0.65.
        negLeftRotationScale = Math.min(1.0f, Math.max(negLeftRotationScale, 0.0f));
        negRightRotationScale = Math.min(1.0f, Math.max(negRightRotationScale, 0.0f));
    }

    /**
     * Returns a fresh 8-float copy, so callers can modify it without touching the stored box. The
     * values are zero until updateCheekBox has run.
     */
    public static float[] getCheekBox(boolean left) {
        float[] copyCheekBox = new float[8];
        if(left)
          System.arraycopy(mCheekBoxLeft, 0, copyCheekBox, 0, 8);
        else
          System.arraycopy(mCheekBoxRight, 0, copyCheekBox, 0, 8);
        return copyCheekBox;
    }

    /**
     * Returns a fresh copy of the quad from the last updateEyeBox call, or zeros before the first
     * one.
     */
    public static float[] getEyeBox(boolean left)
    {
        float[] eyeBoxCopy = new float[8];
        if(left)
          System.arraycopy(mEyeBoxLeft, 0, eyeBoxCopy, 0, 8);
        else
          System.arraycopy(mEyeBoxRight, 0, eyeBoxCopy, 0, 8);
        return eyeBoxCopy;
    }

    /**
     * Copies the eye points stored by updateEyeBox. The copy is sized from the left array for both
     * sides.
     */
    public static float[] getEyePoints(boolean left) {
        float[] eyeCopy = new float[mEyePointsLeftLast.length];
        if(left)
          System.arraycopy(mEyePointsLeftLast, 0, eyeCopy, 0, mEyePointsLeftLast.length);
        else
          System.arraycopy(mEyePointsRightLast, 0, eyeCopy, 0, mEyePointsRightLast.length);
        return eyeCopy;

    }

    /**
     * Copies the inner eye points stored by updateEyeBox, sized from the left array for both
     * sides.
     */
    public static float[] getEyePointsInner(boolean left) {
        float[] eyeCopyInner = new float[mEyePointsInnerLeftLast.length];
        if(left)
          System.arraycopy(mEyePointsInnerLeftLast, 0, eyeCopyInner, 0, mEyePointsInnerLeftLast.length);
        else
          System.arraycopy(mEyePointsInnerRightLast, 0, eyeCopyInner, 0, mEyePointsInnerRightLast.length);
        return eyeCopyInner;
    }

    /**
     * Returns a fresh copy of the quad from the last updateConcealerBox call, or zeros before the
     * first one.
     */
    public static float[] getConcealerBox(boolean left) {
        float[] copyConcealBox = new float[8];
        if(left)
          System.arraycopy(mConcealerBoxLeft, 0, copyConcealBox, 0, 8);
        else
          System.arraycopy(mConcealerBoxRight, 0, copyConcealBox, 0, 8);
        return copyConcealBox;
    }


    // blurs the bitmap in place in native code
    public static Bitmap blurGaussian(Bitmap bitmap, int radius) {
        JNIEffects.jniBlurImage(bitmap, radius);
        // The same Bitmap instance is returned, so the caller's reference and the result are the
        // same object.
        return  bitmap;
    }

}
