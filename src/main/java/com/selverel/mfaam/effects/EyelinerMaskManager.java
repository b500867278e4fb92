/*
 * Draws an eyeliner mask into a bitmap the caller supplies: generateEyelinerMask clears it to
 * opaque black, maps the style code and isKajal flag to a set of shapes, paints each in one gray
 * and then calls MaskGenerator.blurGaussian. Shapes are placed by fractions of the image width and
 * height around the horizontal center line. With mirror set, each x fraction becomes 1 minus it,
 * and the sign of a width or offset picks whether a shape extends above or below that line.
 * Tapered strokes sample a Path into points, while filled bands and wings use quadratic curves
 * whose control points are solved so the curve passes through a chosen height. The segment count,
 * maximum width, x bounds and contour are rebuilt on every generateEyelinerMask call and read back
 * through getContour and getXBounds.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.Log;

/**
 * Eyeliner Mask Manager
 */

public class EyelinerMaskManager{

    private final String TAG= EyelinerMaskManager.class.getSimpleName();
    /**
     * Opaque gray used by every shape drawn here; the background is cleared to opaque black, so
     * before the blur the mask holds just these two levels.
     */
    final private static int MASK_GRAY=0xFFCCCCCC;

    //contour of lower eyelid
    //We will assume this curve is simple, that is it may be represented
    //by a single curve y=f(x)
    private int[] mContour;

    //left and right bounds of the eyeliner curve
    private int[] mXBounds;

    //X bounds, represented as relative fraction of the image width
    private final float XBOUND_START_RATIO = 0.250f;
    private final float XBOUND_END_RATIO = 0.750f;

    //X bounds for the default eyeliner lines (outer eyeliner)
    private final float XBOUND_DEFAULT_START_RATIO = 0.15f;
    /**
     * Read only by the standard-eye branch of drawEyeLineContour: the band starts at 0.15 of the
     * width, passes its mid width at 0.7 and ends at 0.75.
     */
    private final float XBOUND_DEFAULT_MID_RATIO = 0.7f;
    private final float XBOUND_DEFAULT_END_RATIO = 0.75f;

    //X bound for kajal style eyeliner
    private final float XBOUND_KAJAL_START_RATIO = 0.16f;

    //Y pos represented as relative fraction of the image height
    private final float Y_RATIO=0.5f;

    //number of line segments to draw
    private int numLineSegments=20;
    //width of eyeliner line
    private float minWidth=1;
    /**
     * maxWidth is overwritten by updateLineWidth on each generateEyelinerMask call, so 3 is only
     * its value before the first call; the plain eye line tapers from minWidth up to maxWidth.
     */
    private float maxWidth=3;

    // stores the width at the start, mid, and end of the smooth curve one draws for outer line
    private float minDefaultWidth = 0;
    /**
     * The mid width of 9 exceeds the end width of 5, so the band bulges near 0.7 of the width and
     * thins again by 0.75.
     */
    private float midDefaultWidth = 9;
    private float maxDefaultWidth = 5;

    // stores the width at the start, mid, and end of the smooth curve one draws for kajal style
    private float minKajalWidth = 10;
    /**
     * The wings drawn after a kajal band start with an edge maxKajalWidth tall, so they continue
     * the band's end thickness.
     */
    private float maxKajalWidth = 25;

    //simple point with float coordinates
    static class FloatPoint {
        float x;
        float y;
        public FloatPoint(float px, float py) {
            x = px;
            y = py;
        }
        public float getX(){
            return x;
        }
        public float getY(){
            return y;
        }
    }

    //converts curve into number of points based on numLineSegments
    private FloatPoint[] getPoints(Path path){
        // When the image is under 8 px wide, numLineSegments is 0. The array then holds a single
        // point and drawCurveFade draws nothing.
        FloatPoint[] points = new FloatPoint[numLineSegments + 1];
        PathMeasure pm = new PathMeasure(path,false);
        float len = pm.getLength();
        float delta = len/numLineSegments;
        float []pos = new float[2];
        // Samples start at distance 0, step by len / numLineSegments and end at the path's end
        // point. A zero-length path leaves every entry null, which drawCurveFade cannot draw.
        for (int i =0;len>0&&i<=numLineSegments;i++) {
            // Using len for the last sample, rather than i*delta, keeps float rounding from
            // leaving the final point short of the path end.
            float dis = (i < numLineSegments) ? i*delta : len;
            // getPosTan writes x and y into pos; the tangent is not needed, so null is passed for
            // it.
            pm.getPosTan(dis, pos, null);
            points[i] = new FloatPoint(pos[0],pos[1]);
        }
       return points;
    }

