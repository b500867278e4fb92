/*
 * Finds faces in a photo and fills a FacePoints2 for one of them. detectFaces boxes faces locally
 * and then either runs detection at once or draws several boxes over the photo for the user to
 * tap. runDetection seeds the points from the chosen box, crops an enlarged region around it and
 * sends that crop to a ServerFaceDetectTask. The task's result comes back through onFacesDetected,
 * which writes it into the same FacePoints2 and shifts it from crop coordinates to bitmap
 * coordinates. cropRect and the weakly held FacePoints2 link these steps, so the caller must keep
 * the points object reachable until the callback hears onDetectionFinished.
 */
package com.selverel.makeup.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.math.Bounds;
import com.selverel.math.FacePoint;
import com.selverel.math.MathUtils;
import com.selverel.math.PointTransform;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.widget.BitmapView;
import com.selverel.makeup.base.data.ServerFaceDetectTask;
import com.selverel.makeup.base.drawables.RectOutlineDrawable;
import com.selverel.utils.DisplayUtils;
import com.selverel.libs.facedetector.FaceDetectorUtils;

import java.lang.ref.WeakReference;

public class FaceDetectView extends RelativeLayout implements ServerFaceDetectTask.FaceDetectListener {
    final static String TAG = FaceDetectView.class.getSimpleName();
    private TextView hintView;
    private BitmapView photoView;
    Callback callback;
    private Bitmap bitmap;
    /**
     * Held weakly, so getFacePoints throws a NullPointerException if detectFaces never set it or
     * the caller's object has been collected.
     */
    private WeakReference<FacePoints2> facePointsRef;
    /**
     * Boxes offered for picking; showFaces sets them and a successful tap clears them, so
     * findNearestFace finds nothing outside a picking session.
     */
    private Bounds faces[];
    public int maxFaceCount;
    
    /**
     * Region of the bitmap sent to the server; onFacesDetected clamps to its size and translates
     * by its left and top. detectFaces empties it, and it stays empty when no server request is
     * made.
     */
    Rect cropRect;
    private ServerFaceDetectTask detectTask;
    /**
     * True only between a single-finger down and its up; a second finger or a cancel clears it, so
     * that gesture selects nothing.
     */
    private boolean pressed;
    /**
     * Scratch matrices reused on every tap to map view coordinates into bitmap coordinates.
     */
    private Matrix photoMatrix;
    private Matrix inverseMatrix;
    private FacePoint touchPoint;
    
    public interface Callback {
        void onDetectionStarted(FaceDetectView faceDetectView);

        void onDetectionFinished(FaceDetectView faceDetectView);
    } 
    
