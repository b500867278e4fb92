/*
 * Wraps the native landmark detector. Every image is first shrunk to fit within 500 by 500 pixels,
 * the detector runs on that copy, and the returned flat coordinate array is scaled back by the
 * width ratio so it refers to the caller's bitmap. detect(Bitmap) finds a face box itself through
 * FaceDetectorUtils and hands it to detect(Bitmap, Bounds), which expects the box in the
 * coordinates of the bitmap it is given. drawPointsOnBitmap paints such an array, and accuracyTest
 * and speedTest run the detector over lists of image paths, writing CSV and PNG files under the
 * export directory.
 */
package com.selverel.libs.facedetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.selverel.math.Bounds;
import com.selverel.libs.facedetector.nativelink.JNIWrapper;
import com.selverel.libs.network.ApiClient;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.facedetector.FaceDetectorUtils;
import com.selverel.utils.FileUtils;
import com.selverel.utils.FrameTimer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/*
 * This class is interface to the local face detector.
 */
public class MFLocalFaceDetect {

    static final String TAG = MFLocalFaceDetect.class.getSimpleName();

    /**
     * Subfolder names under the export directory for the output of accuracyTest and speedTest.
     */
    static final String KEYWORD_ACCURACY = "accuracy_test";
    static final String KEYWORD_SPEED = "speed_test";

    private MFLocalFaceDetect() {
    }