    //clears the image and draws the eyeliner mask for the given style into it
    public void generateEyelinerMask(Bitmap image, int style, int thickness, boolean isKajal, boolean mirror) {

        Log.d("EyelinerMaskManager","linerOption="+style);
        //determine which shapes to draw
        boolean drawDefaultTail = false;
        boolean drawTriangleTail = false;
        boolean drawShortWing = false;
        boolean drawTriangleWing = false;
        boolean drawCurlWing = false;
        boolean drawKajal = false;
        boolean drawThickWing = false;
        boolean drawEyeLine = false;
        boolean drawDefaultStandardEye = false;
        boolean drawCustomKajalEye = false;

        // Must run before any drawing: it sets numLineSegments, which getPoints divides by, and
        // maxWidth, which the plain eye line uses. Example: a 160×240 image with thickness 10
        // gives 20 segments and maxWidth 3·240/24 + 6 = 36.
        updateLineWidth(image, thickness);

        // Some codes draw only for one value of isKajal: -2 draws only when it is false, and 1, 5
        // and 9 only when it is true. Codes 3 and 8 both select the triangle wing. When nothing is
        // selected the result is still a cleared, blurred black mask. Any code not listed draws
        // the plain eye line, plus the default tail when isKajal is true.
        switch (style) {
            case -2:
                if (!isKajal) {
                    drawCustomKajalEye = true;
                    drawEyeLine = true;
                }
                break;
            case -1:
                drawCustomKajalEye = true;
                drawEyeLine = true;
                break;
            case 1:
                if (isKajal) {
                    drawDefaultStandardEye = true;
                    drawEyeLine = true;
                }
                break;
            case 2:
                drawDefaultTail = true;
                break;
            case 3:
                drawTriangleWing = true;
                break;
            case 4:
                drawTriangleTail = true;
                break;
            case 5:
                if (isKajal)
                    drawThickWing = true;
                break;
            case 6:
                drawKajal = true;
                break;
            case 7:
                drawShortWing = true;
                break;
            case 8:
                drawTriangleWing = true;
                break;
            case 9:
                if (isKajal)
                    drawCurlWing = true;
                break;
            default:
                drawEyeLine = true;
                if (isKajal)
                    drawDefaultTail = true;
                break;
        }

        Canvas canvas = new Canvas(image);
        // Fills the whole bitmap with opaque black, so nothing from an earlier call survives under
        // the new shapes.
        canvas.drawARGB(255, 0, 0, 0);

        // setXBounds must come before setContour, which reads mXBounds.
        setXBounds(image,mirror);
        setContour(image,mirror, isKajal);
        if (drawEyeLine) {
            drawEyeLineContour(image, mirror, drawDefaultStandardEye, drawCustomKajalEye);
        }
        // With isKajal true, widths and offsets are positive, so shapes rise above the center line
        // because canvas y grows downward. The false branches pass negated values to draw the same
        // kind of shape below it.
        if (drawDefaultTail) {
            if (isKajal)
            {
                drawEyelineContour(image,mirror,0.15f,0.45f,0.75f,0,20,15);
                drawCornerCurveCustom(image,mirror,0.75f,0.80f,0.40f,0.95f,0.35f, 15,10);
            }
            else {
                float height = image.getHeight();
                drawEyelineContour(image,mirror,0.6f,0.67f,0.75f,0,-6,-10);
                // drawCornerCurveCustom multiplies y ratios back by the height, so a pixel shift
                // is folded into the ratio: for height 200, (80+15)/200 = 0.475 becomes 95 px.
                drawCornerCurveCustom(image,mirror,0.75f,0.80f,(0.40f*height+10+5)/height,0.95f,0.35f, -10,-5);
            }
        }
        if (drawTriangleTail) {
            if (isKajal)
            {
                drawEyelineContour(image,mirror,0.12f,0.435f,0.75f,5,10,15);
                drawCornerCurveCustom(image,mirror,0.75f,0.85f,0.40f,0.90f,0.35f, 15,10);
            }
            else {
                float height = image.getHeight();
                drawEyelineContour(image,mirror,0.10f,0.425f,0.75f,-5,-7,-10);
                // The triangle's edge at 0.75 of the width runs from the center down 10 px,
                // matching the band's end width of -10, and its tip sits at 0.85 of the width and
                // 0.40 of the height.
                drawTriangleCustom(image,mirror,0.75f,(0.5f*height+10)/height,0.85f,0.40f,0.75f,0.5f);
            }
        }
        if (drawThickWing) {
            drawEyelineContour(image,mirror,0.15f,0.5f,0.75f,0,10,15);
            drawCornerCurveCustom(image,mirror,0.75f,0.85f,0.40f,0.99f,0.35f, 15,10);
        }
        if (drawKajal) {
            float height = image.getHeight();
            // Half the end width (12.5 px); it sets how far the wing's upper curve dips below the
            // start edge.
            float kajalCornerLength = maxKajalWidth / 2f;
            if (isKajal) {
                drawEyelineContour(image,mirror,XBOUND_KAJAL_START_RATIO,0.45499998f,0.75f,minKajalWidth,(minKajalWidth+maxKajalWidth)/2,maxKajalWidth);
                // The wing starts 25 px above center at 0.75 of the width, flush with the band's
                // end. Its upper curve passes through 0.5h - 12.5, its lower curve through (0.5h -
                // 12.5) + 12.5 = 0.5h, and it ends at (0.99w, 0.5h).
                drawCornerCurveCustom(image,mirror,0.75f,0.87f,(0.50f*height-kajalCornerLength)/height,0.99f,0.50f, maxKajalWidth,kajalCornerLength);
            }
            else {
                drawEyelineContour(image,mirror,XBOUND_KAJAL_START_RATIO,0.45499998f,0.75f,-minKajalWidth,-(minKajalWidth+maxKajalWidth)/2,-maxKajalWidth);
                drawCornerCurveCustom(image,mirror,0.75f,0.87f,(0.50f*height+kajalCornerLength)/height,0.99f,0.50f, -maxKajalWidth,-kajalCornerLength);
            }
        }
        if (drawShortWing) {
            if (isKajal)
            {
                drawEyelineContour(image,mirror,0.10f,0.425f,0.75f,0,25,20);
                drawCornerCurveCustom(image,mirror,0.75f,0.87f,0.35f,0.99f,0.20f, 20,10);
            }
            else {
                drawEyelineContour(image,mirror,0.10f,0.425f,0.75f,0,-15,0);
            }
        }
        if (drawTriangleWing) {
            if (isKajal)
            {
                drawEyelineContour(image,mirror,0.10f,0.425f,0.75f,0,20,25);
                float height = image.getHeight();
                // For height 200 the points are (0.75w, 75), (0.85w, 100) and (0.75w, 100), giving
                // a vertical 25 px edge that matches the band's end width of 25.
                drawTriangleCustom(image,mirror,0.75f,(0.5f*height-25)/height,0.85f,0.5f,0.75f,0.5f);
            }
            else {
                drawEyelineContour(image,mirror,0.10f,0.425f,0.75f,0,-10,-15);
                float height = image.getHeight();
                drawTriangleCustom(image,mirror,0.75f,(0.5f*height+15)/height,0.85f,0.5f,0.75f,0.5f);
            }
        }
        if (drawCurlWing) {
            drawEyelineContour(image,mirror,0.1f,0.5f,0.75f,0,15,10);
            float h = image.getHeight();
            // Three wings share the same 10 px start edge at 0.75 of the width and fan out to tips
            // at 0.5, 0.37 and 0.2 of the height.
            drawCornerCurveCustom(image,mirror,0.75f,0.83f,(0.5f*h -5)/h,0.93f,0.5f, 10,7);
            drawCornerCurveCustom(image,mirror,0.75f,0.83f,0.4f,0.93f,0.37f, 10,7);
            drawCornerCurveCustom(image,mirror,0.75f,0.83f,0.35f,0.93f,0.2f, 10,7);
        }
        // Runs last so it sees every shape drawn above.
        MaskGenerator.blurGaussian(image,11);
    }

