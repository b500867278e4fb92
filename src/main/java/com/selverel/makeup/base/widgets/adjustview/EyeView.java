/*
 * A layout that overlays a BitmapView showing two draggable filled circles, handled by a
 * DrawableItemsController, with a vertical slider on the right that resizes them. setIrisRadius
 * builds the circle bitmap and re-adds both items, keeping their earlier positions when both
 * exist. It then sets the base radius and slider step and centers the slider. The slider listener
 * maps progress to a radius, and updateZoomForRadius turns that radius into a scale ratio against
 * the base. Each zoom/pan matrix change of the view is forwarded to the controller so the circles
 * follow the displayed image.
 */
package com.selverel.makeup.base.widgets.adjustview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.selverel.math.FacePoint;
import com.selverel.lakme.makeuppro.R;
import com.selverel.libs.overlay.DrawableItemsController;
import com.selverel.libs.control.EyeController;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.libs.widget.VerticalSeekBar;
import com.selverel.makeup.base.util.SeekBarStyler;
import com.selverel.utils.DisplayUtils;

public class EyeView extends RelativeLayout {

    private static final String TAG = "EyeView";
    BitmapView irisView;
    DrawableItemsController irisController;

    VerticalSeekBar zoomSlider;
    Bitmap irisBitmap;
    int irisRadius;
    int currentRadius;
    double radiusScale;

    final int sliderCenter = 50;
    final int sliderMax = 100;

    final int minRadius = 2;

    final int defaultRadius = 30;

    public EyeView(Context context) {
        super(context);
        setupViews();
    }

    public EyeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        irisView = new BitmapView(getContext());
        irisView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        irisView.setBackgroundColor(Color.TRANSPARENT);
        irisView.setScrollEnabled(false);

        irisView.setOnMatrixChangeListener(new ScrollZoomView.OnMatrixChangeListener() {
            @Override
            public void onMatrixChange(ScrollZoomView v, Matrix matrix) {
                // The display size is refreshed on every matrix change, before the matrix itself,
                // so the controller always pairs the new transform with the current layout size.
                irisController.setDisplaySize(getWidth(), getHeight());
                irisController.setMatrix(matrix);
            }
        });
        irisController = new DrawableItemsController(getResources());
        irisController.showItems = true;
        irisView.setItemsController(irisController);
        // The controller also handles touches, so drags on the view move the circle items.
        irisView.setOnTouchListener(irisController);

        irisController.lockX = false; //allow free motion
        irisController.lockY = false; //allow free motion
        irisController.clampToView = true;

