/*
 * Wraps the platform face detector so that callers get eye-based face rectangles from any bitmap.
 * Each lookup first builds an RGB_565 working bitmap whose width is a multiple of 4, retrying once
 * after an out-of-memory error. It then runs the detector and trims the result array to the faces
 * found. Found faces are turned into Bounds boxes that are estimated from eye geometry, and
 * drawBox can outline one of those boxes on a bitmap.
 */
package com.selverel.libs.facedetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.Log;

import com.selverel.math.Bounds;
import com.selverel.libs.util.Assert;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.DisplayUtils;

public class FaceDetectorUtils {

    static final String TAG = FaceDetectorUtils.class.getSimpleName();

    // Returns an RGB_565 copy of the bitmap whose width is cropped down to a multiple of 4.
    public static Bitmap getSuitableBitmap(Bitmap src){
        Bitmap result = null;
        
        // The low two bits are the remainder mod 4; for example, a width of 641 gives 1, so the
        // crop branch runs.
        int widmod = src.getWidth() & 3;
        
        if (widmod != 0) {
            int s_width = src.getWidth();
            int s_height = src.getHeight();
            
            // Clearing the low two bits rounds down, so 641 becomes 640; a source narrower than 4
            // pixels gives 0 and fails the check below.
            s_width &= ~3;
            s_height &= ~3;

            Assert.isTrue( (s_width % 4) == 0, "Width not multiple of 4: " +s_width);
            Assert.isTrue( (s_width > 0), "Width not > 0: " +s_width);
            result = BitmapLoader.createBitmap(s_width, src.getHeight(), Bitmap.Config.RGB_565);
            Canvas c = new Canvas(result);
            // Drawing at the origin onto the narrower canvas clips the rightmost leftover columns,
            // 1 to 3 of them.
            c.drawBitmap(src, 0, 0, null);
        }else{
            result = BitmapLoader.convertBitmap(src, Bitmap.Config.RGB_565);
        }
        
        return result;
    }

    public static FaceDetector.Face[] faceDetect(Bitmap bmp, int numFaces) {

        Bitmap faceDetectBitmap = null;
        
        // There are at most two attempts; a failed one calls the garbage collector so the second
        // has a chance to allocate.
        for(int i=0; i<2 && faceDetectBitmap == null; i++){
            try{
                faceDetectBitmap = getSuitableBitmap(bmp);
            }catch(OutOfMemoryError e){
                faceDetectBitmap = null;
                System.gc();
            }
        }

        if(faceDetectBitmap == null){
            Log.e(TAG, "Out of memory detected. "+DisplayUtils.getUsedMemory()+" / " +DisplayUtils.getMaxMemory());
            return null;
        }
        
        FaceDetector detector = new FaceDetector(
                faceDetectBitmap.getWidth(),
                faceDetectBitmap.getHeight(),
                numFaces
        );
        FaceDetector.Face[] faces = new FaceDetector.Face[numFaces];
        int numFound = detector.findFaces(faceDetectBitmap, faces);
        // The working bitmap is recycled as soon as detection finishes, since only the Face
        // objects are returned.
        faceDetectBitmap.recycle();

        // A result of zero faces gives null rather than an empty array, so callers must
        // null-check.
        if (numFound == 0) {
            return null;
        } else {
            if (numFaces == numFound)
                return faces;
            else {
                // Only the filled slots are kept; for example, asking for 64 and finding 3 returns
                // an array of length 3.
                FaceDetector.Face[] temp = new FaceDetector.Face[numFound];
                for (int i = 0; i < numFound; i++)
                    temp[i] = faces[i];
                return temp;
            }
        }
    }

    static public FaceDetector.Face faceDetect(Bitmap bmp) {
        FaceDetector.Face[] faces = faceDetect(bmp, 1);
        if (faces != null)
            return faces[0];
        else
            return null;
    }

    static public Bounds findFaceBox(Bitmap bmp) {
        // A null face passes straight through as a null box.
        return MFRectFromFaceBox(faceDetect(bmp));
    }

    static public Bounds[] findFaceBoxes(Bitmap bmp, int maxFaces) {
        FaceDetector.Face[] faces = faceDetect(bmp, maxFaces);
        if (faces == null || faces.length == 0)
            return null;
        else {
            int len = faces.length;
            Bounds[] boxes = new Bounds[len];
            for (int i = 0; i < len; i++) {
                boxes[i] = MFRectFromFaceBox(faces[i]);
            }
            return boxes;
        }
    }

    static public Bounds[] findAllFaces(Bitmap bmp) {
        // The cap of 64 faces also sizes the detector and the array allocated in faceDetect.
        FaceDetector.Face[] faces = faceDetect(bmp, 64);
        if (faces == null || faces.length == 0)
            return null;
        else {
            int len = faces.length;
            Bounds[] boxes = new Bounds[len];
            for (int i = 0; i < len; i++) {
                boxes[i] = MFRectFromFaceBox(faces[i]);
            }
            return boxes;
        }
    }

    // Estimates a face box from the eye midpoint and eye distance.
    static public Bounds MFRectFromFaceBox(FaceDetector.Face face) {
        if (face == null) {
            return null;
        } else {
            Bounds fbox = new Bounds();
            PointF eye_midpoint = new PointF();

            face.getMidPoint(eye_midpoint);
            float eyedist = face.eyesDistance();
            // The box is 1.6 eye distances wide and 4:3 tall, centred on the eye midpoint, with
            // its top 0.7 eye distances above it. For example, an eye distance of 50 at (200,150)
            // gives a width of 80, a height of about 106.7, a left edge of 160 and a top of 115.
            fbox.width = 1.6f * eyedist;
            fbox.height = (fbox.width * 4 / 3);
            fbox.left = eye_midpoint.x - fbox.width / 2;
            fbox.top = eye_midpoint.y - (eyedist * 0.7f);

            return fbox;
        }
    }

    static public void drawBox(Bitmap bmp, Bounds rect) {

        // This draws in place on the caller's bitmap, so that bitmap must be mutable.
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        // The ARGB value gives a semi-transparent green outline.
        p.setColor(0x7700FF00);

        c.drawRect(rect.left, rect.top, rect.getRight(), rect.getBottom(), p);

    }

}
