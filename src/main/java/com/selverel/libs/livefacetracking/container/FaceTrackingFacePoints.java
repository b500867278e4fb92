/*
 * Holds a flat float array of face point coordinates; validity only means the array exists, and
 * deepCopy clones the array so the copy shares nothing with the source.
 */
package com.selverel.libs.livefacetracking.container;

public class FaceTrackingFacePoints {

    public float[] data;

    public FaceTrackingFacePoints(float[] facePointsData) {
        this.data = facePointsData;
    }

    public boolean isValid() {
        return data!=null;
    }

    FaceTrackingFacePoints deepCopy() {
        return new FaceTrackingFacePoints(
                data!=null ? data.clone() : null
        );
    }
}
