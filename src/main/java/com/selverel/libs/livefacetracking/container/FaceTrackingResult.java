/*
 * Bundles one tracking outcome: the frame that was processed, a detection flag, the measured rate,
 * and face points, box and rotation. Trackers fill it through the array-taking constructors, which
 * wrap the arrays in the container types; consumers check isEmpty and isFaceTrackResultValid
 * before reading components. shallowCopy shares every component, deepCopy duplicates every
 * component, and cloneOrCopyTo writes into an existing result while reusing its frame buffer.
 */
package com.selverel.libs.livefacetracking.container;

public class FaceTrackingResult {

    /**
     * Stays 0.0 for results made by the no-argument constructor.
     */
    public double faceTrackingFPS = 0.0;
    public FaceTrackingFrame frame;

    public boolean faceDetected = false;

    public FaceTrackingFacePoints facePoints;
    public FaceTrackingFaceBox faceBox;
    public FaceTrackingFaceRotation faceRotation;

    /**
     * All component fields stay null, so isEmpty returns true.
     */
    public FaceTrackingResult() {
    }

    public FaceTrackingResult(FaceTrackingFrame frame, boolean faceDetected, double fps, FaceTrackingFacePoints facePoints, FaceTrackingFaceBox faceBox, FaceTrackingFaceRotation faceRotation) {
        this.frame = frame;
        this.faceTrackingFPS = fps;
        this.faceDetected = faceDetected;
        this.facePoints = facePoints;
        this.faceBox = faceBox;
        this.faceRotation = faceRotation;
    }

    /**
     * The rotation array is stored by reference while the box array is read into a new Rect; a
     * null or wrong-length array gives a component that reports invalid rather than a null field.
     */
    public FaceTrackingResult(FaceTrackingFrame frame, boolean faceDetected, double fps, FaceTrackingFacePoints facePoints, int[] faceBox, float[] faceRotation) {
        this.frame = frame;
        this.faceTrackingFPS = fps;
        this.faceDetected = faceDetected;
        this.facePoints = facePoints;
        this.faceBox = new FaceTrackingFaceBox(faceBox);
        this.faceRotation = new FaceTrackingFaceRotation(faceRotation);
    }

    /**
     * The frame is built from raw pixel fields, so its orientation is ROTATE0_FLIP, and the pixel
     * array is held by reference.
     */
    public FaceTrackingResult(int frameWidth, int frameHeight, byte[] framePixelData, FaceTrackingFrame.FrameFormat frameFormat, double fps, boolean faceDetected, FaceTrackingFacePoints facePoints, int[] faceBox, float[] faceRotation) {
        this.frame = new FaceTrackingFrame(frameWidth, frameHeight, framePixelData, frameFormat);
        this.faceTrackingFPS = fps;
        this.faceDetected = faceDetected;
        this.facePoints = facePoints;
        this.faceBox = new FaceTrackingFaceBox(faceBox);
        this.faceRotation = new FaceTrackingFaceRotation(faceRotation);
    }

    /**
     * Empty means there is no valid frame; it says nothing about whether a face was found.
     */
    public boolean isEmpty() {
        return frame == null || !frame.isValid();
    }

    /**
     * Requires a valid frame, a detection and valid points, rotation and box, e.g. a result with
     * faceDetected true but a box built from a three-element array still fails.
     */
    public boolean isFaceTrackResultValid() {
        return !isEmpty() &&
                faceDetected &&
                facePoints != null && facePoints.isValid() &&
                faceRotation != null && faceRotation.isValid() &&
                faceBox != null && faceBox.isValid();
    }

    /**
     * for conditional copy (i.e. buffering last valid results), use only
     * when FaceTrackingResult keeps immutable.
     * @return a new FaceTrackingResult with referenced components
     */
    public FaceTrackingResult shallowCopy() {
        return new FaceTrackingResult(
                frame,
                faceDetected,
                faceTrackingFPS,
                facePoints,
                faceBox,
                faceRotation
        );
    }

    /**
     * Each null component stays null; an invalid frame becomes a blank frame rather than null.
     */
    public FaceTrackingResult deepCopy() {
        return new FaceTrackingResult(
            frame!=null ? frame.deepCopy():null,
            faceDetected,
            faceTrackingFPS,
            facePoints!=null ? facePoints.deepCopy():null,
            faceBox!=null ? faceBox.deepCopy():null,
            faceRotation!=null ? faceRotation.deepCopy():null
        );
    }

    /**
     * Copies this result into the given one. The frame's byte content is copied into the
     * destination's existing frame where possible; a deep copy of the frame is made only
     * when the destination has none. Does nothing if the destination is null.
     */
    public void cloneOrCopyTo(FaceTrackingResult faceTrackingResult) {
        if(faceTrackingResult != null) {
            // With a frame on both sides the destination's buffer is reused, and an invalid source
            // frame clears the destination frame's data.
            if (frame != null) {
                if (faceTrackingResult.frame != null) {
                    frame.cloneOrCopyTo(faceTrackingResult.frame);
                } else {
                    faceTrackingResult.frame = frame.deepCopy();
                }
            } else {
                faceTrackingResult.frame = null;
            }
            faceTrackingResult.faceTrackingFPS = this.faceTrackingFPS;
            faceTrackingResult.faceDetected = this.faceDetected;
            // Point, box and rotation components are duplicated rather than shared; only the frame
            // path reuses existing memory.
            faceTrackingResult.facePoints = (facePoints != null)? facePoints.deepCopy():null;
            faceTrackingResult.faceBox = (faceBox != null)? faceBox.deepCopy():null;
            faceTrackingResult.faceRotation = (faceRotation != null)? faceRotation.deepCopy():null;
        }
    }
}
