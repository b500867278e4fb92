/*
 * Shows the asset image cate.png and runs MainFaceDetector on a converted copy of it. When points
 * come back, it draws the face bounds as a red outline and the mouth bounds as a blue oval
 * straight onto the shown bitmap.
 */
package com.selverel.libs.facedetector.Activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.ImageView;

import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.facedetector.MainFaceDetector;
import com.selverel.libs.facedetector.R;
import com.selverel.libs.bitmap.BitmapLoader;

public class FaceDetectionActivity extends Activity implements MainFaceDetector.Delegate {
    ImageView mImageView;
    /**
     * Kept so the detection callback can draw on the same bitmap the view shows.
     */
    Bitmap cate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.facedetector_activity);

        mImageView = (ImageView) findViewById(R.id.face_detection_imageview);

        cate = BitmapLoader.loadBitmap("asset://cate.png", Bitmap.Config.ARGB_8888, true);

        mImageView.setImageBitmap(cate);

        // Results arrive later through onFacePointsDetected.
        new MainFaceDetector(BitmapLoader.convertForDetection(cate), this).execute();
    }

    @Override
    public void onFacePointsDetected(MainFaceDetector faceDetector, FacePoints2 points) {
        // Drawing into cate requires it to be mutable.
        Canvas c = new Canvas(cate);
        RectF rect = new RectF();
        points.fillFaceBounds(rect);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        c.drawRect(rect, paint);

        RectF lipRect = new RectF();
        points.fillMouthBounds(lipRect);
        paint.setColor(Color.BLUE);
        c.drawOval(lipRect, paint);

        // Set again so the view shows the shapes drawn into cate.
        mImageView.setImageBitmap(cate);
    }
}
