/*
 * Plain holder for a detection outcome: a detected flag, the image width, height and angle, and a
 * list of ProductEntry items named faces.
 */
package com.selverel.makeup.base.data;

import java.util.ArrayList;

public class FaceDetectResult {
    public boolean detected;

    public int width;
    public int height;
    public int angle;
    
    public ArrayList<ProductEntry> faces = new ArrayList<ProductEntry>();    
}
