/*
 * Converts camera preview frames into bitmaps and maps coordinates between the camera preview and
 * the display for eight rotation-and-mirror orientations. CameraOrientation carries the id passed
 * to the native converters and whether width and height swap. The two matrix builders rotate or
 * mirror about a given center, and the bitmap rotation and point-mapping helpers all go through
 * them. Mapped rectangles are then reordered so their first corner is the top-left one.
 * getOptimalPreviewSize picks a preview size by scoring the camera's supported sizes against the
 * display size.
 */
package com.selverel.libs.facedetector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import com.selverel.libs.facedetector.nativelink.JNIWrapper;
import com.selverel.libs.util.Assert;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.DisplayUtils;

import java.io.ByteArrayOutputStream;

/*
    Transformations between camera preview coordinates and display coordinates.
    Coordinates (0, 0) are in the upper left corner.
*/
public class CameraUtils {
    static final String TAG = CameraUtils.class.getSimpleName();


    /**
     * Ids 0 to 7 are what the native converters receive through getId; swapSize is true exactly
     * for the 90 and 270 degree entries, whose output has width and height exchanged.
     */
    public enum CameraOrientation {
        ROTATE0_NOFLIP(0, false),
        ROTATE0_FLIP(1, false),
        ROTATE90_NOFLIP(2, true),
        ROTATE90_FLIP(3, true),
        ROTATE180_NOFLIP(4, false),
        ROTATE180_FLIP(5, false),
        ROTATE270_NOFLIP(6, true),
        ROTATE270_FLIP(7, true);

        private final int mId;
        private final boolean mSwapSize;

        CameraOrientation(final int id,final boolean swapSize) {
            mId = id;
            mSwapSize = swapSize;
        }

        public int getId() {
            return mId;
        }
        public boolean swapSize() {
            return mSwapSize;
        }
    }

    // note input byte[] is usually got from Camera.PreviewCallback, with YUV format.
    // bitmap is created with bitmap width/height swapped if needed
    public static Bitmap convertCameraPreviewToBitmap(Bitmap bitmap, byte[] data, int w, int h,
                                                       CameraOrientation orientation, boolean gray) {
        int bitmapWidth, bitmapHeight;
        // Example: a 640 by 480 preview with ROTATE90_NOFLIP needs a 480 by 640 bitmap.
        if (orientation.swapSize()) {
            bitmapWidth = h;
            bitmapHeight = w;

        } else {
            bitmapWidth = w;
            bitmapHeight = h;
        }

        // A null bitmap is allocated, ALPHA_8 for gray and ARGB_8888 for color; a supplied bitmap
        // is reused and must already have the rotated size and the matching config, or a
        // RuntimeException is thrown.
        if (bitmap == null) {
            if (gray) {
                bitmap = BitmapLoader.create(bitmapWidth, bitmapHeight, Bitmap.Config.ALPHA_8);
            }
            else {
                bitmap = BitmapLoader.create(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            }
        }

        if ((bitmap.getWidth()!= bitmapWidth)||
                (bitmap.getHeight() != bitmapHeight)) {
            throw new RuntimeException("Bad bitmap size " + bitmap.getWidth() + " x " + bitmap.getHeight()+ " shoudl be " + bitmapWidth +  " x " + bitmapHeight);
        }
        else {
            if (gray) {
                if (bitmap.getConfig() != Bitmap.Config.ALPHA_8 ) throw new RuntimeException("Bad bitmap config. It should be ALPHA_8 for gray");
            }
            else {
                if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 ) throw new RuntimeException("Bad bitmap config. It should be ARGB_8888 for rgb");
            }
        }

        // the YUV conversion and rotation are done natively
        if (gray) {
            // w and h stay the preview's own dimensions here, not the swapped bitmap size.
            JNIWrapper.jniYUV2GrayWithOpenCV(bitmap, data, w, h, orientation.getId());
        }
        else {
            JNIWrapper.jniYUV2ARGBWithOpenCV(bitmap, data, w, h, orientation.getId());
        }
        return bitmap;
    }