        // The slider must exist before it is added; adding it after irisView draws it on top of
        // the image.
        setupSlider();
        addView(irisView);
        addView(zoomSlider);
    }

    public void setIrisVisible(boolean visible) {
        irisController.setItemsVisible(visible);
    }

    public FacePoint[] getIrisItems() {
        FacePoint[] points = new FacePoint[]{
            irisController.getItemPosition(0),
            irisController.getItemPosition(1)
        };
        return points;
    }


    private Bitmap createIrisBitmap() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.adjust_path_fill));

        // Create a bitmap of the iris at the current radius.
        Bitmap bitmap = BitmapLoader.createBitmap(irisRadius * 2, irisRadius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawCircle(irisRadius, irisRadius, irisRadius, paint);
        return bitmap;
    }

    public int getCurrentRadius() {
        return currentRadius;
    }

    /**
     * The view and the controller get the same size so their coordinates agree.
     */
    public void setViewSize(int w, int h) {
        irisView.setViewSizeInternal(w, h);
        irisController.setViewSize(w, h);
    }
    
    public void setIrisRadius(int radius) {
        // A zero or negative radius falls back to 30 so the bitmap never has zero size.
        if (radius <= 0) {
            Log.e(TAG, "Bad iris radius: " + radius);
            radius = defaultRadius;
        }

        // Positions are read before clearItems so the rebuilt items can go back where the old ones
        // were.
        FacePoint fp1 = irisController.getItemPosition(0);
        FacePoint fp2 = irisController.getItemPosition(1);

        irisController.clearItems();
        if (irisBitmap != null) {
            // The old bitmap is recycled only after clearItems has dropped the items drawing it.
            irisBitmap.recycle();
        }
        irisRadius = radius;
        currentRadius = irisRadius;

        // The lower bound is 2, or 1% of the radius once that exceeds 2 (radius above 299); radius
        // 30 gives (int) 0.3 = 0, so minR = 2.
        int minR = Math.max(minRadius, (int) (irisRadius * 0.01));
        // 50 is the distance from the slider center to either end, so progress 0 yields minR and
        // 100 yields 2 * radius - minR; radius 30 gives step 28/50 = 0.56, mapping 0..100 to
        // 2..58.
        radiusScale = ((double) irisRadius - minR) / 50;
        irisBitmap = createIrisBitmap();

        // Saved positions are reused only if both exist; otherwise both items are added at the
        // controller's default placement.
        if (fp1 != null && fp2 != null) {
            irisController.addItemAt(irisBitmap, fp1);
            irisController.addItemAt(irisBitmap, fp2);
        } else {
            irisController.addItem(irisBitmap);
            irisController.addItem(irisBitmap);
        }

        //reset slider to center
        zoomSlider.updateProgress(sliderCenter);

        //update zoom for newly loaded iris
        updateZoomForRadius(irisRadius);
    }

    /**
     * The ratio is 1 at the slider center; radius 58 against base 30 gives about 1.93.
     */
    private void updateZoomForRadius(int r) {
        // scale the iris relative to its base radius
        float ratio = (float) r / irisRadius;
        irisController.setItemScale(ratio);
    }

    /**
     * Indices 0 and 1 are the two items added by setIrisRadius, so that call must come first.
     */
    public void setIrisItems(FacePoint fp0, FacePoint fp1) {
        Log.d(TAG, "iris drawable items = " + irisController.getItemCount());
        irisController.setItemPosition(0, fp0);
        irisController.setItemPosition(1, fp1);
    }

    public void setMinZoom(float min) {
        irisView.setMinScale(min);
    }

    public void setMaxZoom(float max) {
        irisView.setMaxScale(max);
    }

    private void setupSlider() {
        // The slider width is the larger of 5% of screen width and half a unit size, its height is
        // six widths, and its right margin equals one width.
        int w = (int)Math.max(DisplayUtils.getScreenWidth() * 0.05, DisplayUtils.getUnitSize() * 0.5);
        int h = 6 * w;
        zoomSlider = new VerticalSeekBar(getContext());
        LayoutParams lp = new LayoutParams(w, h);
        lp.addRule(CENTER_VERTICAL);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 0, w, 0);
        zoomSlider.setLayoutParams(lp);

        SeekBarStyler.styleSeekBar(zoomSlider, w, h, getResources().getColor(
                R.color.slider_bgfill),
                getResources().getColor(R.color.slider_progress),
                getResources().getColor(R.color.slider_thumb));

        zoomSlider.setMaximum(sliderMax);
        zoomSlider.updateProgress(sliderCenter);

        zoomSlider.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // The cast truncates toward zero, so with step 0.56, progress 49 or 51
                        // gives (int) ±0.56 = 0 and the radius stays 30.
                        currentRadius = (int) ((progress - sliderCenter) * radiusScale) + irisRadius;
                        updateZoomForRadius(currentRadius);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    }

    public void setImageSize(int w, int h) {
        irisView.setContentSize(w, h);
    }

    public void setZoom(float scale) {
        irisView.setZoom(scale);
    }

    public void setPan(float pan) {
        irisView.setPan(pan);
    }

    /**
     * The inner BitmapView is attached, not this layout.
     */
    public void attachTo(EyeController eyeController) {
        eyeController.attach(irisView);
    }
}