    private void updateLineWidth(Bitmap image, int thickness) {
        float xDim = image.getWidth();
        float yDim = image.getHeight();
        // The cast applies to xDim before the integer division, so widths 0 to 7 give 0 segments
        // and 160 gives 20.
        numLineSegments = (int)xDim/8;
        // Example: height 240 and thickness 5 give 30 + 3 = 33.
        maxWidth = 3*yDim/24f + thickness*3f/5f;
    }


    /**
     * Every column gets image.getHeight()/2, rounded down by integer division, so a height of 101
     * yields 50 throughout.
     */
    private void setContour(Bitmap image, boolean mirror, boolean isKajal) {
        mContour = new int[image.getWidth()];
        float deltaWidth = maxWidth-minWidth; //maximum change in line width
        float deltaXBounds = mXBounds[1] - mXBounds[0]; //maximum change in bounds
        for (int i = 0; i < mContour.length; i++) {
            mContour[i] = image.getHeight()/2;
        }
    }

    private void setXBounds(Bitmap image, boolean mirror) {
        mXBounds = new int[2];
        // Example for width 200: the margin is 20, giving bounds [30, 150] without mirror and [50,
        // 170] with it, so the margin widens the lower bound in one case and the upper bound in
        // the other.
        float triangleLength = 0.10f*image.getWidth(); //extra margin on the tail side
        if (mirror)
        {
            mXBounds[0] = (int)Math.floor((image.getWidth()*1.0f)*XBOUND_START_RATIO);
            mXBounds[1] = (int)Math.ceil(triangleLength+(image.getWidth()*1.0f)*XBOUND_END_RATIO);
        }
        else
        {
            mXBounds[0] = (int)Math.floor((image.getWidth()*1.0f)*XBOUND_START_RATIO-triangleLength);
            mXBounds[1] = (int)Math.ceil((image.getWidth()*1.0f)*XBOUND_END_RATIO);
        }
    }

