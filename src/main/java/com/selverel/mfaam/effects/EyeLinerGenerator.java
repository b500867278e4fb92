/*
 * Builds an Android Path from a flat x,y array. It starts at point 0, curves to point 1, then
 * curves to point 2. Both control points sit at point 1's height, so the curve arrives at and
 * leaves point 1 horizontally. The array must hold at least 8 floats, since four points are read.
 * One method returns the open path, the other a PathMeasure of it closed.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.selverel.mfaam.utils.Vector2DC;

public class EyeLinerGenerator {
    
    public static Bitmap mLeftLastEyeLinerBitmap;
    public static Bitmap mRightLastEyeLinerBitmap;
    
    public static PathMeasure getContourPathMeasure(float []pts, boolean isRecolored) {
        Vector2DC cps[] = new Vector2DC[4];
        
        final int ptLen = cps.length;
        final int coordsNum = 2;
        for(int i = 0; i < ptLen; i++) {
            cps[i] = new Vector2DC(pts[i*coordsNum], pts[i*coordsNum+1]);
        }
        
        Path contourPath = new Path();
        
        //draw the path
        contourPath.moveTo(cps[0].x, cps[0].y);
        // The control point is horizontally midway between points 0 and 1, at point 1's y; from
        // (0,10) to (20,0) it is (10,0).
        contourPath.quadTo(
                (cps[0].x + cps[1].x) / 2, cps[1].y,
                cps[1].x, cps[1].y);
        contourPath.quadTo(
                (cps[1].x + cps[2].x)/2, cps[1].y,
                cps[2].x, cps[2].y);
        // Closing adds the straight return from point 2 to point 0, so the measured length
        // includes it.
        contourPath.close();
        PathMeasure pm = new PathMeasure(contourPath, true);
        return pm;
    }
    
    /**
     * The same curve as getContourPathMeasure, left open for stroking.
     */
    public static Path getContourPath(float []pts, boolean isRecolored) {
        Vector2DC cps[] = new Vector2DC[4];
        
        final int ptLen = cps.length;
        final int coordsNum = 2;
        for(int i = 0; i < ptLen; i++) {
            cps[i] = new Vector2DC(pts[i*coordsNum], pts[i*coordsNum+1]);
        }
        
        Path contourPath = new Path();
        
        //draw the path
        contourPath.moveTo(cps[0].x, cps[0].y);
        contourPath.quadTo(
                (cps[0].x + cps[1].x) / 2, cps[1].y,
                cps[1].x, cps[1].y);
        contourPath.quadTo(
                (cps[1].x + cps[2].x)/2, cps[1].y,
                cps[2].x, cps[2].y);
        return contourPath;
    }
}
