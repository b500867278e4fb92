/*
 * Wraps a face bounding rectangle, built either from an android Rect or from a four-element int
 * array in left, top, right, bottom order, and can turn it back into that array. isValid gates
 * toIntArray, which yields null for a missing, empty or negative-edged box.
 */
package com.selverel.libs.livefacetracking.container;

import android.graphics.Rect;

public class FaceTrackingFaceBox {

    public Rect faceBoxRect;

    /**
     *      ------SHIFT--WIDTH-->(right)
     *     |                                 (WIDTH/HEIGHT is referred to the face box width/height,
     *   SHIFT                              not the actual image size!)
     *    HEIGHT
     *     |
     *     |
     *     v
     *  (bottom)
     */
    public FaceTrackingFaceBox(Rect faceBoxRect) {
        this.faceBoxRect = faceBoxRect;
    }

    /**
     * An array that is null or not exactly four long leaves the rectangle null, so isValid later
     * reports false.
     */
    public FaceTrackingFaceBox(int[] faceBox) {
        if (faceBox == null || faceBox.length != 4) {
            faceBoxRect = null;
        } else {
            // Order is left, top, right, bottom, e.g. {10, 20, 110, 140} gives a 100 by 120 box.
            faceBoxRect = new Rect(faceBox[0], faceBox[1], faceBox[2], faceBox[3]);
        }
    }

    public boolean isValid() {
        return  faceBoxRect != null &&
                !faceBoxRect.isEmpty() &&
                faceBoxRect.width() > 0 &&
                faceBoxRect.height() > 0 &&
                faceBoxRect.left >= 0 &&
                faceBoxRect.right >= 0;
    }

    public FaceTrackingFaceBox deepCopy() {
        return new FaceTrackingFaceBox(new Rect(faceBoxRect));
    }

    public int[] toIntArray() {
        if(isValid()) {
            return new int[]{faceBoxRect.left,faceBoxRect.top,faceBoxRect.right,faceBoxRect.bottom};
        }else {
            return null;
        }
    }
}