    //returns the contour as an array of ints
    public int[] getContour() {
        // The array is null until generateEyelinerMask has run; clone hands out a copy, so callers
        // cannot alter the stored contour.
        return mContour.clone();
    }

    //returns the X bounds as an array of two ints
    public int[] getXBounds() {
        return mXBounds.clone();
    }

    /**
     * Strokes the path as a chain of straight segments between sampled points, with round caps
     * covering the joints. The width rises linearly per segment, so the stroke widens toward the
     * path's end. Example: 20 segments from 10 to 25 give 10.75 on the first segment.
     */
    private void drawCurveFade(Bitmap image, Path path, float minWidth, float maxWidth){
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(MASK_GRAY);
        paint.setAntiAlias(true);

        FloatPoint[] points = getPoints(path);
        Canvas canvas = new Canvas(image);
        float width =  minWidth;
        for(int i =0;i<points.length-1;i++) {
            // The width is set before each segment is drawn, so the last segment reaches
            // maxWidth.
            width = minWidth + (1.0f * (i + 1) / (points.length - 1)) * (maxWidth - minWidth);
            paint.setStrokeWidth(width);
            canvas.drawLine(points[i].getX(), points[i].getY(),
                    points[i+1].getX(), points[i+1].getY(), paint);
        }
    }

    /**
     * Fills a band whose bottom edge is the straight line at midYPx and whose top edge rises
     * minWidth at startXPx and maxWidth at endXPx, bulging to midWidth near midXPx. Negative
     * widths put the band below the line.
     */
    private void drawDefaultCurveFade(Bitmap image, float minWidth, float midWidth,
                                      float maxWidth, float startXPx, float midXPx, float endXPx,
                                      float midYPx) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(0);
        paint.setColor(MASK_GRAY);
        paint.setAntiAlias(true);
        // In mirror mode start and end lie to the right and left, but both differences are
        // negative, so the fraction stays between 0 and 1.
        float fracMidX = (midXPx-startXPx)/(endXPx-startXPx);
        float startYPx = midYPx - minWidth;
        float endYPx = midYPx - maxWidth;
        Path path = new Path();

