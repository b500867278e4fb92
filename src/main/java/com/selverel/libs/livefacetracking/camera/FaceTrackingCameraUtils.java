/*
 * Converts camera preview frames and face-tracking coordinates between the camera's frame and the
 * display's frame for one of eight rotate-and-mirror orientations. Each CameraOrientation records
 * whether it swaps width and height. getRotatedBitmap and the point-mapping methods all get an
 * affine Matrix from one of the two transform builders: move the given center to the origin,
 * rotate or mirror, then move back, with the axes swapped for 90 and 270 degrees. The face mappers
 * then put the first four mapped values back into left, top, right, bottom order. Separately, NV21
 * frames are decoded through a JPEG round trip, and a preview size is picked near a target of at
 * most 640x480.
 */
package com.selverel.libs.livefacetracking.camera;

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

import com.selverel.libs.util.Assert;
import com.selverel.libs.bitmap.BitmapLoader;

import java.io.ByteArrayOutputStream;

public class FaceTrackingCameraUtils
{
    static final String TAG = FaceTrackingCameraUtils.class.getSimpleName();

    /**
     * swapSize is true exactly for the 90 and 270 degree rotations, where output width and height
     * trade places; callers use it to size bitmaps and the preview target.
     */
    public static enum CameraOrientation
    {
        /**
         * Ids follow rotation/90 * 2 plus 1 when flipped, so ROTATE180_FLIP is 2*2+1 = 5.
         */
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

        CameraOrientation(int id, boolean swapSize)
        {
            mId = id;
            mSwapSize = swapSize;
        }

        public int getId()
        {
            return mId;
        }

        public boolean swapSize()
        {
            return mSwapSize;
        }
    }

    /**
     * The matrix is built around the source center and moves back by the swapped center, so the
     * result lands at the target's origin. For a 640x480 source and ROTATE90_NOFLIP
     * camera-to-display, the center is (320,240) and point (0,0) goes to (-320,-240), then
     * (240,-320) after rotation, then (480,0) in a 480x640 target.
     */
    public static Bitmap getRotatedBitmap(Bitmap bitmap, Bitmap target, CameraOrientation orientation, boolean camera_to_display)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (orientation.swapSize())
        {
            width = bitmap.getHeight();
            height = bitmap.getWidth();
        }

        // A supplied target is drawn into as given; only when it is null is a bitmap allocated
        // with the orientation-adjusted size and the source's config.
        if (target == null)
        {
            target = BitmapLoader.createBitmap(width, height, bitmap.getConfig());
        }

        android.util.Log.d(TAG, "rotate " + width + " " + height + " " + target.getConfig());

        Matrix matrix = camera_to_display
                ? getCameraToDisplayTransformMatrix(orientation, ((float) bitmap.getWidth()) / 2, ((float) bitmap.getHeight()) / 2)
                : getDisplayToCameraTransformMatrix(orientation, ((float) bitmap.getWidth()) / 2, ((float) bitmap.getHeight()) / 2);

        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        // Clearing first keeps pixels left in a reused target from showing through wherever the
        // drawn bitmap does not cover it.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmap, matrix, null);