    // function for rotate bitmap using android.graphics functions.
    // bitmap is created with bitmap width/height swapped if needed
    public static Bitmap getRotatedBitmap(Bitmap bitmap, Bitmap returnBitmap,
                                           CameraOrientation orientation, boolean to_camera) {
        int bitmapWidth, bitmapHeight;
        // The output size follows the orientation's swap flag, as in convertCameraPreviewToBitmap.
        if (orientation.swapSize()) {
            bitmapWidth = bitmap.getHeight();
            bitmapHeight = bitmap.getWidth();

        } else {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }



        // A new output bitmap copies the source's config; a supplied one is drawn into as it is,
        // with no size check.
        if (returnBitmap == null)
            returnBitmap = BitmapLoader.create(bitmapWidth, bitmapHeight, bitmap.getConfig());

        Log.d(TAG, "rotate " + bitmapWidth + " " + bitmapHeight + " " + returnBitmap.getConfig());


        final Matrix transform;
        // When to_camera is true the camera-to-display matrix is used, otherwise the
        // display-to-camera one. Both pivot on the source's center, and their swapped
        // re-translation centers the result in the swapped output size.
        if (to_camera)
            transform = getCameraToDisplayTransformMatrix(orientation, bitmap.getWidth()/2.0f,bitmap.getHeight()/2.0f);
        else
            transform = getDisplayToCameraTransformMatrix(orientation, bitmap.getWidth()/2.0f,bitmap.getHeight()/2.0f);


        Canvas canvas = new Canvas(returnBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Clearing first keeps a reused returnBitmap from showing old pixels where the drawn image
        // does not cover it.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmap, transform, null);
        return returnBitmap;
    }

    // converts a YUV frame got from camera preview to a bitmap via JPEG compression
    public static Bitmap YUV2BitmapWithJpegCompression(final byte[] data, int w, int h) {
        // Round-trips the frame through an in-memory JPEG at quality 50, treating the data as
        // NV21; the result is lossy and keeps the preview's unrotated size.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, w, h, null);
        yuv.compressToJpeg(new Rect(0, 0, w, h), 50, baos);
        final byte[] imageBytes = baos.toByteArray();

        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }


    // extracting optimal preview frame size by matching the display size (capped at 1000) and aspect ratio
    public static Camera.Size getOptimalPreviewSize(Camera.Parameters params, CameraOrientation orientation) {
        // The orientation decides which display dimension is matched against the preview width.
        int pWidth, pHeight;
        if (orientation.swapSize()) {
            pWidth = DisplayUtils.getWidth();
            pHeight = DisplayUtils.getHeight();
        } else {
            pWidth = DisplayUtils.getHeight();
            pHeight = DisplayUtils.getWidth();
        }

        int w = Math.min(1000, pWidth);
        int h = Math.min(1000, pHeight);

        // Example, for a display reporting width 1080 and height 1920 with a non-swapping
        // orientation: pWidth 1920 and pHeight 1080 are capped to 1000 by 1000, so targetRatio is
        // 1.0.
        final double targetRatio = (double) w / h;

        double minMinusScore = Double.MAX_VALUE;
        Camera.Size optimalSize = null;

        for (Camera.Size size : params.getSupportedPreviewSizes() ) {
            double ratio = (double) size.width / size.height;
            double diff = Math.abs(ratio - targetRatio) / targetRatio;


            // Lower is better: relative aspect difference plus relative width and height
            // mismatches. Against 1000 by 1000, 640x480 scores 0.333 + 0.36 + 0.52 = 1.213 and
            // 1280x720 scores 0.778 + 0.28 + 0.28 = 1.338, so 640x480 wins.
            double minus_score = diff;     // aspect score
            minus_score += Math.abs( ( double )(size.width - w ) / w);        // weidth meet score
            minus_score += Math.abs( ( double )(size.height - h ) / h);        // height meet score



            Log.d(TAG, "Target " + w + " " + h + " Size " + size.width + " " + size.height+ " score " + minus_score);
            if (( (size.width % 4) == 0 ) &&
               ( (size.height % 4) == 0 )) {        // only sizes with both dimensions divisible by 4
                if (minus_score < minMinusScore) {
                    minMinusScore = minus_score;
                    optimalSize = size;
                }
            }
        }

        Log.d(TAG, "BEST! " + w + " " + h + " Size " + optimalSize.width + " " + optimalSize.height + " score " + minMinusScore);

        return optimalSize;
    }

    // transformation from camera coordinates to display coordinates
    public static Matrix getCameraToDisplayTransformMatrix(CameraOrientation orientation, float mCx, float mCy) {
        final Matrix mat = new Matrix();

        // Moves the center (mCx, mCy) to the origin, rotates or mirrors there, then moves out by
        // the center with x and y exchanged for quarter turns. Example, ROTATE90_NOFLIP with
        // center (320, 240): point (0, 0) becomes (-320, -240), rotates to (240, -320) and ends at
        // (480, 0), the top-right corner of a 480 by 640 image.
        mat.postTranslate(-mCx,- mCy);
        boolean swapXY = false;
        // ROTATE0_NOFLIP has no case, so it yields the identity once both translations cancel.
        switch (orientation) {
            case ROTATE90_NOFLIP:
                mat.postRotate(90);
                swapXY = true;
                break;
            case ROTATE180_NOFLIP:
                mat.postRotate(180);
                break;
            case ROTATE270_NOFLIP:
                mat.postRotate(-90);
                swapXY = true;
                break;
            // Mirror cases rotate first and then negate x.
            case ROTATE0_FLIP:
                mat.postScale(-1, 1);
                break;
            case ROTATE180_FLIP:
                mat.postRotate(180);
                mat.postScale(-1, 1);
                break;
            case ROTATE270_FLIP:
                mat.postRotate(-90);
                mat.postScale(-1, 1);
                swapXY = true;
                break;
            case ROTATE90_FLIP:
                mat.postRotate(90);
                mat.postScale(-1, 1);
                swapXY = true;
                break;
        }
        if (swapXY) {
            mat.postTranslate(mCy,mCx);
        }
        else {
            mat.postTranslate(mCx,mCy);
        }
        return mat;
    }
    public static Matrix getDisplayToCameraTransformMatrix(CameraOrientation orientation, float mCx, float mCy) {
        // Each case undoes the matching camera-to-display case by mirroring first and then
        // rotating the opposite way, so passing the display image's center inverts that mapping:
        // with ROTATE90_NOFLIP and center (240, 320), point (480, 0) returns to (0, 0).
        final Matrix mat = new Matrix();

        mat.postTranslate(-mCx,- mCy);
        boolean swapXY = false;
        switch (orientation) {
            case ROTATE90_NOFLIP:

                mat.postRotate(-90);
                swapXY = true;
                break;
            case ROTATE180_NOFLIP:
                mat.postRotate(180);
                break;
            case ROTATE270_NOFLIP:
                mat.postRotate(90);
                swapXY = true;
                break;
            case ROTATE0_FLIP:
                mat.postScale(-1, 1);
                break;
            case ROTATE180_FLIP:
                mat.postScale(-1, 1);
                mat.postRotate(180);
                break;
            case ROTATE270_FLIP:
                mat.postScale(-1, 1);
                mat.postRotate(90);
                swapXY = true;
                break;
            case ROTATE90_FLIP:
                mat.postScale(-1, 1);
                mat.postRotate(-90);
                swapXY = true;
                break;
        }
        if (swapXY) {
            mat.postTranslate(mCy,mCx);
        }
        else {
            mat.postTranslate(mCx,mCy);
        }
        return mat;
    }

    // transformation between camera (Preview Software) coordinates and display coordinates
    public static void mapPointsFromCameraToDisplay(float[] pointsCamera, float[] pointsDisplay,  CameraOrientation orientation, float mCx, float mCy) {
        // Matrix.mapPoints takes the destination first, so pointsCamera is read and pointsDisplay
        // written; both hold x, y pairs.
        getCameraToDisplayTransformMatrix(orientation, mCx, mCy).mapPoints(pointsDisplay, pointsCamera);
    }
    public static void mapPointsFromDisplayToCamera(float[] pointsDisplay, float[] pointsCamera,  CameraOrientation orientation, float mCx, float mCy) {
        getDisplayToCameraTransformMatrix(orientation, mCx, mCy).mapPoints(pointsCamera, pointsDisplay);
    }

    // transformation between camera (Preview Software) and display coordinates for face points or face coordinates
    public static void mapFacePoints(float[] srcPoints, float[] dstPoints, CameraOrientation orientation, float mCx, float mCy,  boolean toDisplay) {
        // Forty floats hold twenty x, y points, yet only the first four floats are reordered
        // afterwards, treating the first two points as a rectangle's corners.
        Assert.check(srcPoints.length == 40 && dstPoints.length == 40, "Face points data are assumed to be array of 40 elements.");
        if (toDisplay) {
            mapPointsFromCameraToDisplay(srcPoints, dstPoints, orientation, mCx, mCy);
        } else {
            mapPointsFromDisplayToCamera(srcPoints, dstPoints, orientation, mCx, mCy);
        }
        rearrangeRectCoordinates(dstPoints);
    }
    public static void mapFaceCoordinates(float[] srcPoints, float[] dstPoints, CameraOrientation orientation, float mCx, float mCy,  boolean toDisplay) {
        // The four floats are two opposite corners in left, top, right, bottom order.
        Assert.check(srcPoints.length == 4 && dstPoints.length == 4, "Face coordinates are assumed to be array of 4 elements.");
        if (toDisplay) {
            mapPointsFromCameraToDisplay(srcPoints, dstPoints, orientation, mCx, mCy);
        } else {
            mapPointsFromDisplayToCamera(srcPoints, dstPoints, orientation, mCx, mCy);
        }
        rearrangeRectCoordinates(dstPoints);
    }


    // Rect coordinate transformation frrom camera coordinates to display coordinates have some peculiarities - coordinate orders
    // make lft-top<->rigth-bottom orders
    static public void rearrangeRectCoordinates(float srcRect[]) {
        // Rotating or mirroring can change which corner is top-left. Example: with ROTATE90_NOFLIP
        // and center (320, 240), the camera rect (100, 50, 200, 150) maps to (430, 100, 330, 200),
        // and this turns it into (330, 100, 430, 200). Works in place on the first four elements
        // only.
        Assert.check(srcRect.length >= 4, "Rect coordinates must contain at least 4 elements.");

        float left = Math.min(srcRect[0], srcRect[2]);
        float top = Math.min(srcRect[1], srcRect[3]);

        float right = Math.max(srcRect[0], srcRect[2]);
        float bottom = Math.max(srcRect[1], srcRect[3]);

        srcRect[0] = left;
        srcRect[1] = top;
        srcRect[2] = right;
        srcRect[3] = bottom;
    }
}
