/*
 * Wraps a raw image buffer with its width, height, pixel layout and camera orientation, and checks
 * that the buffer length fits the layout before the frame is copied. isValid gates both copy
 * paths: cloneOrCopyTo writes into an existing frame and reuses its buffer when the lengths match,
 * while deepCopy returns a fresh frame. An invalid source yields an empty frame in either case.
 */
package com.selverel.libs.livefacetracking.container;

import com.selverel.libs.livefacetracking.camera.FaceTrackingCameraUtils;

public class FaceTrackingFrame {

    /**
     * NONE marks a frame without usable data; isValid rejects it.
     */
    public enum FrameFormat {FRAME_RGB, FRAME_BGR, FRAME_BGRA, FRAME_RGBA, FRAME_ANDROID_CAMERA, NONE};

    public byte[] data;
    public int width;
    public int height;
    public FrameFormat format;

    public FaceTrackingCameraUtils.CameraOrientation cameraOrientation;

    /**
     * Empty frame: -1 sizes and NONE format make isValid false; data and orientation stay null.
     */
    public FaceTrackingFrame() {
        width = height = -1;
        format = FrameFormat.NONE;
    }

    public FaceTrackingFrame(int width, int height, byte[] data, FrameFormat format) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
        // Orientation defaults to ROTATE0_FLIP when none is given.
        this.cameraOrientation = FaceTrackingCameraUtils.CameraOrientation.ROTATE0_FLIP;
    }

    public FaceTrackingFrame(int width, int height, byte[] data, FrameFormat format, FaceTrackingCameraUtils.CameraOrientation orientation) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
        this.cameraOrientation = orientation;
    }

    /**
     * Exact byte count a packed frame must have: 3 bytes per pixel for RGB and BGR, 4 for the
     * alpha formats, 1.5 for the camera format, e.g. a 640x480 BGR frame needs 921600 bytes.
     */
    private int getValidFrameLength()
    {
        switch (format)
        {
            case FRAME_BGR:
                return width * height * 3;
            case FRAME_BGRA:
                return width * height * 4;
            case FRAME_RGBA:
                return width * height * 4;
            case FRAME_RGB:
                return width * height * 3;
            case FRAME_ANDROID_CAMERA:
                return width*height*3/2;
            default:
                return width * height * 4;
        }
    }

    /**
     * Only consulted for FRAME_ANDROID_CAMERA in isValid, where it gives width*height*3/2, so
     * 640x480 needs at least 460800 bytes; integer division drops the half for odd products.
     */
    private int getMinimalFrameLength(){
        switch (format)
        {
            case FRAME_BGR:
                return width * height * 3;
            case FRAME_BGRA:
                return width * height * 4;
            case FRAME_RGBA:
                return width * height * 4;
            case FRAME_RGB:
                return width * height * 4;
            case FRAME_ANDROID_CAMERA:
                return width*height*3/2;
            default:
                return width * height * 4;
        }
    }

    public boolean isValid() {
        boolean isValid = data != null &&
                width > 0 &&
                height > 0 &&
                format != FrameFormat.NONE;
        // The early return keeps the length checks from running on a null buffer or a NONE format.
        if (!isValid){
            return isValid;
        }

        // Packed formats must match the length exactly, while camera buffers may carry extra
        // trailing bytes.
        if (format != FrameFormat.FRAME_ANDROID_CAMERA) {
            isValid = isValid && data.length == getValidFrameLength();
        }
        else {
            isValid = isValid && (data.length>=getMinimalFrameLength());
        }

        return isValid;
    }

    /**
     * In order to re-use already allocated memory, we are copying content not cloning reference.
     */
    public void cloneOrCopyTo(FaceTrackingFrame faceTrackingFrame) {
        // Only data, sizes and orientation are cleared and the destination's format is left as it
        // was; the null data alone is enough for the destination to fail isValid.
        if(!isValid()) {
            faceTrackingFrame.data = null;
            faceTrackingFrame.width = faceTrackingFrame.height = -1;
            faceTrackingFrame.cameraOrientation = FaceTrackingCameraUtils.CameraOrientation.ROTATE0_FLIP;
        } else {
            // check if the size of the byte[] data has changed
            if (faceTrackingFrame.data!=null && faceTrackingFrame.data.length == data.length) {
                // Equal lengths mean the destination array can hold the bytes, so it is filled in
                // place and keeps its identity.
                System.arraycopy(this.data, 0, faceTrackingFrame.data, 0, this.data.length);
            } else {
                // re-allocate memory: we have to clone
                faceTrackingFrame.data = this.data.clone();
            }
            faceTrackingFrame.width = width;
            faceTrackingFrame.height = height;
            faceTrackingFrame.format = format;
            faceTrackingFrame.cameraOrientation = cameraOrientation;
        }
    }

    /**
     * An invalid source gives a blank frame rather than null, so callers get an object either way.
     */
    public FaceTrackingFrame deepCopy() {
        if (isValid()) {
            return new FaceTrackingFrame(width, height, data.clone(), format, cameraOrientation);
        } else {
            return new FaceTrackingFrame();
        }
    }
}