    public FaceDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_face_detect, this);
        
        maxFaceCount = 10;
        bitmap = null;
        facePointsRef = null;
        faces = null;
        cropRect = new Rect();
        detectTask = null;
        pressed = false;
        photoMatrix = new Matrix();
        inverseMatrix = new Matrix();
        touchPoint = new FacePoint();
        computeDefaultRatio();
        
        hintView = (TextView) findViewById(R.id.facedetect_hint);
        hintView.setTypeface(FontManager.getLight());
        hintView.setGravity(Gravity.CENTER);
        
        photoView = (BitmapView) findViewById(R.id.vm_bv_facedetect_photo);
        photoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                
                if (action == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                }
                else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    pressed = false;
                }
                else if (action == MotionEvent.ACTION_CANCEL) {
                    pressed = false;
                }
                else if (action == MotionEvent.ACTION_UP && pressed) {
                    float x = event.getX();
                    float y = event.getY();
                    touchPoint.set(x, y);
                    
                    BitmapView photoView = (BitmapView) v;
                    photoView.applyMatrix(photoMatrix);
                    photoMatrix.invert(inverseMatrix);
                    
                    PointTransform.transform(inverseMatrix, touchPoint);
                    
                    pressed = false;
                    int faceIndex = findNearestFace(touchPoint);
                    
                    onFaceSelected(faceIndex);
                    
                }
                
                // Returning false does not consume the event, so photoView still gets to handle
                // it.
                return false;
            }
        });
        
        // Stays hidden until showFaces needs the user to pick a face.
        setVisibility(View.GONE);
    }

    /**
     * Returns true only when a pending task was cancelled; in that case onDetectionFinished is
     * reported right away, so the callback does not wait for a result.
     */
    public boolean cancelDetection() {
        boolean canceled = false;
        if (detectTask != null) {
            canceled = detectTask.cancel(false);
            if (canceled && callback != null) {
                callback.onDetectionFinished(this);
            }
        }
        return canceled;
    }

    public void detectFaces(Bitmap bitmap, FacePoints2 facePoints) {
        cropRect.setEmpty();
        facePointsRef = new WeakReference<FacePoints2>(facePoints);
        // A null result falls back to a default centered face with no server call, and a single
        // box goes straight to the server. Any other count, including an empty array, is shown for
        // picking.
        Bounds[] faces = FaceDetectorUtils.findFaceBoxes(bitmap, maxFaceCount);

        if (faces == null) {
            runDetection(bitmap, null);
        }
        else if (faces.length == 1) {
            runDetection(bitmap, faces [0]);
        }
        else {
            showFaces(bitmap, faces);
        }
    }
    
    private void runDetection(Bitmap bitmap, Bounds selected) {
        // Reported before the points are touched; on the default-face path the run also finishes
        // inside this method, without a task.
        callback.onDetectionStarted(this);
        
        // All groups are seeded from a box first, so facePoints holds usable values even if the
        // server result is short or never arrives.
        if (selected == null) {
            Bounds face = createDefaultFace(bitmap);
            applyFaceToPoints(face);
        }
        else {
            applyFaceToPoints(selected);
        }
        
        if (selected != null) {
            // Only one request is kept, so an earlier pending task is cancelled before detectTask
            // is replaced.
            if (detectTask != null) {
                detectTask.cancel(false);
            }
            
            detectTask = new ServerFaceDetectTask();
            detectTask.setListener(this);

            float maxW = bitmap.getWidth();
            float maxH = bitmap.getHeight();
            // Grows the box in place by 0.5 per side, limited by the bitmap size, so the crop
            // includes context around the face.
            selected.expand(0.5f, 0.5f, 0.5f, 0.5f, maxW, maxH);
            selected.copyTo(cropRect);

            int width = cropRect.width();
            int height = cropRect.height();
            
            // An empty crop cannot become a bitmap, so it fails here and reports the sizes.
            if (width <= 0 || height <= 0) {
                throw new RuntimeException("MDFC - Bad bitmap size " + width + " x " + height 
                        + " | maxW = " + maxW + " maxH = " + maxH);
            }
            
            // The crop is copied into a new bitmap of cropRect's size, so the server's coordinates
            // are relative to cropRect's top-left corner.
            Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(cropped);
            canvas.drawBitmap(bitmap, cropRect, new Rect(0, 0, width, height), null);
            
            detectTask.execute(cropped);
        }
        else {
            callback.onDetectionFinished(this);
        }
    }
    
    private void computeDefaultRatio() {
        int screenHeight = DisplayUtils.getScreenHeight();
        double density = DisplayUtils.getDensity();
        double millimeters = screenHeight * 0.1;
        double ratio = MathUtils.clamp(millimeters, 1.0 * density, 0.5 * density);
        int h = (int) ratio;
        h *= 0.5f;
    }

    private FacePoints2 getFacePoints() {
        FacePoints2 facePoints = null;
        if (facePointsRef != null) {
            facePoints = facePointsRef.get();
        }
        if (facePoints == null) {
            throw new NullPointerException("FacePoints cannot be found...");
        }
        return facePoints;
    }

    /**
     * Returns the index of the box that contains the point and has the nearest center, compared by
     * squared distance. For a point (50, 50) inside boxes centered at (40, 40) and (60, 70), the
     * values are 200 and 500, so the first box wins. Returns -1 when there are no boxes or none
     * contains the point.
     */
    private int findNearestFace(FacePoint point) {
        int selected = -1;
        
        if (faces != null && faces.length != 0) {
            float minDist = Float.MAX_VALUE;

            for (int i = 0; i < faces.length; i++) {
                Bounds face = faces[i];
                
                if (face.contains(point)) {
                    float cx = face.centerX();
                    float cy = face.centerY();
                    float dist = (point.x - cx) * (point.x - cx) + (point.y - cy) * (point.y - cy); 
                    
                    if (dist < minDist) {
                        minDist = dist;
                        selected = i;
                    }
                }
            }
        }
        
        return selected;
    }
    
    /**
     * Builds a centered box a third of the bitmap's width and height, with integer division
     * applied first: a 1000 x 900 bitmap gives a 333 x 300 box at left 333.5, top 300.
     */
    private Bounds createDefaultFace(Bitmap bitmap) {
        int canvasW = bitmap.getWidth();
        int canvasH = bitmap.getHeight();
        
        Bounds rect = new Bounds();
        Bounds face = new Bounds();
        
        face.width = canvasW / 3;
        face.height = canvasH / 3;
        face.left = (canvasW - face.width) / 2.0f;
        face.top = (canvasH - face.height) / 2.0f;
        
        return face;
    }

    /**
     * Resets the eye corners, brows and eye state for both sides, then the mouth and nose, all
     * from one box. It then marks the points invalid; onFacesDetected decides validity again from
     * server data.
     */
    private void applyFaceToPoints(Bounds face) {
        FacePoints2 facePoints = getFacePoints();
        
        facePoints.setEyeCorners(face, true);
        facePoints.setDefaultBrows(true);
        facePoints.updateEyeState(true);

        facePoints.setEyeCorners(face, false);
        facePoints.setDefaultBrows(false);
        facePoints.updateEyeState(false);
        
        facePoints.setMouthBounds(face);
        facePoints.setDefaultNose();
        facePoints.setValid(false);
    }
    
    /**
     * An index of -1 is ignored, so a tap outside every box keeps the picker open. runDetection
     * reads bitmap and faces before they are cleared, so this order must stay.
     */
    private void onFaceSelected(int index) {
        if (index >= 0) {
            setVisibility(View.GONE);
            runDetection(bitmap, faces [index]);
            bitmap = null;
            faces = null;
            photoView.setDrawable((Drawable) null);
        }
    }

    public void setPhotoTranslate(float x, float y) {
        photoView.setPan(x, y);
    }

    /**
     * Keeps the bitmap and boxes for a later tap, and sets the content size so photoView pans and
     * zooms over the bitmap's pixel space.
     */
    private void showFaces(Bitmap bitmap, Bounds[] faces) {
        this.bitmap = bitmap;
        this.faces = faces;
        
        Drawable drawables[] = {
                new BitmapDrawable(getResources(), bitmap),
                new RectOutlineDrawable(faces)
        };
        
        LayerDrawable layers = new LayerDrawable(drawables);
        
        photoView.setDrawable(layers);
        photoView.setContentSize(bitmap.getWidth(), bitmap.getHeight());
        
        setVisibility(View.VISIBLE);
    }
    
    /**
     * Skips four entries, then reads eight entries as four points at index 0 and eight more as
     * four points at 4. Next come twelve entries as six points at 14, and optionally eight as four
     * points at 21. The required part ends at entry 32, so a shorter result finishes and leaves
     * the seeded points unchanged.
     */
    @Override
    public void onFacesDetected(ServerFaceDetectTask task, int[] result) {
        if (result == null || result.length < 8 * 4) {
            if (callback != null) {
                callback.onDetectionFinished(this);
            }
            return;
        }
        
        // parse FacePoint data; the point values start after the first four entries
        
        int index = 4;
        FacePoints2 facePoints = getFacePoints();
        FacePoint points[];
        
        points = FacePoint.fromArray(MathUtils.slice(result, index, 4 * 2));
        index += 4 * 2;
        facePoints.setPoints(points, 0, 4);
        
        points = FacePoint.fromArray(MathUtils.slice(result, index, 4 * 2));
        index += 4 * 2;
        facePoints.setPoints(points, 4, 4);
        
        // Brows and eye state are derived again from the new eye corners, for both sides.
        facePoints.setDefaultBrows(true);
        facePoints.setDefaultBrows(false);
        
        facePoints.updateEyeState(true);
        facePoints.updateEyeState(false);
        
        points = FacePoint.fromArray(MathUtils.slice(result, index, 6 * 2));
        index += 6 * 2;
        Bounds bounds = new Bounds(points);
        // Spacing used to split one mouth point; a mouth box 80 wide gives epsilon 10.
        float epsilon = bounds.width / 8.0f;
        
        facePoints.setPoints(points, 14, 6);
        points = facePoints.getMouthPoints();
        // The last mouth point is copied from the one before it, the pair is pushed 2 x epsilon
        // apart horizontally, and all seven points are written back from index 14.
        points [points.length - 1].copyFrom(points [points.length - 2]);
        points [points.length - 1].x -= epsilon;
        points [points.length - 2].x += epsilon;
        facePoints.setPoints(points, 14, 7);
        // Clamped to the crop's size while the points are still in crop coordinates, before the
        // translate below.
        facePoints.clamp(cropRect.width(), cropRect.height());
        
        // The four extra points are used only when eight more entries follow; otherwise points
        // still holds the mouth array.
        if (result.length >= index + 4 * 2) {
            points = FacePoint.fromArray(MathUtils.slice(result, index, 4 * 2));
            index += 4 * 2;
            
            facePoints.setPoints(points, 21, 4);
        }
        
        
        // The mean distance to the centroid of points decides validity; at or below 2.0 the points
        // are marked invalid and setDefaultNose is applied.
        double ratio = FacePoints2.meanDistanceToCentroid(points, 0, points.length); 
        if (ratio > 2.0) {
            facePoints.setValid(true);
        }
        else {
            facePoints.setValid(false);
            facePoints.setDefaultNose();
        }

        // Moves every point from crop coordinates into the full bitmap's coordinates.
        facePoints.translate(cropRect.left, cropRect.top);
        
        if (callback != null) {
            callback.onDetectionFinished(this);
        }
    }
    
}