    /*
     * This method scales an image down, keeping the same ratio of width and
     * height, so that the image is inside the specified bounds and matches
     * them as close as possible. Images already inside the bounds are
     * returned as they are.
     * @param image Bitmap of face image
     * @param maxWidth Maximum output image width
     * @param maxHeight Maximum output image height
     * @param outputConfig Configuration of output bitmap
     * @return Bitmap
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxWidth,
                                          int maxHeight, Bitmap.Config outputConfig) {

        int originalWidth = image.getWidth();
        int originalHeight = image.getHeight();
        Bitmap resizedImage = image;

        // For a 1000 by 800 image and 500 by 500 limits, the ratios are 0.5 and 0.625; the
        // smaller, 0.5, is used so both sides fit, giving 500 by 400.
        double widthRatio = (double) maxWidth / (double) originalWidth;
        double heightRatio = (double) maxHeight / (double) originalHeight;

        double scaleFactor;
        int resizedWidth, resizedHeight;

        if (widthRatio < 1.0 || heightRatio < 1.0) {
            // At least one dimension of original is bigger
            scaleFactor = Math.min(widthRatio, heightRatio);
            // Casting truncates, so a side can end up one pixel short of the exact scaled size.
            resizedWidth = (int) (originalWidth * scaleFactor);
            resizedHeight = (int) (originalHeight * scaleFactor);

            resizedImage = BitmapLoader.createBitmap(resizedWidth, resizedHeight, outputConfig);
            Canvas canvas = new Canvas(resizedImage);
            canvas.drawBitmap(image, new Rect(0, 0, originalWidth, originalHeight), new Rect(0, 0,
                    resizedWidth, resizedHeight), null);
        }
        // Returns the same instance when no scaling was needed, so a caller must not treat the
        // result as an independent copy.
        return resizedImage;
    }

    /*
     * This method takes the whole image, finds the face box and detects the
     * coordinates of the facial points, scaled back to the given image.
     */
    public static int[] detect(Bitmap image) {
        Bitmap resizedBitmap = null;
        try {
            // Only an OutOfMemoryError from the allocation is caught; it leaves resizedBitmap
            // null, which is then logged and turned into a null result.
            resizedBitmap = getResizedBitmap(image, 500, 500, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (resizedBitmap == null) {
            Log.e(TAG, "Out of memory");
            return null;
        }

        // The face box is found on the shrunk image, so it is already in the coordinates
        // detect(Bitmap, Bounds) will use; that call's own resize leaves an image within 500 by
        // 500 unchanged, giving it a factor of 1.
        Bounds faceBox = FaceDetectorUtils.findFaceBox(resizedBitmap);
        if (faceBox != null) {
            // a face box was found
            int[] result = detect(resizedBitmap, faceBox);
            if (result != null) {
                // One width ratio rescales every entry, x and y alike, which works because the
                // resize kept the aspect ratio. For example, 1000 by 800 shrunk to 500 by 400
                // gives 2.0, so a value of 120 becomes 240; the array is changed in place.
                double resizeFactor = ((double) image.getWidth() / (double) resizedBitmap.getWidth());
                for (int i = 0, li = result.length; i < li; i++) {
                    result[i] = (int) (result[i] * resizeFactor);
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Detects the facial points inside the given face box.
     *
     * @return coordinates scaled to the given bitmap, or null on failure
     */
    public static int[] detect(Bitmap bitmap, Bounds faceBox) {
        if (faceBox == null) {
            Log.e(TAG, "Cannot call detect(Bitmap, MFRect) with empty facebox. Did you mean to call detect(Bitmap)?");
            return null;
        }

        Bitmap resizedBitmap = null;
        try {
            resizedBitmap = getResizedBitmap(bitmap, 500, 500, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (resizedBitmap == null) {
            Log.e(TAG, "Out of memory");
            return null;
        }

        // The two factors are reciprocals: resizeFactor maps the caller's face box into the shrunk
        // image, and inverseResizeFactor maps the detector's output back. With a 1000-wide bitmap
        // shrunk to 500, a box left of 300 becomes 150, and a returned 150 becomes 300 again.
        double inverseResizeFactor = ((double) bitmap.getWidth() / (double) resizedBitmap.getWidth());
        double resizeFactor = ((double) resizedBitmap.getWidth() / (double) bitmap.getWidth());

        float bLeft = (float) (faceBox.left * resizeFactor);
        float bTop = (float) (faceBox.top * resizeFactor);
        float bWidth = (float) (faceBox.width * resizeFactor);
        float bHeight = (float) (faceBox.height * resizeFactor);

        FrameTimer timer = new FrameTimer();
        // The native call receives the box as left, top, width and height in float pixels of the
        // shrunk bitmap; a null result passes through as null.
        int[] result = JNIWrapper.jniFaceDetect(resizedBitmap, bLeft, bTop, bWidth, bHeight);
        Log.d(TAG, "jniDetect took " + timer.elapsedSeconds());

        if (result != null) {
            for (int i = 0, li = result.length; i < li; i++) {
                result[i] = (int) (result[i] * inverseResizeFactor);
            }
        }

        return result;
    }

    /**
     * Expects at least 40 entries. Entries 0 to 3 are a box rectangle (left, top, right, bottom),
     * followed by x,y pairs: four main points at 4 to 11, four iris points at 12 to 19, six eye
     * points at 20 to 31 and four nose points at 32 to 39. The bitmap must be mutable for the
     * Canvas to draw on it; a null array draws nothing.
     */
    public static void drawPointsOnBitmap(Bitmap bitmap, int[] coordinates, int boxColor,
                                          int mainColor, int irisColor, int eyeColor, int noseColor) {
        if (coordinates == null)
            return;

        Canvas canvas = new Canvas(bitmap);
        Paint pencil = new Paint();

        // With a stroke width of 10 and a round cap, each drawPoint renders as a round dot about
        // 10 pixels across.
        pencil.setStrokeWidth(10);
        pencil.setStrokeCap(Paint.Cap.ROUND);

        pencil.setColor(boxColor);
        pencil.setStyle(Paint.Style.STROKE);
        canvas.drawRect(coordinates[0], coordinates[1], coordinates[2], coordinates[3], pencil);

        int count = 0, continent;

        pencil.setColor(mainColor);
        pencil.setStyle(Paint.Style.FILL);
        count = 4;
        continent = 12;
        for (; count < continent; count += 2) {
            canvas.drawPoint(coordinates[count], coordinates[count + 1], pencil);
        }

        pencil.setColor(irisColor);
        pencil.setStyle(Paint.Style.FILL);
        count = 12;
        continent = 20;
        for (; count < continent; count += 2) {
            canvas.drawPoint(coordinates[count], coordinates[count + 1], pencil);
        }

        pencil.setColor(eyeColor);
        pencil.setStyle(Paint.Style.FILL);
        count = 20;
        continent = 32;
        for (; count < continent; count += 2) {
            canvas.drawPoint(coordinates[count], coordinates[count + 1], pencil);
        }


        pencil.setColor(noseColor);
        pencil.setStyle(Paint.Style.FILL);
        count = 32;
        continent = 40;
        for (; count < continent; count += 2) {
            canvas.drawPoint(coordinates[count], coordinates[count + 1], pencil);
        }
    }

    /**
     * Test detector with array of images and save result as csv file. For
     * each image the face region is cropped, its points are detected by the
     * server and by the local detector, and both point sets and their
     * differences are exported. Both server and local face points are drawn
     * on the face image, which is saved to file as well.
     */
    public static void accuracyTest(String[] images) throws IOException {
        int length = images.length;
        FrameTimer totalTimer = new FrameTimer();

        for (int i = 0; i < length; i++) {
            FrameTimer timer = new FrameTimer();

            String inputImage = images[i];
            Bitmap bitmap = BitmapLoader.loadBitmap(inputImage, Bitmap.Config.ARGB_8888, false, -1);
            Bounds faceBound = FaceDetectorUtils.findFaceBox(bitmap);
            if (faceBound == null)
                continue;

            // Grows the detected box by 0.75 on each side, with the bitmap size passed as the
            // limit, so the crop keeps context around the face for both detectors.
            faceBound.expand(0.75f, 0.75f, 0.75f, 0.75f, bitmap.getWidth(), bitmap.getHeight());

            Rect facePortion = new Rect();
            faceBound.toRect(facePortion);
            Bitmap face = BitmapLoader.cropBitmap(facePortion, bitmap);

            StringBuilder builder = new StringBuilder();

            timer.reset();
            // Server and local points are both taken from the same crop, so the two arrays share
            // one coordinate system and can be compared entry by entry.
            int[] serverPoints = ApiClient.getInstance().detectFacesResized(face, 500);
            Log.d(TAG, "Server detect took " + timer.elapsedSeconds());

            if (serverPoints == null) {
                Log.d(TAG, "Server Failed " + inputImage);
            } else {
                builder.append("server,");
                for (int j = 0; j < serverPoints.length; j++) {
                    builder.append(serverPoints[j]);
                    builder.append(",");
                }
                // Drops the trailing comma left by the loop so the row ends cleanly before the
                // newline.
                builder.replace(builder.length() - 1, builder.length(), "");
                builder.append("\n");
            }

            int[] localPoints = detect(face);
            if (localPoints == null) {
                Log.e(TAG, "Local Failed " + inputImage);

            } else {
                builder.append("local,");
                for (int j = 0; j < localPoints.length; j++) {
                    builder.append(localPoints[j]);
                    builder.append(",");
                }
                builder.replace(builder.length() - 1, builder.length(), "");
                builder.append("\n");
            }

            // The diff row is written only when both sides returned points of equal length;
            // otherwise the CSV holds just whichever rows exist.
            if (serverPoints != null && localPoints != null
                    && serverPoints.length == localPoints.length) {

                builder.append("diff,");
                int totalFaceOnlyDifference = 0;

                for (int j = 0, lj = localPoints.length; j < lj; j++) {
                    int diff = Math.abs(serverPoints[j] - localPoints[j]);
                    builder.append(diff);
                    builder.append(",");

                    // ignore first 4 which are face bound
                    if (j > 3)
                        totalFaceOnlyDifference += diff;
                }
                builder.replace(builder.length() - 1, builder.length(), "");
                builder.append("\n");
                // This is an integer average over the entries after the first four; for 40
                // entries, a total of 180 over 36 values gives 5.
                int averageFaceOnlyDifference = totalFaceOnlyDifference
                        / (localPoints.length - 4);
                builder.append(averageFaceOnlyDifference);

            }

            File folder = FileUtils.getExportDir();
            folder = new File(folder, KEYWORD_ACCURACY);
            folder.mkdirs();

            // The index i appears in both the CSV and the PNG name, tying the two files for one
            // image together.
            String uniqueName = FileUtils.uniqueName(folder, "point_" + i);
            File pointMapFile = new File(folder, uniqueName + ".csv");

            // Written with the platform default charset; the finally block closes the file even
            // when the write fails.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(pointMapFile));
            try {
                writer.write(builder.toString());
            } finally {
                writer.close();
            }

            // Draws on a copy so the cropped face itself stays unmarked; server points go on
            // first, then local ones over them.
            Bitmap faceCP = BitmapLoader.copyBitmap(face, Bitmap.Config.ARGB_8888);

            // draw server point
            int red = -com.ralnedex.lakmemup1.R.attr.drawerArrowStyle;
            drawPointsOnBitmap(faceCP, serverPoints, red, red, red, red, red);

            // draw local points
            int green = 0x8000ff00;
            drawPointsOnBitmap(faceCP, localPoints, green, green, green, green, green);

            uniqueName = FileUtils.uniqueName(folder, "image_" + i);
            BitmapLoader.saveBitmap(faceCP, new File(folder, uniqueName + ".png"));

            // Percentage of images processed, in integer arithmetic; finishing the third of eight
            // images reports 3 * 100 / 8 = 37.
            int progress = (i + 1) * 100 / length;
            Log.d(TAG, "Accuracy Test progress " + progress + " %");
        }

        Log.d(TAG, "Accuracy Test completed in " + totalTimer.elapsedSeconds() + " sec");
    }

    /*
     * Test local face detector with array of images and save the times in a
     * csv file. The face region of each image is cropped and the local face
     * detector is run num times on it. Each time and the average time taken
     * on each image are recorded in the csv file.
     */
    public static void speedTest(String[] images, int num) throws IOException {
        int length = images.length;
        FrameTimer totalTimer = new FrameTimer();

        // Per-image accumulator: holds the sum of the run times and is divided by num after the
        // inner loop to become the average.
        double[] timeTaken = new double[length];
        // Total detector runs across all images, used as the denominator of the progress
        // percentage; with 4 images and num 5, the seventh run logs 35%.
        int totalTask = images.length * num;
        int totalFinished = 0;

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < length; i++) {
            String inputImage = images[i];

            Bitmap bitmap = BitmapLoader.loadBitmap(inputImage, Bitmap.Config.ARGB_8888, false, -1);
            Bounds faceBound = FaceDetectorUtils.findFaceBox(bitmap);
            if (faceBound != null) {
                faceBound.expand(0.75f, 0.75f, 0.75f, 0.75f, bitmap.getWidth(), bitmap.getHeight());

                Rect facePortion = new Rect();
                faceBound.toRect(facePortion);
                Bitmap face = BitmapLoader.cropBitmap(facePortion, bitmap);

                FrameTimer timer = new FrameTimer();
                timeTaken[i] = 0;

                // Each row is the image path, then num run times, then their average; for example,
                // times of 0.2, 0.3 and 0.4 seconds end with 0.3.
                builder.append(inputImage);
                builder.append(",");
                for (int n = 0; n < num; n++) {
                    timer.reset();
                    detect(face);
                    double time = timer.elapsedSeconds();
                    timeTaken[i] += time;
                    builder.append(time);
                    builder.append(",");

                    totalFinished++;
                    int progress = totalFinished * 100 / totalTask;
                    Log.d(TAG, "Speed Test " + progress + "% - " + time + " sec");
                }
            }

            // This also runs for images with no face box, whose row then holds only the zero sum
            // divided by num, with no path or times.
            timeTaken[i] /= num;

            builder.append(timeTaken[i]);
            builder.append("\n");
        }

        Log.d(TAG, "Speed Test completed in " + totalTimer.elapsedSeconds() + " sec");

        // All rows are written once into a single CSV after every image has been processed.
        File folder = FileUtils.getExportDir();
        folder = new File(folder, KEYWORD_SPEED);
        folder.mkdirs();

        String uniqueName = FileUtils.uniqueName(folder, "time");
        File timeMapFile = new File(folder, uniqueName + ".csv");

        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(timeMapFile));
        try {
            writer.write(builder.toString());
        } finally {
            writer.close();
        }
    }
}