        return target;
    }

    /**
     * The bytes are read as NV21, so the array must hold width*height*3/2 bytes. Encoding to JPEG
     * at quality 50 and decoding again loses detail. BitmapFactory returns null if the bytes
     * cannot be decoded.
     */
    public static Bitmap YUV2BitmapWithJpegCompression(byte[] yuv_data, int width, int height)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        YuvImage image = new YuvImage(yuv_data, ImageFormat.NV21, width, height, null);
        image.compressToJpeg(new Rect(0, 0, width, height), 50, stream);
        byte[] data = stream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap;
    }

    /**
     * Every supported size is scored as the sum of its relative aspect-ratio, width and height
     * differences from the target, and the lowest score wins. With a 640x480 target, 640x480
     * scores 0, and 1280x720 scores 0.333 + 1.0 + 0.5 = 1.833. Ties keep the earlier size in the
     * list.
     */
    public static Camera.Size getOptimalPreviewSize(Camera.Parameters cameraParameters, CameraOrientation orientation)
    {
        // User preferred resolution, hardcoded and limited by the screen size.

        int size_x;
        int size_y;

        // For swapped orientations the screen's height is used as x, so the target is expressed in
        // the camera's unrotated frame.
        if (orientation.swapSize())
        {
            size_x = com.selverel.utils.DisplayUtils.getScreenHeight() / 1;
            size_y = com.selverel.utils.DisplayUtils.getScreenWidth() / 1;
        }
        else
        {
            size_x = com.selverel.utils.DisplayUtils.getScreenWidth() / 1;
            size_y = com.selverel.utils.DisplayUtils.getScreenHeight() / 1;
        }

        // Each axis is capped on its own. A 1080x1920 screen gives 640x480 whether swapped or not,
        // while an unswapped 400x800 screen gives 400x480.
        int user_width = Math.min(640, size_x);
        int user_height = Math.min(480, size_y);

        double target_ratio = ((double) user_width) / ((double) user_height);
        double min_score = Double.MAX_VALUE;


        Camera.Size best_size = null;

        {
            for (Camera.Size size : cameraParameters.getSupportedPreviewSizes())
            {
                double size_ratio = ((double) size.width) / ((double) size.height);
                double score = Math.abs(size_ratio - target_ratio) / target_ratio;
                score += Math.abs(((double) size.width) - ((double) user_width)) / ((double) user_width);
                score += Math.abs(((double) size.height) - ((double) user_height)) / ((double) user_height);
                // A size is chosen only if both its width and height are multiples of 4, however
                // low its score.
                boolean is_aligned = ((size.width % 4 == 0) && (size.height % 4 == 0));

                android.util.Log.d(TAG, "Target " + user_width + " " + user_height +
                        " Size " + size.width + " " + size.height + " score " + score);

                if (is_aligned && score < min_score)
                {
                    min_score = score;
                    best_size = size;
                }
            }

            android.util.Log.d(TAG, "BEST! " + user_width + " " + user_height +
                    " Size " + best_size.width + " " + best_size.height + " score " + min_score);

            return best_size;
        }
    }

    /**
     * Post operations apply in call order: center to the origin, rotate, mirror x after rotating,
     * then translate. The center arguments describe the space being mapped from.
     */
    public static Matrix getCameraToDisplayTransformMatrix(CameraOrientation orientation, float cameraPreviewCenterX, float cameraPreviewCenterY)
    {
        Matrix matrix = new Matrix();

        matrix.postTranslate(-cameraPreviewCenterX, -cameraPreviewCenterY);

        boolean swap_size = false;

        switch (orientation)
        {
            case ROTATE0_NOFLIP:
                break;

            case ROTATE0_FLIP:
                // Mirroring about the centered origin flips x around the center. With cx=320,
                // x=100 becomes 540.
                matrix.postScale(-1, 1);
                break;

            case ROTATE90_NOFLIP:
                matrix.postRotate(90);
                swap_size = true;
                break;

            case ROTATE90_FLIP:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                swap_size = true;
                break;

            case ROTATE180_NOFLIP:
                matrix.postRotate(180);
                break;

            case ROTATE180_FLIP:
                matrix.postRotate(180);
                matrix.postScale(-1, 1);
                break;

            case ROTATE270_NOFLIP:
                matrix.postRotate(-90);
                swap_size = true;
                break;

            case ROTATE270_FLIP:
                matrix.postRotate(-90);
                matrix.postScale(-1, 1);
                swap_size = true;
                break;

            default:
                break;
        }

        // After a 90 or 270 degree turn the output's half-extents are the input's swapped, so the
        // move back uses (centerY, centerX).
        if (swap_size)
        {
            matrix.postTranslate(cameraPreviewCenterY, cameraPreviewCenterX);
        }
        else
        {
            matrix.postTranslate(cameraPreviewCenterX, cameraPreviewCenterY);
        }

        return matrix;
    }

    /**
     * Reverses the camera-to-display steps: mirror first, then rotate the opposite way. When the
     * centers are given in the display's frame, this exactly undoes
     * getCameraToDisplayTransformMatrix for the same orientation.
     */
    public static Matrix getDisplayToCameraTransformMatrix(CameraOrientation orientation, float cameraPreviewCenterX, float cameraPreviewCenterY)
    {
        Matrix matrix = new Matrix();

        matrix.postTranslate(-cameraPreviewCenterX, -cameraPreviewCenterY);

        boolean swap_size = false;

        switch (orientation)
        {
            case ROTATE0_NOFLIP:
                break;

            case ROTATE0_FLIP:
                matrix.postScale(-1, 1);
                break;

            case ROTATE90_NOFLIP:
                matrix.postRotate(-90);
                swap_size = true;
                break;

            case ROTATE90_FLIP:
                matrix.postScale(-1, 1);
                matrix.postRotate(-90);
                swap_size = true;
                break;

            case ROTATE180_NOFLIP:
                matrix.postRotate(180);
                break;

            case ROTATE180_FLIP:
                matrix.postScale(-1, 1);
                matrix.postRotate(180);
                break;

            case ROTATE270_NOFLIP:
                matrix.postRotate(90);
                swap_size = true;
                break;

            case ROTATE270_FLIP:
                matrix.postScale(-1, 1);
                matrix.postRotate(90);
                swap_size = true;
                break;

            default:
                break;
        }

        if (swap_size)
        {
            matrix.postTranslate(cameraPreviewCenterY, cameraPreviewCenterX);
        }
        else
        {
            matrix.postTranslate(cameraPreviewCenterX, cameraPreviewCenterY);
        }

        return matrix;
    }

    /**
     * Arrays hold interleaved x,y pairs; results are written into toPoints.
     */
    public static void mapPointsFromCameraToDisplay(
            float[] fromPoints, float[] toPoints,
            CameraOrientation orientation, float cameraPreviewCenterX, float cameraPreviewCenterY)
    {
        Matrix matrix = getCameraToDisplayTransformMatrix(orientation, cameraPreviewCenterX, cameraPreviewCenterY);
        matrix.mapPoints(toPoints, fromPoints);
    }

    public static void mapPointsFromDisplayToCamera(
            float[] fromPoints, float[] toPoints,
            CameraOrientation orientation, float cameraPreviewCenterX, float cameraPreviewCenterY)
    {
        Matrix matrix = getDisplayToCameraTransformMatrix(orientation, cameraPreviewCenterX, cameraPreviewCenterY);
        matrix.mapPoints(toPoints, fromPoints);
    }

    public static void mapFacePoints(
            float[] fromPoints, float[] toPoints,
            CameraOrientation orientation, float cameraPreviewCenterX, float cameraPreviewCenterY,
            boolean cameraToDisplay)
    {
        // Forty floats are twenty x,y points, but only the first four values are afterwards
        // reordered as a rectangle; the rest stay as mapped.
        Assert.check(fromPoints.length == 40 && toPoints.length == 40,
                "Face points data are assumed to be array of 40 elements.");

        if (cameraToDisplay)
        {
            mapPointsFromCameraToDisplay(fromPoints, toPoints,
                    orientation,
                    cameraPreviewCenterX, cameraPreviewCenterY);
        }
        else
        {
            mapPointsFromDisplayToCamera(fromPoints, toPoints,
                    orientation,
                    cameraPreviewCenterX, cameraPreviewCenterY);
        }

        rearrangeRectCoordinates(toPoints);
    }

    public static void mapFaceCoordinates(
            float[] fromPoints, float[] toPoints,
            CameraOrientation orientation, float cameraPreviewCenterX, float cameraPreviewCenterY,
            boolean cameraToDisplay)
    {
        // The four values are two opposite corners: left, top, right, bottom.
        Assert.check(fromPoints.length == 4 && toPoints.length == 4,
                "Face coordinates are assumed to be array of 4 elements.");

        if (cameraToDisplay)
        {
            mapPointsFromCameraToDisplay(fromPoints, toPoints,
                    orientation,
                    cameraPreviewCenterX, cameraPreviewCenterY);
        }
        else
        {
            mapPointsFromDisplayToCamera(fromPoints, toPoints,
                    orientation,
                    cameraPreviewCenterX, cameraPreviewCenterY);
        }

        // Rotation or mirroring can swap which corner is left or top. With ROTATE0_FLIP and
        // cx=320, (100,50,200,150) maps to (540,50,440,150) and is reordered to (440,50,540,150).
        rearrangeRectCoordinates(toPoints);
    }

    /**
     * Reads the first two x,y pairs as opposite corners and rewrites them in place as min x, min
     * y, max x, max y; values past index 3 are untouched.
     */
    public static void rearrangeRectCoordinates(float[] rectPoints)
    {
        Assert.check(rectPoints.length >= 4, "Rect coordinates must contain at least 4 elements.");

        float l = Math.min(rectPoints[0], rectPoints[2]);
        float t = Math.min(rectPoints[1], rectPoints[3]);
        float r = Math.max(rectPoints[0], rectPoints[2]);
        float b = Math.max(rectPoints[1], rectPoints[3]);

        rectPoints[0] = l;
        rectPoints[1] = t;
        rectPoints[2] = r;
        rectPoints[3] = b;
    }
}
