/*
 * Shows a before and after pair of same-sized images in a zoomable, scrollable view, with the
 * before image left of a vertical split line and the after image right of it. Both images are
 * drawn through the matrix that ScrollZoomView passes to applyMatrix, so they stay aligned at any
 * zoom. Touches that start near the split drag it, moving splitPosition and notifying the position
 * listener. Other touches, and any with two or more fingers, go to the base class for panning and
 * zooming. The overridden invalidate suppresses redraws until both images are set.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.libs.drawable.DrawableCallback;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.util.gesture.DragGesture;
import com.selverel.libs.gesture.TouchList;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.math.FacePoint;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;

public class BeforeAfterSliderView extends ScrollZoomView implements
        DragGesture.OnDragListener, DragGesture.OnDragStartListener {

    public interface OnPositionChangeListener {
        public void onPositionChanged(double position);
    };

    String beforeLabel = "set_text";
    String afterLabel = "set_text";

    /**
     * The split as a fraction of view width; 0.5 puts the line in the middle.
     */
    double splitPosition = .5f;
    Drawable beforeDrawable;
    Drawable afterDrawable;
    Matrix imageMatrix = new Matrix();
    Matrix inverseMatrix = new Matrix();
    Paint linePaint = new Paint();
    Paint textPaint = new Paint();
    float minZoomFactor = 1.f;
    float maxZoomFactor = 2.5f;
    DragGesture dragHandler = new DragGesture();
    TouchList pointerTracker = new TouchList();
    /**
     * splitPosition saved at drag start; onDrag adds the drag offset to it.
     */
    double lastSplit = 0.5;
    /**
     * Negative means no size was set, so onSizeChanged derives one from the view size.
     */
    float textSize = -1;
    float textPadding = DisplayUtils.dpToPx(5);
    Drawable.Callback drawableCallback;
    Drawable handleDrawable;
    boolean showHandle;
    int overlayColor;
    OnPositionChangeListener positionListener;

    public BeforeAfterSliderView(Context context) {
        this(context, null);
    }

    public BeforeAfterSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHandler.setDragListener((DragGesture.OnDragListener) this);
        dragHandler.setDragStartListener((DragGesture.OnDragStartListener) this);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.BLACK);
        zoomMode = 3;
        handleDrawable = new BitmapDrawable(AppContext.get().getResources(), BitmapLoader.load("asset://gui/finalize/finalize_slider_arrow.png"));
        overlayColor = 0;
    }

    /**
     * Creates the callback on first use and returns the same one afterwards.
     */
    private Drawable.Callback getDrawableCallback() {
        if (drawableCallback == null) {
            drawableCallback = new DrawableCallback(this);
        }
        return drawableCallback;
    }

    /**
     * Only stored; the new range applies at the next applyZoomBounds call, from setDrawables or
     * onSizeChanged.
     */
    public void setScaleRange(float minZoomFactor, float maxZoomFactor) {
        this.minZoomFactor = minZoomFactor;
        this.maxZoomFactor = maxZoomFactor;
    }

    /**
     * fit is the scale at which the whole image fits the viewport. Example: a 1080 by 1920
     * viewport and 2160 by 2880 content give ratios 0.5 and 0.667, so fit is 0.5, and with the
     * default factors the scale range is 0.5 to 1.25.
     */
    void applyZoomBounds(int contentW, int contentH) {

        float fit = Math.min(getViewportWidth() / (float) contentW, getViewportHeight()
                / (float) contentH);

        setMinScale(minZoomFactor * fit);
        setMaxScale(maxZoomFactor * fit);
    }

    public void setImages(Bitmap before, Bitmap after) {

        // Two null bitmaps clear both images; exactly one null makes setDrawables throw.
        Drawable beforeDraw = null;
        Drawable afterDraw = null;

        if (before != null) {
            beforeDraw = new BitmapDrawable(getResources(), before);
        }

        if (after != null) {
            afterDraw = new BitmapDrawable(getResources(), after);
        }

        setDrawables(beforeDraw, afterDraw);
    }

    public void setPositionListener(OnPositionChangeListener listener) {
        positionListener = listener;
    }

    public void setLineColor(int color) {
        // The labels share the line color.
        textPaint.setColor(color);
        linePaint.setColor(color);
        invalidate();
    }

    public void setLineWidth(float width) {

        // A positive width also turns on the line and handle; zero or negative hides both.
        if (width > 0.0f) {
            linePaint.setStrokeWidth(width);
            showHandle = true;
        }
        else {
            showHandle = false;
        }

        invalidate();
    }

    /**
     * Both drawables must be null together and share an intrinsic size, otherwise a
     * RuntimeException is thrown before any state changes. Old drawables lose their callback so
     * they stop asking this view to redraw. New ones get bounds at their intrinsic size, so they
     * draw in image pixels and imageMatrix maps them to the view. Zoom and split are reset only
     * when a pair is set.
     */
    public void setDrawables(Drawable before, Drawable after) {

        if ((before == null) ^ (after == null)) {
            throw new RuntimeException("before and after must be null together");
        }

        if (before != null && after != null) {
            if (before.getIntrinsicWidth() != after.getIntrinsicWidth()) {
                throw new RuntimeException("before width != after width");
            }

            if (after.getIntrinsicHeight() != before.getIntrinsicHeight()) {
                throw new RuntimeException("after width != before width");
            }
        }

        // unbind callbacks
        if (beforeDrawable != null) {
            beforeDrawable.setCallback(null);
        }
        if (afterDrawable != null) {
            afterDrawable.setCallback(null);
        }

        beforeDrawable = before;
        afterDrawable = after;

        if (beforeDrawable != null) {
            beforeDrawable.setBounds(0, 0,
                    before.getIntrinsicWidth(), before.getIntrinsicHeight());
            beforeDrawable.setCallback(this);
        }
        if (afterDrawable != null) {
            afterDrawable.setBounds(0, 0,
                    after.getIntrinsicWidth(), after.getIntrinsicHeight());
            afterDrawable.setCallback(this);
        }

        if (beforeDrawable != null && afterDrawable != null) {
            setContentSize(before.getIntrinsicWidth(), after.getIntrinsicHeight());
            resetZoom();
            splitPosition = 0.5f;
        }

        // invalidate is overridden to skip missing drawables, so the base redraw is called directly.
        super.invalidate();

        if (before != null) {
            applyZoomBounds(before.getIntrinsicWidth(),
                    before.getIntrinsicHeight());
        }
    }

    /** Centres the split and fits the images again. */
    public void resetSlider() {
        splitPosition = 0.5;
        resetZoom();
        invalidate();
    }

    public int getSplitX() {
        // Rounded to whole pixels, matching the clip in onDraw; the touch hit test uses the exact
        // value.
        return (int) Math.round(getWidth() * splitPosition);
    }

    public double getSplitXExact() {
        return getWidth() * splitPosition;
    }

    public void setTypeface(Typeface tf) {
        textPaint.setTypeface(tf);
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(this.textSize);
        invalidate();
    }

    public void setLabels(String before, String after) {
        beforeLabel = before;
        afterLabel = after;
        invalidate();
    }

    public void setTextPadding(float padding) {
        textPadding = padding;
        invalidate();
    }

    /**
     * color should be in a 32bit ARGB format
     */
    public void setOverlayColor(int color) {
        // No redraw is requested, so the tint appears on the next draw.
        overlayColor = color;
    }

    /**
     * The bounds are relative to the text baseline at the origin, so top is negative and centerX
     * is used to centre a label on a point.
     */
    public Rect measureLabel(String label) {
        Rect labelRect = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), labelRect);
        return labelRect;
    }

    /**
     * Outline of a right-pointing arrow around the origin: a shaft from -w/3 to w/3 that is h/4
     * tall, and a head from w/3 to a tip at 3w/4 that is h/2 tall.
     */
    private Path buildHandlePath(int w, int h) {
        Path path = new Path();
        path.moveTo(-w / 3, -h / 8);
        path.lineTo(-w / 3, h / 8);
        path.lineTo(w / 3, h / 8);
        path.lineTo(w / 3, h / 4);
        path.lineTo(w * 3 / 4, 0);
        path.lineTo(w / 3, -h / 4);
        path.lineTo(w / 3, -h / 8);
        return path;
    }

    /**
     * Each half is drawn under its own clip, with save and restore so one half's clip does not
     * limit the other. Within a half the image matrix maps image pixels to the view and the
     * inverse undoes it, so labels are placed in view pixels. The before label is centred on a
     * quarter of the width and the after label on three quarters, e.g. x 270 and 810 for a 1080 px
     * view, with the baseline at the bottom minus label height and padding.
     */
    @Override
    public void onDraw(Canvas canvas) {

        if (beforeDrawable != null && afterDrawable != null) {

            int split = (int) Math.round(getWidth() * splitPosition);
            int savepoint = canvas.save();

            // draw before
            canvas.clipRect(0, 0, split, getHeight());
            canvas.concat(imageMatrix);
            beforeDrawable.draw(canvas);
            if (overlayColor != 0) {
                // SRC_ATOP paints the color only over pixels already drawn, tinting just the
                // before half.
                canvas.drawColor(overlayColor, PorterDuff.Mode.SRC_ATOP);
            }
            canvas.concat(inverseMatrix);
            Rect labelRect = measureLabel(beforeLabel);
            canvas.drawText(beforeLabel, getWidth() / 4
                    - labelRect.centerX(), getHeight() - labelRect.height()
                    - textPadding, textPaint);
            canvas.restoreToCount(savepoint);

            savepoint = canvas.save();
            // draw after
            canvas.clipRect(split, 0, getWidth(), getHeight());
            canvas.concat(imageMatrix);
            afterDrawable.draw(canvas);
            canvas.concat(inverseMatrix);
            labelRect = measureLabel(afterLabel);
            canvas.drawText(afterLabel,
                    (getWidth() / 4) + getWidth() / 2 - labelRect.centerX(),
                    getHeight() - labelRect.height() - textPadding, textPaint);
            canvas.restoreToCount(savepoint);

            //draw handle
            textPaint.setTextAlign(Paint.Align.LEFT);
            if (showHandle) {
                Paint shadowPaint = new Paint();
                Matrix topArrow = new Matrix();
                topArrow.postScale(1.2f, 0.5f);
                Matrix bottomArrow = new Matrix();
                bottomArrow.postScale(-1.2f, 0.5f);
                // Sized from the screen, not the view, e.g. 108 px wide on a 1080 px screen.
                int w = Dimens.screenWidth / 10;
                int h = Dimens.screenHeight / 10;
                shadowPaint.setColor(Color.BLACK);
                Path path1 = buildHandlePath(w, h);
                Path path2 = new Path(path1);
                path2.transform(bottomArrow);
                path1.transform(topArrow);
                canvas.drawLine(split, 0, split, getHeight(), linePaint);
                // The handle is a w by w square centred horizontally on the split, with its top
                // h/2 below the view top.
                handleDrawable.setBounds(split - w/2, h/2, split + w/2, h/2 + w);
                handleDrawable.draw(canvas);
            }
        }
    }

    /**
     * Keeps the matrix and its inverse for onDraw. If m cannot be inverted, invert returns false
     * and leaves inverseMatrix as it was.
     */
    @Override
    public void applyMatrix(Matrix m) {
        super.applyMatrix(m);
        imageMatrix.set(m);
        m.invert(inverseMatrix);
    }

    /**
     * When the tracked action is 0 the drag restarts, and if the first pointer is a tenth of the
     * screen width or more from the split, e.g. 108 px on a 1080 px screen, the tracker is
     * cancelled. A second finger also cancels it. While it is cancelled, events go to
     * ScrollZoomView for panning and zooming; otherwise the drag consumes them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean event_handled = false;

        double split_x = getSplitXExact();

        pointerTracker.update(event);

        if (pointerTracker.getAction() == 0) {

            dragHandler.reset();
            if (Math.abs(pointerTracker.getX(0) - split_x) >= Dimens.screenWidth / 10) {
                // force cancel. we didn't hit
                pointerTracker.cancel();
                dragHandler.reset();
            }
        }

        if (pointerTracker.getPointerCount() >= 2) {

            // force cancel on two or more fingers down
            pointerTracker.cancel();
            dragHandler.reset();
        }

        if (pointerTracker.isCancelled()) {
            event_handled = super.onTouchEvent(event);
        }
        else {
            dragHandler.process(pointerTracker);
            event_handled = true;
        }

        return (event_handled);
    }

    /**
     * The offset is added to the split saved at drag start, so delta is taken as the total
     * movement since then. Example: lastSplit 0.5, delta.x 108 and width 1080 give 0.6.
     */
    @Override
    public void onDrag(DragGesture sender, FacePoint delta) {

            splitPosition = (lastSplit + delta.x / getWidth());
            if (positionListener != null) {
                positionListener.onPositionChanged(splitPosition);
            }
            invalidate();
    }

    @Override
    public void onDragStart(DragGesture sender) {
        lastSplit = splitPosition;
    }

    /**
     * The viewport changed, so the fit-relative zoom bounds are recomputed. Without an explicit
     * text size, labels get a sixteenth of the shorter side, e.g. 67.5 px for 1080 by 1920.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoomBounds(getContentWidth(), getContentHeight());

        if (textSize < 0) {
            double dim = w > h ? h : w;
            float txtSize = (float)dim/16;
            textPaint.setTextSize(txtSize);
            invalidate();
        }
    }

    /**
     * Ignores redraw requests until both images exist; setDrawables calls the base method directly
     * so clearing the images still redraws.
     */
    @Override
    public void invalidate() {
        if (beforeDrawable != null && afterDrawable != null)
            super.invalidate();
    }

}