        // draws a triangular like shape using quadTo with the vertex slightly off centered from center
        path.moveTo(endXPx, midYPx);
        path.lineTo(startXPx, midYPx);
        path.lineTo(startXPx, startYPx);
        // Solves the quadratic Bezier equation at t = fracMidX so that the curve's y there is
        // midYPx - midWidth. The x fraction stands in for t. midXPx must lie strictly between
        // start and end, or the denominator is zero.
        float controlPtY = (midYPx-midWidth-(1-fracMidX)*(1-fracMidX)*startYPx-fracMidX*fracMidX*endYPx)/
                (2f*fracMidX*(1-fracMidX));
        path.quadTo(midXPx, controlPtY, endXPx, endYPx);
        path.close();

        Canvas canvas = new Canvas(image);
        canvas.drawPath(path,paint);
    }

    /**
     * Fills a wedge: its bottom edge lies at midYPx + length/2, its right side is length tall at
     * endXPx, and its left side is width tall at startXPx.
     */
    private void drawDefaultInner(Bitmap image, float width, float length, float startXPx,
                                  float endXPx, float midYPx) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(0);
        paint.setColor(MASK_GRAY);
        paint.setAntiAlias(true);
        Path path = new Path();
        // draws a closed quadrilateral between startXPx and endXPx
        path.moveTo(startXPx,midYPx+length/2f);
        path.lineTo(endXPx,midYPx+length/2f);
        path.lineTo(endXPx,midYPx-length/2f);
        path.lineTo(startXPx,midYPx+length/2f-width);
        path.close();
        Canvas canvas = new Canvas(image);
        canvas.drawPath(path,paint);
    }

    /**
     * Fixed-ratio form of the overload below, with start, mid and end at 0.15, 0.7 and 0.75 of the
     * width, mirrored to 0.85, 0.3 and 0.25.
     */
    private void drawEyelineContour(Bitmap image, boolean mirror, float minWUser, float midWUser, float maxWUser) {
        float imageWidth = image.getWidth();
        drawDefaultCurveFade(image,minWUser, midWUser, maxWUser,
                mirror ? imageWidth*0.85f : imageWidth*0.15f,
                mirror ? imageWidth*0.3f : imageWidth*0.7f,
                mirror ? imageWidth*.25f : imageWidth*.75f,
                image.getHeight() * Y_RATIO);
    }

    /**
     * Converts width ratios to pixels, replacing each with 1 minus it when mirror is set, and
     * draws the band on the vertical center of the image.
     */
    private void drawEyelineContour(Bitmap image, boolean mirror, float startXRatio, float midXRatio,
                                    float endXRatio, float minWUser, float midWUser, float maxWUser) {
        float imageWidth = image.getWidth();
        drawDefaultCurveFade(image,minWUser, midWUser, maxWUser,
                mirror ? imageWidth * (1-startXRatio) : imageWidth*startXRatio,
                mirror ? imageWidth * (1-midXRatio) : imageWidth*midXRatio,
                mirror ? imageWidth * (1-endXRatio) : imageWidth*endXRatio,
                image.getHeight() * Y_RATIO);
    }

    private void drawEyeLineContour(Bitmap image, boolean mirror, boolean drawDefaultStandardEye, boolean drawCustomKajalEye) {
        // set initial bounds for line contour
        Path eyeLowerBoundPath = new Path();
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();
        // drawCurveFade widens toward the path's end, so the path runs left to right normally and
        // right to left when mirrored. Either way the thick end is at the outer corner, and the
        // kajal start at 0.84 is 1 - 0.16.
        if (mirror) {
            if (drawCustomKajalEye) {
                // mirrored kajal start ratio
                eyeLowerBoundPath.moveTo(0.84000003f * imageWidth, imageHeight * Y_RATIO);
                eyeLowerBoundPath.lineTo(imageWidth * XBOUND_START_RATIO, imageHeight * Y_RATIO);
            }
            else {
                eyeLowerBoundPath.moveTo(imageWidth*XBOUND_END_RATIO,imageHeight*Y_RATIO);
                eyeLowerBoundPath.lineTo(imageWidth*XBOUND_START_RATIO,imageHeight*Y_RATIO);
            }
        } else {
            if (drawCustomKajalEye) {
                eyeLowerBoundPath.moveTo(XBOUND_KAJAL_START_RATIO * imageWidth, imageHeight * Y_RATIO);
                eyeLowerBoundPath.lineTo(imageWidth*XBOUND_END_RATIO, imageHeight * Y_RATIO);
            }
            else {
                eyeLowerBoundPath.moveTo(imageWidth * XBOUND_START_RATIO, imageHeight * Y_RATIO);
                eyeLowerBoundPath.lineTo(imageWidth * XBOUND_END_RATIO, imageHeight * Y_RATIO);
            }
        }
        // draw the line in its custom shape
        // if default
        if (drawDefaultStandardEye) {
            // This branch ignores eyeLowerBoundPath and draws a filled band with the default
            // widths instead.
            float minWUser = minDefaultWidth;
            float midWUser = midDefaultWidth;
            float maxWUser = maxDefaultWidth;
            float startXPx = mirror ? imageWidth*(1-XBOUND_DEFAULT_START_RATIO) : imageWidth*XBOUND_DEFAULT_START_RATIO;
            float middleXPx = mirror ? imageWidth*(1-XBOUND_DEFAULT_MID_RATIO) : imageWidth*XBOUND_DEFAULT_MID_RATIO;
            float endXPx = mirror ? imageWidth*(1-XBOUND_DEFAULT_END_RATIO) : imageWidth*XBOUND_DEFAULT_END_RATIO;
            float midYPx = imageHeight * Y_RATIO;
            drawDefaultCurveFade(image,minWUser,midWUser,maxWUser,startXPx,middleXPx,endXPx,midYPx);
        }
        // if custom kajal mode
        else if (drawCustomKajalEye){
            drawCurveFade(image,eyeLowerBoundPath, minKajalWidth, maxKajalWidth);
        }
        // else plain line
        else {
            drawCurveFade(image,eyeLowerBoundPath, minWidth, maxWidth);
        }
    }

    /**
     * Absolute value of a float; zero, including negative zero, is returned unchanged.
     */
    private static float fabs(float a) {
        if (a >= 0) {
            return a;
        }
        return -a;
    }

    /**
     * Fills the path with anti-aliasing; an open contour is filled as if closed back to its start.
     */
    private void drawPathCustom(Bitmap image, Path path){
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(0);
        paint.setColor(MASK_GRAY);
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(image);
        canvas.drawPath(path,paint);


    }

    /**
     * Only x ratios are mirrored; y ratios become pixels directly from the image height.
     */
    private void drawTriangleCustom(Bitmap image, boolean mirror, float point1X, float point1Y,
                                    float point2X, float point2Y, float point3X, float point3Y) {
        Path path = new Path();
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();

        float point2XPx = mirror ? (1-point2X)*imageWidth : point2X*imageWidth;
        float point2YPx = imageHeight*point2Y;
        float point3XPx = mirror ? (1-point3X)*imageWidth : point3X*imageWidth;
        float point3YPx = imageHeight*point3Y;

        path.moveTo(mirror ? (1-point1X)*imageWidth : point1X*imageWidth, imageHeight*point1Y);
        path.lineTo(point2XPx,point2YPx);
        path.lineTo(point3XPx, point3YPx);
        path.close();

        drawPathCustom(image, path);
    }

    /**
     * Fills a wing between two quadratic curves. The upper curve runs from a start point
     * startLenOffsetPx above the center to the end point. The lower curve runs back to the center
     * line at the start x. The fill closes the shape along the start edge.
     */
    private void drawCornerCurveCustom( Bitmap image, boolean mirror, float startXRatio, float ctrlXRatio,
                                        float ctrlYRatio, float endXRatio, float endYRatio, float startLenOffsetPx,
                                        float midLenOffsetPx ) {
        Path path = new Path();
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();

        // converting the ratios into px
        float startXPx = mirror ? (1-startXRatio)*imageWidth : startXRatio*imageWidth ;
        float startYPx = 0.50f*imageHeight - startLenOffsetPx;
        float ctrlXPx = mirror ? (1-ctrlXRatio)*imageWidth : ctrlXRatio*imageWidth ;
        float ctrlYPx = ctrlYRatio*imageHeight;
        float midCtrlYPx = ctrlYPx + midLenOffsetPx;
        float endXPx = mirror ? (1-endXRatio)*imageWidth : endXRatio*imageWidth ;
        float endYPx = endYRatio*imageHeight;
        float midYPx = 0.5f*imageHeight;

        // Example with 200×200, start 0.75, ctrl 0.80, end 0.95: (160-150)/(190-150) = 0.25.
        float ctrlPtFrac = (ctrlXPx-startXPx)/(endXPx-startXPx);
        // Chooses the upper control point so the curve passes through ctrlYPx at the x fraction.
        // Continuing the example with startY 85, ctrlY 80 and endY 70: (80 - 47.81 - 4.375)/0.375
        // ≈ 74.17.
        float upCtrlPtY = (ctrlYPx-(1-ctrlPtFrac)*(1-ctrlPtFrac)*startYPx-ctrlPtFrac*ctrlPtFrac*endYPx)/
                (2f*ctrlPtFrac*(1-ctrlPtFrac));
        // The lower curve runs from end to start, so weighting midYPx by (1 - f)² puts its chosen
        // point at the same fraction from the start. In the example, a target of 90 gives (90 -
        // 56.25 - 4.375)/0.375 ≈ 78.33.
        float downCtrlPtY = (midCtrlYPx-(1-ctrlPtFrac)*(1-ctrlPtFrac)*midYPx-ctrlPtFrac*ctrlPtFrac*endYPx)/
                (ctrlPtFrac*(2*(1-ctrlPtFrac)));

        // draws quadrilateral with two small curves
        path.moveTo(startXPx, startYPx);
        path.quadTo(ctrlXPx, upCtrlPtY, endXPx, endYPx);
        path.quadTo(ctrlXPx,downCtrlPtY, startXPx, midYPx);
        drawPathCustom(image, path);


    }

    /**
     * Builds a short straight lead-in along the center line at the inner bound, then a quadratic
     * flick outward that ends longOffsetYPx above the center. The mirrored form reflects it about
     * XBOUND_START_RATIO rather than flipping each ratio.
     */
    private void drawCornerCurve(Bitmap image, boolean mirror, float offsetXRatio,
                                 float offsetYRatio, float longOffsetXRatio, float longOffsetYRatio) {
        Path path = new Path();
        // The lead-in length, 1% of the width, gives the stroke a starting direction along the
        // center line before the curve.
        float sharpness = 0.01f;
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();
        float offsetXPx = imageWidth*offsetXRatio;
        float offsetYPx = imageHeight*offsetYRatio;
        float longOffsetXPx = imageWidth*longOffsetXRatio;
        float longOffsetYPx = imageHeight*longOffsetYRatio;

        if (mirror)
        {
            // draws small curve near the tail portion of lower eyelid
            path.moveTo(sharpness*imageWidth+XBOUND_START_RATIO*imageWidth,Y_RATIO*imageHeight);
            path.lineTo(XBOUND_START_RATIO*imageWidth,Y_RATIO*imageHeight);
            path.quadTo(XBOUND_START_RATIO*imageWidth-offsetXPx,Y_RATIO*imageHeight+offsetYPx,
                    XBOUND_START_RATIO*imageWidth-longOffsetXPx,Y_RATIO*imageHeight-longOffsetYPx);
        }
        else {
            path.moveTo(XBOUND_END_RATIO*imageWidth-sharpness*imageWidth,Y_RATIO*imageHeight);
            path.lineTo(XBOUND_END_RATIO*imageWidth,Y_RATIO*imageHeight);
            path.quadTo(XBOUND_END_RATIO*imageWidth+offsetXPx,Y_RATIO*imageHeight+offsetYPx,
                    XBOUND_END_RATIO*imageWidth+longOffsetXPx,Y_RATIO*imageHeight-longOffsetYPx);
        }
        // The widths are passed in reverse, so this stroke starts at maxWidth and thins to
        // minWidth at the tip.
        drawCurveFade(image,path,maxWidth,minWidth);
    }
}
