/*
 * Holds one tracked face as 25 landmark points in a single array, split by fixed offsets into eye,
 * brow, mouth and nose ranges, plus a center and integer radius per eye, a validity flag and an
 * integer bounding box. Range getters return fresh copies, so a method edits a copy and writes it
 * back through setPoints, and the bounds, path and default-placement methods all follow that
 * pattern. Scale and translate act on points and eye states together. Data comes from a plist row,
 * from a binary stream written by save and read by load, or from the direct setters. parsePlist
 * also rebuilds the eye states from the eye points after loading.
 */
package com.selverel.libs.facedetector_vis;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.math.Bounds;
import com.selverel.math.FacePoint;
import com.selverel.math.PointArrays;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class FacePoints2 implements Serializable
{

    private static final long serialVersionUID = 1L;
    final String tag = FacePoints2.class.getSimpleName();


    public static final int EYE_POINT_COUNT = 4;
    public static final int BROW_POINT_COUNT = 3;
    public static final int MOUTH_POINT_COUNT = 7;
    public static final int NOSE_POINT_COUNT = 4;

    /**
     * Each range starts where the previous one ends: left eye 0–3, right eye 4–7, left brow 8–10,
     * right brow 11–13, mouth 14–20, nose 21–24.
     */
    public static final int LEFT_EYE_START = 0;
    public static final int RIGHT_EYE_START = LEFT_EYE_START + EYE_POINT_COUNT;
    public static final int LEFT_BROW_START = RIGHT_EYE_START + EYE_POINT_COUNT;
    public static final int RIGHT_BROW_START = LEFT_BROW_START + BROW_POINT_COUNT;
    public static final int MOUTH_START = RIGHT_BROW_START + BROW_POINT_COUNT;
    public static final int NOSE_START = MOUTH_START + MOUTH_POINT_COUNT;

    public static final int NUM_EYES = 2;

    /**
     * 4*2 + 3*2 + 7 + 4 = 25. save, load, copyFrom and setPointsFromStrings all depend on this
     * count, and the fixed 25-entry loop in parsePlist matches it.
     */
    private int pointCount = EYE_POINT_COUNT * 2 + BROW_POINT_COUNT * 2 + MOUTH_POINT_COUNT + NOSE_POINT_COUNT;

    private FacePoint[] points;
    private EyeState[] eyes;
    /**
     * Left, top, right and bottom as handed in through setBoundsValues. It is separate from the
     * point-derived rectangles of the fill methods, and save, load and copyFrom do not carry it.
     */
    private int[] bounds;
    /**
     * Copied by copyFrom, written by save, read by load and taken from plist entry 26. When it is
     * false, parsePlist replaces the nose with setDefaultNose.
     */
    private boolean valid = false;


    public FacePoints2()
    {
        points = new FacePoint[pointCount];
        PointArrays.initPoints(points);

        eyes = new EyeState[NUM_EYES];
        eyes[0] = new EyeState();
        eyes[1] = new EyeState();

        bounds = new int[4];
        for (int i = 0; i < bounds.length; i++)
            bounds[i] = 0;
    }

    /**
     * Performs simple clamping on all tracked points to the given dimensions if not already within.
     *
     * @param width
     *            Width to clamp against
     * @param height
     *            Height to clamp against
     */
    public void clamp(int width, int height)
    {
        // Each coordinate is pinned into the inclusive ranges [0, width] and [0, height]. For
        // example, x = -3 becomes 0, and x = 650 with width 640 becomes 640. Eye radii are not
        // changed.
        clampPoints(points, width, height);
    	
    	clampPoint( eyes[0].center, width, height );
    	clampPoint( eyes[1].center, width, height );

    }

    private static void clampPoint( FacePoint p, int width, int height )
    {
        if ( p.x < 0 ) p.x = 0;
        if ( p.y < 0 ) p.y = 0;
        if ( p.x > width ) p.x = width;
        if ( p.y > height ) p.y = height;
    }

    private static void clampPoints(FacePoint[] points, int width, int height)
    {
        for (FacePoint p : points) {
            clampPoint(p, width, height);
        }
    }

    /**
     * Only the four nose points are zeroed; the other landmarks, the eyes, the bounds and the
     * valid flag keep their values. Zeroing the copies alone changes nothing, so the write-back
     * through setPoints is needed.
     */
    public void reset()
    {
        FacePoint[] nose = getNosePoints();
        for (FacePoint point : nose) {
            point.set(0, 0);
        }
        setPoints(nose, NOSE_START, nose.length);
    }

    /**
     * Returns an independent copy of all 25 points, so changes to the result do not reach this
     * face.
     */
    public FacePoint[] copyPoints()
    {
        FacePoint[] new_points = new FacePoint[getPointCount()];
        PointArrays.initPoints(new_points);

        for (int i = 0; i < getPointCount(); i++) {
            new_points[i].set(points[i].x, points[i].y);
        }
        return new_points;
    }

    public FacePoint getPoint(int index)
    {
        return new FacePoint(points[index]);
    }

    /**
     * Uses the nearest eye points to form an extrapolated forehead point set.
     * 
     * @return FacePoint array of 6 points for forehead
     */
    public FacePoint[] getForeheadPoints() {
        // Only slots 1, 3 and 5 get computed positions; slots 0, 2 and 4 keep default FacePoints.
        FacePoint[] forehead = new FacePoint[6];
        forehead[0] = new FacePoint();
        forehead[2] = new FacePoint();
        forehead[4] = new FacePoint();

        FacePoint[] leftEye = this.getLeftEyePoints();
        FacePoint[] rightEye = this.getRightEyePoints();
        // eyeSize is the mean span from point 0 to point 2 over both eyes; spans of 40 and 44 give
        // 42.
        float eyeSize = ((leftEye[2].x-leftEye[0].x)+(rightEye[2].x-rightEye[0].x))/2f;

        // The outer points sit half an eyeSize beyond each eye's point 0 or point 2 in x, with
        // eyeSize added to y.
        float leftX = leftEye[0].x - 0.5f * eyeSize;
        float leftY = leftEye[0].y + eyeSize;
        forehead[1] = new FacePoint(new float[] {leftX, leftY});
        float rightX = rightEye[2].x + 0.5f * eyeSize;
        float rightY = rightEye[2].y + eyeSize;
        forehead[5] = new FacePoint(new float[] {rightX, rightY});
        // The middle point takes the average of the outer points, minus 5/3 of half their x span
        // in y. With outer points (100, 200) and (300, 200) it lands at (200, 200 − 166.7 ≈ 33.3).
        forehead[3] = new FacePoint(new float[] {(leftX + rightX) / 2f, (leftY + rightY) / 2f - 5f / 3f * (rightX - leftX) / 2f});

        return forehead;
    }

    public FacePoint getEyeCenter(boolean leftEye)
    {
        return leftEye ? eyes[0].center.copy() : eyes[1].center.copy();
    }
    
    public int getEyeSize(boolean leftEye)
    {
        return leftEye ? eyes[0].radius : eyes[1].radius;
    }

    public int getPointCount()
    {
        return pointCount;
    }

    public FacePoint[] getLeftEyePoints()
    {
        FacePoint[] left_points = new FacePoint[EYE_POINT_COUNT];
        PointArrays.initPoints(left_points);

        for (int i = 0; i < EYE_POINT_COUNT; i++) {
            left_points[i].copyFrom(points[i + LEFT_EYE_START]);
        }
        return left_points;
    }

    public FacePoint[] getRightEyePoints()
    {
        FacePoint[] right_points = new FacePoint[EYE_POINT_COUNT];
        PointArrays.initPoints(right_points);

        for (int i = 0; i < EYE_POINT_COUNT; i++) {
            right_points[i].copyFrom(points[i + RIGHT_EYE_START]);
        }
        return right_points;
    }

    public FacePoint[] getLeftBrowPoints()
    {
        FacePoint[] left_points = new FacePoint[BROW_POINT_COUNT];
        PointArrays.initPoints(left_points);

        for (int i = 0; i < BROW_POINT_COUNT; i++) {
            left_points[i].copyFrom(points[i + LEFT_BROW_START]);
        }
        return left_points;
    }

    public FacePoint[] getRightBrowPoints()
    {
        FacePoint[] right_points = new FacePoint[BROW_POINT_COUNT];
        PointArrays.initPoints(right_points);

        for (int i = 0; i < BROW_POINT_COUNT; i++) {
            right_points[i].copyFrom(points[i + RIGHT_BROW_START]);
        }
        return right_points;
    }

    public FacePoint[] getMouthPoints()
    {
        FacePoint[] newPoints = new FacePoint[MOUTH_POINT_COUNT];
        PointArrays.initPoints(newPoints);

        for (int i = 0; i < MOUTH_POINT_COUNT; i++) {
            newPoints[i].copyFrom(points[i + MOUTH_START]);
        }
        return newPoints;
    }

    public FacePoint[] getNosePoints()
    {
        FacePoint[] nose_points = new FacePoint[NOSE_POINT_COUNT];
        PointArrays.initPoints(nose_points);

        for (int i = 0; i < NOSE_POINT_COUNT; i++) {
            nose_points[i].copyFrom(points[i + NOSE_START]);
        }
        return nose_points;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void fillBrowBounds(RectF bounds, boolean isLeftBrow)
    {
        FacePoint[] pts = isLeftBrow ? getLeftBrowPoints() : getRightBrowPoints();
        new Bounds(pts).toRect(bounds);
    }


    /**
     * Rewinds the path, then draws an open curve through the three brow points. Each control point
     * uses the segment's x midpoint and br[1].y, so both halves bow toward the middle point's
     * height.
     */
    public void buildBrowPath( Path p, boolean isLeftEye ) {

        FacePoint[] br = isLeftEye ? getLeftBrowPoints() : getRightBrowPoints();

        p.rewind();
        p.moveTo(br[0].x, br[0].y);
        p.quadTo((br[0].x + br[1].x)/2f, br[1].y, br[1].x, br[1].y);
        p.quadTo((br[1].x + br[2].x)/2f, br[1].y, br[2].x, br[2].y);

    }

    /**
     * Uses the larger side of each eye's bounding box. A left eye of 40×16 and a right eye of
     * 36×14 give min(40, 36) / 4 = 9.
     */
    public float getEyeScale()
    {
        RectF bounds = new RectF();
        fillEyeBounds(bounds, true);
        float leftSize = Math.max(bounds.width(), bounds.height());
        fillEyeBounds(bounds, false);
        float rightSize = Math.max(bounds.width(), bounds.height());
        // A quarter of the smaller eye size
        return Math.min(leftSize, rightSize) / 4f;
    }

    public void fillEyeBounds(RectF bounds, boolean isLeftEye)
    {
        FacePoint[] pts = isLeftEye ? getLeftEyePoints() : getRightEyePoints();
        new Bounds(pts).toRect(bounds);
    }

    /**
     * Produces the union box of one eye's four points and the matching brow's three points.
     */
    public void fillEyeAndBrowBounds(RectF bounds, boolean isLeftEye)
    {
        Bounds b = new Bounds();
        b.set(isLeftEye ? getLeftEyePoints() : getRightEyePoints());
        b.include(isLeftEye ? getLeftBrowPoints() : getRightBrowPoints());
        b.toRect(bounds);
    }

    public void fillEyesBounds(RectF bounds)
    {
        Bounds b = new Bounds();
        b.set(getLeftEyePoints());
        b.include(getRightEyePoints());
        b.toRect(bounds);
    }

    /**
     * Builds a closed path through the points of one eye.
     * 
     * @param eyePath
     *            Path to fill
     * @param isLeftEye
     *            Whether to use the left eye
     */
    public void buildEyePath(Path eyePath, boolean isLeftEye)
    {
        // Builds the closed loop 0→1→2→3→0. Control points take the segment's x midpoint and the y
        // of point 1 or 3, so the curve bows toward those two points. This matches setEyeCorners,
        // which puts the corners at 0 and 2.
        FacePoint[] ep = isLeftEye ? getLeftEyePoints() : getRightEyePoints();
        eyePath.rewind();
        eyePath.moveTo(ep[0].x, ep[0].y);
        eyePath.quadTo((ep[0].x + ep[1].x) / 2f, ep[1].y, ep[1].x, ep[1].y);
        eyePath.quadTo((ep[1].x + ep[2].x) / 2f, ep[1].y, ep[2].x, ep[2].y);
        eyePath.quadTo((ep[2].x + ep[3].x) / 2f, ep[3].y, ep[3].x, ep[3].y);
        eyePath.quadTo((ep[3].x + ep[0].x) / 2f, ep[3].y, ep[0].x, ep[0].y);
    }

    /**
     * The eyes and mouth always count toward the box, while the nose points and the integer bounds
     * field are not used.
     */
    public void fillFaceBounds(RectF faceBounds)
    {
        Bounds b = new Bounds();
        b.set(getLeftEyePoints());
        FacePoint[] leftBrow = getLeftBrowPoints();
        // Skip brows that hold no data
        if (!PointArrays.isEmpty(leftBrow))
            b.include(leftBrow);
        b.include(getRightEyePoints());
        FacePoint[] rightBrow = getRightBrowPoints();
        // Skip brows that hold no data
        if (!PointArrays.isEmpty(rightBrow))
            b.include(rightBrow);
        b.include(getMouthPoints());
        b.toRect(faceBounds);
    }


    /**
     * Returns the tracker-provided bounding rectangle of the face.
     * @return bounding rectangle of the face detection, or empty if not set
     */
    public Rect getBounds() {
        // Builds a new Rect on each call, so callers may change it; it stays all zeros until
        // setBoundsValues has run.
        return new Rect(bounds[0],bounds[1],bounds[2],bounds[3]);
    }

    public void fillNoseBounds(RectF bounds)
    {
        FacePoint[] pts = getNosePoints();
        new Bounds(pts).toRect(bounds);
    }

    /**
     * Uses the same diamond-shaped loop as buildEyePath, fitting setDefaultNose's left, top, right
     * and bottom placement.
     */
    public void buildNosePath(Path nosePath)
    {
        FacePoint[] pts = getNosePoints();
        nosePath.rewind();
        nosePath.moveTo(pts[0].x, pts[0].y);
        nosePath.quadTo((pts[0].x + pts[1].x) / 2f, pts[1].y, pts[1].x, pts[1].y);
        nosePath.quadTo((pts[1].x + pts[2].x) / 2f, pts[1].y, pts[2].x, pts[2].y);
        nosePath.quadTo((pts[2].x + pts[3].x) / 2f, pts[3].y, pts[3].x, pts[3].y);
        nosePath.quadTo((pts[3].x + pts[0].x) / 2f, pts[3].y, pts[0].x, pts[0].y);
    }

    public void fillNoseBridgeBounds(RectF bounds)
    {
        RectF leftEye = new RectF();
        fillEyeBounds(leftEye, true);
        RectF rightEye = new RectF();
        fillEyeBounds(rightEye, false);

        RectF mouth = new RectF();
        fillMouthBounds(mouth);

        // Spans 40% into the left eye box to 60% into the right one. Its top is half the mean eye
        // height below the mean eye top, and its bottom is that much above the mouth top. With eye
        // boxes of (100, 200, width 50, height 20) and (200, 204, width 50, height 24) and a mouth
        // top of 300, it gives left 120, top 213, right 230, bottom 289.
        bounds.left = leftEye.left + 0.4f * leftEye.width();
        bounds.top = (leftEye.top + rightEye.top) / 2f + 0.5f * (leftEye.height() + rightEye.height()) / 2f; // half way between eyes
        bounds.right = rightEye.left + 0.6f * rightEye.width();
        bounds.bottom = mouth.top - 0.5f * (leftEye.height() + rightEye.height()) / 2f;
    }

    public void fillMouthBounds(RectF bounds)
    {
        FacePoint[] pts = getMouthPoints();
        new Bounds(pts).toRect(bounds);
    }

    /**
     * Point 0 is the left corner, 1–3 the upper edge, 4 the right corner and 5–6 the lower edge,
     * the order setMouthBounds writes.
     */
    public void buildMouthPath(Path mouth)
    {
        FacePoint[] pts = getMouthPoints();
        mouth.rewind();
        mouth.moveTo(pts[0].x, pts[0].y);
        mouth.quadTo((pts[0].x + pts[1].x) / 2f, pts[1].y, pts[1].x, pts[1].y);
        // The two segments touching point 2 place their control x two thirds of the way toward
        // point 2. With x1 = 30 and x2 = 60 the control x is 50, which keeps the upper middle
        // narrower. The 5→6 segment is a straight line.
        mouth.quadTo(1f / 3f * pts[1].x + 2f / 3f * pts[2].x, pts[1].y, pts[2].x, pts[2].y);
        mouth.quadTo(2f / 3f * pts[2].x + 1f / 3f * pts[3].x, pts[3].y, pts[3].x, pts[3].y);
        mouth.quadTo((pts[3].x + pts[4].x) / 2f, pts[3].y, pts[4].x, pts[4].y);
        mouth.quadTo((pts[4].x + pts[5].x) / 2f, pts[5].y, pts[5].x, pts[5].y);
        mouth.lineTo(pts[6].x, pts[6].y);
        mouth.quadTo((pts[6].x + pts[0].x) / 2f, pts[6].y, pts[0].x, pts[0].y);
    }

    /**
     * Scales the tracked points and eyes uniformly by the given value.
     * 
     * @param scale
     *            Scale factor along both axes.
     */
    public void scale(float scale)
    {
        // The integer bounds field is not scaled, so getBounds keeps its old coordinates.
        PointArrays.scaleAll(points, scale);
        
        eyes[0].scale( scale );
        eyes[1].scale( scale );
    }




    /**
     * Sets values of this FacePoints object to the given FacePoints object. The values are copied
     * into the existing points and eyes, so no new objects are allocated.
     * 
     * @param replacementFace
     *            Face to copy
     */
    public void copyFrom(FacePoints2 replacementFace)
    {
        // Both objects are built with 25 points, so the check only rejects an instance whose count
        // differs. The integer bounds field is not copied.
        if (this.pointCount != replacementFace.pointCount) {
            throw new IllegalArgumentException("Total number of face points should be the same.");
        } else {
            for (int i = 0; i < pointCount; i++)
                this.points[i].copyFrom(replacementFace.points[i]);

            this.valid = replacementFace.valid;

            this.eyes[0].copyFrom( replacementFace.eyes[0] );
            this.eyes[1].copyFrom( replacementFace.eyes[1] );
        }
    }

    
    /**
     * The length is checked before any point changes, so an array of the wrong size leaves the
     * face untouched.
     */
    public void setPointsFromStrings(String[] params)
    {
        if (params.length != pointCount) {
            throw new RuntimeException("FacePoints object expects " + pointCount + " face points but received " + params.length);
        }
        for (int i = 0; i < params.length; i++)
            points[i].parse(params[i]);
    }
    
    
    public void setPointString(String value, int index)
    {
        points[index].parse(value);
    }

    public void setPoint(FacePoint p, int index)
    {
        points[index].copyFrom(p);
    }

    /**
     * Copies p[0..nPoints) into the slots from insetStart on. p needs at least nPoints entries,
     * and insetStart + nPoints must stay within 25.
     */
    public void setPoints(FacePoint[] p, int insetStart, int nPoints)
    {
        for (int i = 0; i < nPoints; i++) {
            setPoint(p[i], insetStart + i);
        }
    }
    
    public void setValid(boolean isValid)
    {
        this.valid = isValid;
    }

    public void setEyeAt( FacePoint p, int size, boolean isLeftEye )
    {
        setEye( p.x, p.y, size, isLeftEye );
    }
    public void setEye( float x, float y, int size, boolean isLeftEye )
    {
        setEyeSize( size, isLeftEye );
        setEyeCenter( x, y, isLeftEye );
    }
    public void setEyeCenter(float x, float y, boolean isLeftEye)
    {
        if ( isLeftEye )
        {
        	eyes[0].center.x = x;
        	eyes[0].center.y = y;
        }
        else
        {
        	eyes[1].center.x = x;
        	eyes[1].center.y = y;        	
        }
    }

    public void setEyeSize( int size, boolean isLeftEye )
    {
        if ( isLeftEye )
            eyes[0].radius = size;
        else
        	eyes[1].radius = size;
    }


    /**
     * Moves the points into the rectangle's frame and clamps them to its size. With r = (100, 50,
     * 420, 290), a point at (90, 60) becomes (-10, 10) and then (0, 10). The integer bounds field
     * stays unchanged.
     */
    public void setBounds(Rect r) {
        this.translate( -r.left, -r.top );
        this.clamp(r.width(), r.height());
    }
    /**
     * Only eye centers move; radii are unchanged.
     */
    public void translate(float tx, float ty) {
        for (FacePoint p : points) {
            p.translate(tx, ty);
        }
        eyes[0].translate(tx, ty);
        eyes[1].translate(tx, ty);
    }

    /**
     * Writes 25 x/y float pairs, the valid flag, then center x, center y and radius for the left
     * eye and then the right. Coordinates are multiplied by scale, and each radius is rounded, so
     * radius 7 at scale 0.5 is stored as round(3.5) = 4. load must read fields in this same order.
     */
    public void save(DataOutputStream stream, float scale) throws IOException
    {
        if (stream == null)
            throw new NullPointerException("Output Data stream is null.");

        Log.d(tag, "Save face points " + points[0].x + " x " + points[0].y);

        for (int i = 0; i < points.length; ++i) {
            stream.writeFloat(points[i].x * scale);
            stream.writeFloat(points[i].y * scale);
        }

        stream.writeBoolean(valid);

        stream.writeFloat(eyes[0].center.x * scale);
        stream.writeFloat(eyes[0].center.y * scale);
        stream.writeInt(Math.round(eyes[0].radius * scale));

        stream.writeFloat(eyes[1].center.x * scale);
        stream.writeFloat(eyes[1].center.y * scale);
        stream.writeInt(Math.round(eyes[1].radius * scale));
    }

    /**
     * Reads the layout save produces, with no unscaling, so loaded values are in the scale used
     * when saving.
     */
    public void load(DataInputStream dataStream) throws IOException
    {
        if (dataStream == null) {
            throw new IOException("Input Data stream is null.");
        }
        for (int i = 0; i < pointCount; i++) {
            float x = dataStream.readFloat();
            float y = dataStream.readFloat();
            points[i].set(x, y);
        }

        valid = dataStream.readBoolean();

        // Java evaluates arguments from left to right, so center x, center y and radius are read
        // in stream order.
        this.setEye(dataStream.readFloat(), dataStream.readFloat(),dataStream.readInt(), true);
        this.setEye(dataStream.readFloat(), dataStream.readFloat(), dataStream.readInt(), false);            
    }

    /**
     * Loads the face points from the given row of a plist file.
     *
     * @param plist_path
     *            Path of the plist file
     * @param index
     *            Row to read
     * @return true if the points were loaded
     */
    public boolean loadFromPlist(String plist_path, int index)
    {
        // Only a negative index is rejected here; an index past the last row throws from get.
        if (index < 0) {
            Log.e(tag, "Model index out of bound: "+index);
            return false;
        }

        // A null result is treated as a parse failure and reported by returning false.
        ArrayList<Object> dictionary = com.selverel.libs.io.PlistParser.parsePlistArray(plist_path);
        if (dictionary == null) {
            Log.e(tag, "Could not parse plist: "+plist_path);
            return false;
        }

        // Get specific row by index
        dictionary = (ArrayList<Object>) dictionary.get(index);

        parsePlist(dictionary);

        return true;
    }
    /**
     * The row skips entry 0, holds the points in storage order in entries 1–25 and the valid flag
     * in entry 26. Each point string loses one character from each end before parsing.
     * Boolean.parseBoolean yields true only for "true" in any case, so any other value marks the
     * face invalid.
     */
    private void parsePlist(ArrayList<Object> dictionary) {
        // Read in all the points from the parameters
        for (int i = 1; i <= 25; i++) {
            String param = dictionary.get(i).toString();
            setPointString(param.substring(1, param.length() - 1), i - 1);
        }

        // Read in whether this is a valid plist or not
        setValid(Boolean.parseBoolean(dictionary.get(26).toString()));


        // if required, set defaults for certain points
        if (!valid) {
            setDefaultNose();
        }

        // need to update eyestate...
        updateEyeState(true);
        // Eye centers and radii are rebuilt from the freshly loaded eye points; load and the
        // setters leave the eye state as given.
        updateEyeState(false);

    }


    /**
     * Places default brow points above the eye points.
     *
     * @param isLeft
     *            Whether to place the left brow
     */
    public void setDefaultBrows( boolean isLeft )
    {
        // A point 0 whose x + y sums to zero counts as unset, so the method throws instead of
        // placing brows.
        FacePoint[] brow = isLeft ? getLeftBrowPoints() : getRightBrowPoints();
        FacePoint[] eye = isLeft ? getLeftEyePoints() : getRightEyePoints();
        int insetStart = isLeft ? LEFT_BROW_START : RIGHT_BROW_START;

        if ( (eye[0].x + eye[0].y) == 0 )
            throw new RuntimeException( "Cannot find default brow points without valid eye points" );

        Bounds b = new Bounds(eye);
        float faceWidth = b.width;
        // The offset is a tenth of the eye's bounding width. With width 50 and height 20, brow
        // point 0 sits at (x0 − 5, y0 − 25), point 2 at (x2 + 5, y2 − 25), and point 1 at (x1, y1
        // − 15).
        float offset = 0.1f * faceWidth;

        float x = eye[0].x - offset;
        float y = eye[0].y - offset * 5;
        brow[0].set(x, y);

        x = eye[1].x;
        y = eye[1].y - 0.15f * b.height * 5;
        brow[1].set(x, y);

        x = eye[2].x + offset;
        y = eye[2].y - offset * 5;
        brow[2].set(x, y);

        setPoints(brow, insetStart, brow.length);
    }

    public void setEyeCorners( Bounds eyeBounds, boolean isLeft )
    {
        FacePoint[] eye = isLeft ? getLeftEyePoints() : getRightEyePoints();
        int insetStart = isLeft ? LEFT_EYE_START : RIGHT_EYE_START;

        // With eye bounds left 0, top 0, width 200 and height 100, y is 40. The left eye's corners
        // then fall at (20, 40) and (200/2 − 25, 40) = (75, 40), and the mirrored offsets from
        // centerX place the right eye.
        float y = eyeBounds.top + eyeBounds.height * 4f / 10f;
        if ( isLeft )
        {
            eye[0].set( eyeBounds.left + eyeBounds.width / 10, y );
            eye[2].set( eyeBounds.centerX() - eyeBounds.width / 8, y );
        } else {
            eye[0].set( eyeBounds.centerX() + eyeBounds.width / 8, y );
            eye[2].set( eyeBounds.right() - eyeBounds.width / 10, y );
        }
        eye[1].copyFrom( eye[0] );
        eye[1].add( eye[2] );
        eye[1].scale( .5f );

        eye[3].copyFrom( eye[1] );

        // move the middle points up and down by 30% of the eye width
        float yOffset = (float) ((eye[0].x - eye[2].x) * .3);

        eye[1].translate( 0, yOffset );
        eye[3].translate( 0, -yOffset );

        setPoints( eye, insetStart, eye.length );
    }

    /**
     * Positions default nose points around the centroid of the mouth points, sized from the mouth.
     */
    public void setDefaultNose()
    {
        FacePoint[] mouth = getMouthPoints();
        FacePoint[] nose_points = getNosePoints();

        // Width is 80% of the mouth's corner-to-corner span, and height is half the distance from
        // mouth point 2 to point 5 in y. A mouth spanning x 100 to 160 gives a width of 48, so the
        // side nose points sit 24 either side of the centroid.
        float width = (float) (0.8 * (mouth[4].x - mouth[0].x));
        float height = (float) (0.5 * (mouth[5].y - mouth[2].y));
        FacePoint center = centroid(mouth, 0, mouth.length);

        float cx = center.x;
        float cy = center.y;

        nose_points[0].set(cx - width / 2f, cy);
        nose_points[1].set(cx, cy - height / 2f);
        nose_points[2].set(cx + width / 2f, cy);
        nose_points[3].set(cx, cy + height / 2f);

        setPoints(nose_points, NOSE_START, nose_points.length);
    }

    public void updateEyeState( boolean isLeft )
    {
        FacePoint[] eyePoints = isLeft ? getLeftEyePoints() : getRightEyePoints();
        Bounds b = new Bounds();
        b.set( eyePoints );
        // Radius is a quarter of the larger side, truncated. A 42×18 eye gives 10.5, stored as 10.
        setEye( b.centerX(), b.centerY(), (int) (Math.max( b.width, b.height )/4f), isLeft );
    }


    public void setMouthBounds( Bounds mouthBounds )
    {
        FacePoint[] mouth = getMouthPoints();

        // The mouth takes 40% of the box width, centered horizontally. With box left 0, top 0,
        // width 100 and height 80: width 40, xShift 30, yShift 10, yShiftVert 76 − 10 = 66. Point
        // 0 lands at (30, 71), point 2 at (50, 67.7) and point 5 at (56.7, 76).
        float width = mouthBounds.width * .4f;
        float yShift = mouthBounds.height / 8f;
        float xShift = mouthBounds.left + (mouthBounds.width - width) / 2f;
        float yShiftVert = mouthBounds.top + mouthBounds.height * .95f - yShift;

        mouth[0].x = xShift;                // left
        mouth[0].y = yShiftVert + yShift / 2f;

        mouth[1].x = xShift + width / 3f;     // top left
        mouth[1].y = yShiftVert;

        mouth[2].x = xShift + width / 2f;     // top center
        mouth[2].y = yShiftVert + yShift / 6f;

        mouth[3].x = xShift + 2f / 3f * width; // top right
        mouth[3].y = mouth[1].y;

        mouth[4].x = xShift + width;         // right
        mouth[4].y = mouth[0].y;

        mouth[5].x = mouth[3].x;             // bottom right
        mouth[5].y = yShiftVert + yShift;

        mouth[6].x = mouth[1].x;             // bottom left
        mouth[6].y = mouth[5].y;

        setPoints( mouth, MOUTH_START, mouth.length );
    }

    /**
     * Creates a new face points copy of this object, will not be defined by a shared reference.
     * 
     * @return new FacePoints object
     */
    public FacePoints2 copy()
    {
        // The copy's integer bounds stay zero, because copyFrom does not carry them.
        FacePoints2 new_face = new FacePoints2();
        new_face.copyFrom(this);
        return new_face;
    }

    /**
     * Sets the tracker-provided face bounds from the first four coordinates.
     *
     * @param coordinates
     *            left, top, right and bottom of the face
     */
    public void setBoundsValues(int[] coordinates)
    {
        // Only the first four entries are used; any extras are ignored.
        if (coordinates.length < 4) {
            throw new IllegalArgumentException("Coordinates must contain 4 elements or more");
        }
        for (int i = 0; i < 4; i++) {
            bounds[i] = coordinates[i];
        }
    }


	/**
	 * Calculates the average distance from points to centroid.
	 * 
	 * @param points
	 *            Points to check
	 * @param insetStart
	 *            First point to use
	 * @param insetLength
	 *            Number of points to use
	 * @return average distance
	 */
	public static double meanDistanceToCentroid(FacePoint[] points, int insetStart, int insetLength)
	{
		// Points (0,0) and (4,0) have centroid (2,0), so the mean distance is 2.
		FacePoint centroid = centroid(points, insetStart, insetLength);
		double dist = 0;
		for (int i = insetStart, stop = insetStart+insetLength; i < stop; i++) {
			dist += centroid.distanceTo(points[i]);
		}
		return dist / insetLength;
	}

    /**
     * Averages a range of points.
     *
     * @param points
     *            Points to average
     * @param insetStart
     *            First point to use
     * @param count
     *            Number of points to use
     * @return centroid of the points
     */
    public static FacePoint centroid(FacePoint[] points, int insetStart, int count)
    {
        // Sums the coordinates of points [insetStart, insetStart + count) and divides by count.
        // (0,0) and (4,2) give (2,1).
        FacePoint centroid = new FacePoint();
        for (int i = insetStart, stop = insetStart+count; i < stop; i++)
        {
            centroid.add(points[i]);
        }
        centroid.divide( count );
        return centroid;
    }

    /**
     * Holds an eye center and an integer radius; the no-argument form starts at the origin with
     * radius 0.
     */
    public static class EyeState implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public EyeState()
        {
            this( 0,0,0 );
        }

        public EyeState(int x, int y, int r)
        {
            center = new FacePoint(x,y);
            radius = r;
        }

        public void copyFrom( EyeState esNew )
        {
            center.copyFrom( esNew.center );
            radius = esNew.radius;
        }

        public void scale( float s )
        {
            center.scale( s );
            // The compound assignment truncates the product back to int, so radius 7 scaled by 1.5
            // becomes 10.
            radius *= s;
        }
        public void translate( float tx, float ty )
        {
            // Only the center moves, since a translation leaves the size unchanged.
            center.translate( tx, ty );
        }

        public EyeState copy()
        {
            EyeState neyeState = new EyeState();
            neyeState.copyFrom(this);
            return neyeState;
        }

        /**
         * setEyeCenter changes this object in place, while getEyeCenter and copy hand out separate
         * objects.
         */
        public FacePoint center;
        public int radius;
    }

}
