/*
 * Holds a face rotation as a three-float array of pitch, yaw and roll and reads each angle by
 * axis, in radians by default or converted to degrees. Every public getter funnels through
 * getAngle, which returns 0 for an array that is null or not exactly three long.
 */
package com.selverel.libs.livefacetracking.container;

public class FaceTrackingFaceRotation {

    /**
     * Rotation angles are stored as {x, y, z}:
     * the x-axis rotation is the pitch, the y-axis rotation the yaw
     * and the z-axis rotation the roll.
     */

    private enum AngleAxis {
        ROT_X (0), //pitch
        ROT_Y (1), // yaw
        ROT_Z (2); // roll

        public final int index;
        AngleAxis(int id) {this.index = id;}
    }
    public enum AngleType {RADIANS,DEGREES};
    /**
     * Getters called without a type argument use this value, so they return radians.
     */
    public static final AngleType DefaultAngleType = AngleType.RADIANS;

    public FaceTrackingFaceRotation(float[] faceRotation) {
        this.faceRotation = faceRotation;
    }

    public float[] faceRotation;

    public boolean isValid() {
        return faceRotation != null && faceRotation.length == 3;
    }

    private static float radians2Degrees(float rads) {
        // 57.295776 is 180/π, so an input of 1.5708 rad yields about 90 degrees.
        return 57.295776f * rads;
    }

    /**
     * Reads the array slot given by the axis index; the default branch behaves like RADIANS.
     */
    private float getAngle(AngleAxis axis, AngleType type) {
        if(isValid()) {
            switch (type) {
                case RADIANS:
                    return faceRotation[axis.index];
                case DEGREES:
                    return radians2Degrees(faceRotation[axis.index]);
                default:
                    return faceRotation[axis.index];
            }
        } else {
            // An invalid rotation reads as 0 on every axis, which looks the same as a real level
            // pose.
            return 0.0f;
        }
    }

    public float getRoll() {
        return getRoll(DefaultAngleType);
    }

    /**
     * Roll is the z-axis slot, index 2 of the array.
     */
    public float getRoll(AngleType type) {
        return getAngleZ(type);
    }

    public float getYaw() {
        return getYaw(DefaultAngleType);
    }

    public float getYaw(AngleType type) {
        return getAngleY(type);
    }

    public float getPitch() {
        return getPitch(DefaultAngleType);
    }

    public float getPitch(AngleType type) {
        return getAngleX(type);
    }

    public float getAngleX() {
        return getAngleX(DefaultAngleType);
    }
    public float getAngleY() {
        return getAngleY(DefaultAngleType);
    }
    public float getAngleZ() {
        return getAngleZ(DefaultAngleType);
    }

    public float getAngleX(AngleType type) {
        return getAngle(AngleAxis.ROT_X,type);
    }
    public float getAngleY(AngleType type) {
        return getAngle(AngleAxis.ROT_Y,type);
    }
    public float getAngleZ(AngleType type) {
        return getAngle(AngleAxis.ROT_Z,type);
    }

    /**
     * Clones the array so the copy can be changed without touching this instance; a null array
     * stays null.
     */
    public FaceTrackingFaceRotation deepCopy() {
        return new FaceTrackingFaceRotation(
                faceRotation!=null ? faceRotation.clone(): null
        );
    }
}
