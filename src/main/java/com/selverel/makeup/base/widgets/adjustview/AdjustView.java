/*
 * Guides the user through correcting detected face points one region at a time: left eye and brow,
 * right eye and brow, optionally the irises, the outer lip, then the inner lip group after a
 * yes/no popup. setImage binds a bitmap and a FacePoints2 and enters the first step. Each setStep
 * saves the dots of the step being left back into that FacePoints2, then loads the next step's
 * points into the DotView and zooms the BitmapView to them. hide returns to IDLE, which also saves
 * the last step, and then notifies the listener.
 */
package com.selverel.makeup.base.widgets.adjustview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.math.Bounds;
import com.selverel.math.FacePoint;
import com.selverel.math.PointArrays;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.layout.AlertPopup;
import com.selverel.libs.control.BitmapZoomer;
import com.selverel.libs.control.EyeController;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.dotview.DotEvent;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.makeup.base.util.GeneralUtility2;
import com.selverel.makeup.base.util.MemoryManager;
import com.selverel.makeup.base.util.ScreenSizes;
import com.selverel.makeup.base.drawables.CroppedBitmapDrawable;
import com.selverel.makeup.base.drawables.StateDrawableFactory;
import com.selverel.utils.DisplayUtils;

import java.io.IOException;

/**
 * <p>AdjustView encapsulates adjust tools used to perfect face detection results.</p>
 */
public class AdjustView extends RelativeLayout implements DotView.PathBuilder {
    private static final String TAG = AdjustView.class.getSimpleName();

    /** model photo */
    BitmapView photoView;
    /** dot view over photoView */
    DotView dotView;
    /** eye view shown for the iris step */
    EyeView eyeView;
    /** label image */
    ImageView labelImage;
    /** label text */
    TextView labelText;
    /** back button (invisible for the left eye step) */
    ImageButton backButton;
    /** next button */
    ImageButton nextButton;

    /** magnifier overlay */
    MagnifierView overlay;
    /** zooms the photoView to the region of the current step */
    BitmapZoomer zoomer;
    /** controller of the eye view */
    EyeController eyeController;

    /** mouth popup, shown after the outer lip step */
    AlertPopup askPopup;

    /** current detection state. state starts with {@link AdjustStep#IDLE}. */
    AdjustStep step;
    /** current facePoints (being) adjusted */
    FacePoints2 facePoints;
    Rect leftEyeRect;
    Rect rightEyeRect;
    Rect irisRect;
    Rect outerLipRect;
    Rect innerLipRect;
    /** whether the iris step is included */
    boolean irisEnabled;
    boolean hasLeftEye;

    /** label image's width */
    int labelImageWidth;
    /** label text's width */
    int labelTextWidth;
    /** label text's height */
    int labelTextHeight;

    /** size of the back / next buttons */
    int buttonSize;
    /** strokeWidth of the lines drawn on dotView */
    int strokeWidth;

    /** client's listener */
    Listener listener;

    public interface Listener {
        void onAdjustDone(AdjustView adjust);
    }

    public AdjustView(Context context) {
        super(context);
        init();
    }

    public AdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_adjust, this);

        setBackgroundColor(getResources().getColor(R.color.background_light_gray));

        computeSizes(); // which determines button sizes

        labelImage = (ImageView) findViewById(R.id.adjust_iv_label);
        labelImage.getLayoutParams().width = labelImageWidth;

        labelText = (TextView) findViewById(R.id.adjust_tv_label);
        labelText.getLayoutParams().width = labelTextWidth;
        labelText.getLayoutParams().height = labelTextHeight;
        photoView = (BitmapView) findViewById(R.id.adjust_bv_model);

        eyeView = (EyeView) findViewById(R.id.adjust_ev_eye);
        eyeView.setVisibility(INVISIBLE);
        eyeView.setIrisVisible(false);
        // The iris step is included unless setIrisEnabled(false) is called.
        irisEnabled = true;

        dotView = (DotView) findViewById(R.id.adjust_dv_dots);
        dotView.unlimitedSearch = false ;
        dotView.showDragLine = true;
        // DotView asks this view's buildPath for the paths it draws while dots are dragged.
        dotView.pathBuilder = this;
        // Must come after computeSizes, because the stroke paints read strokeWidth.
        initPaints();

        // initialize buttons

        int sampleSize = MemoryManager.getMediumSampleSize();

        backButton = (ImageButton) findViewById(R.id.adjust_btn_back);
        backButton.getLayoutParams().height = buttonSize;
        backButton.getLayoutParams().width = buttonSize;
        backButton.setImageDrawable(
                StateDrawableFactory.buildTintedStateList(
                        "asset://Layout/buttonBack.png", new PorterDuffColorFilter(0xFF888888, PorterDuff.Mode.SRC_ATOP), sampleSize));

        // back.. on click listener
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the first step, back does nothing; setStep also hides the button there.
                if (step.equals(AdjustStep.LEFT_EYE)) {
                    // no previous step
                }
                else {
                    // Moves by enum ordinal, so AdjustStep's order defines navigation; with iris
                    // off, going back from OUTER_LIP skips IRIS and lands on RIGHT_EYE.
                    int index = step.ordinal() - 1;
                    AdjustStep next = AdjustStep.values() [index];

                    if (!irisEnabled && next == AdjustStep.IRIS) {
                        next = AdjustStep.RIGHT_EYE;
                    }

                    setStep(next);
                }
            }
        });

        // next button

        nextButton = (ImageButton) findViewById(R.id.adjust_btn_next);
        nextButton.getLayoutParams().height = buttonSize;
        nextButton.getLayoutParams().width = buttonSize;
        nextButton.setImageDrawable(
                StateDrawableFactory.buildTintedStateList(
                        "asset://Layout/buttonNext.png", new PorterDuffColorFilter(0xFF888888, PorterDuff.Mode.SRC_ATOP), sampleSize));
        // next.. on click listener:
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The outer lip step never advances by itself: the popup decides whether the
                    // inner lip step follows, and any drag in progress is cancelled.
                    if (step.equals(AdjustStep.OUTER_LIP)) {
                        finishMouth();
                        dotView.cancelDrag();
                    }
                    else if (step.equals(AdjustStep.INNER_LIP)) {
                        hide();
                    }
                    else {
                        // From IDLE this gives LEFT_EYE; with iris off, RIGHT_EYE jumps straight
                        // to OUTER_LIP.
                        int index = step.ordinal() + 1;
                        AdjustStep next = AdjustStep.values() [index];

                        if (!irisEnabled && next == AdjustStep.IRIS) {
                            next = AdjustStep.OUTER_LIP;
                        }

                        setStep(next);
                    }
            }
        });

        // magnifier overlay over the dots and the photo
        overlay = new MagnifierView(getContext());
        overlay.dotView = dotView;
        overlay.bitmapView = photoView;
        dotView.setGestureListener(overlay);
        addView(overlay);

        zoomer = new BitmapZoomer(photoView);

        eyeController = new EyeController();
        eyeController.setBitmapView(photoView);
        eyeController.setDotView(dotView);
        eyeView.attachTo(eyeController);

        askPopup = (AlertPopup) findViewById(R.id.adjust_ask_mouth_popup);
        askPopup.showChoices(R.string.adjust_dialog_message, R.string.alert_popup_yes, R.string.alert_popup_no, 0);
        askPopup.setStyle(false, false, false, getResources().getColor(R.color.background_dimmed));
        // Yes marks the points valid and opens the inner lip step. No marks them invalid and ends
        // the session, and hide still saves the outer lip dots.
        askPopup.setDismissListener(new AlertPopup.ChoiceListener() {
            @Override
            public void onYes() {
                setFaceFlag(true);
                setStep(AdjustStep.INNER_LIP);
            }
            @Override
            public void onNo() {
                setFaceFlag(false);
                hide();
            }
        });

        // Starts IDLE and invisible; setImage is what shows it.
        hasLeftEye = false;
        step = AdjustStep.IDLE;
        setVisibility(INVISIBLE);
    }

    public void setListener(AdjustView.Listener listener) {
        this.listener = listener;
    }

    /** computes proper rectangle around the target point group and instructs zoomer to zoom in that
     * rect.
     * @param step step to zoom to
    */
    void zoomToStep(AdjustStep step) {
        RectF rect = null;

        switch (step) {
            case LEFT_EYE: {
                // Seven slots: eye points from index 0 and brow points from 4. fill populates the
                // slots because copyPoints writes into existing objects.
                FacePoint points [] = new FacePoint[7];
                PointArrays.fill(points);

                copyPoints(points, facePoints.getLeftEyePoints(), 0);
                copyPoints(points, facePoints.getLeftBrowPoints(), 4);

                rect = regionRectFromPoints(points);
            } break;
            case RIGHT_EYE: {
                FacePoint points [] = new FacePoint[7];
                PointArrays.fill(points);

                copyPoints(points, facePoints.getRightEyePoints(), 0);
                copyPoints(points, facePoints.getRightBrowPoints(), 4);

                rect = regionRectFromPoints(points);
            } break;
            case IRIS: {
                rect = irisRectFromFace(facePoints);
            } break;
            case OUTER_LIP: {
                rect = regionRectFromPoints(facePoints.getMouthPoints());
            } break;
            // The inner lip step frames the points returned by getNosePoints.
            case INNER_LIP: {
                rect = regionRectFromPoints(facePoints.getNosePoints());
            } break;
        }

        // IDLE matches no case, so rect stays null and no zoom happens.
        if (rect != null) {
            GeneralUtility2.inflate(rect, 1.5f);
            zoomer.zoomTo(rect, 500);
        }
    }

    void finishMouth() {
        LibraryLoader.ensureLoaded();

        // The isShowing check keeps repeated taps from showing the popup twice.
        if (!askPopup.isShowing()) {
            askPopup.show();
        }
    }

    /**
     * Copies points into target starting at index, writing into target's existing objects. The
     * length check runs before any copy, so a too-short target is left unchanged; three brow
     * points at index 4 need length 7, exactly what zoomToStep allocates.
     */
    static void copyPoints(FacePoint target[], FacePoint points[], int index) {
        if (target.length < points.length + index) {
            throw new ArrayIndexOutOfBoundsException(
                    "target is too short " + target.length + ". Required length " + (points.length + index));
        }

        for (int i = 0, length = points.length; i < length; i ++) {
            target[index + i].copyFrom(points[i]);
        }
    }

    /**
     * labelImageWidth comes out as 0, so the label text takes the full screen width. sh holds the
     * density, not a height, and bounds buttonSize through ScreenSizes.clamp around 15% of the
     * screen width. strokeWidth is 2 dp in pixels and labelTextHeight is a tenth of the screen
     * height.
     */
    private void computeSizes() {
        final double sw = DisplayUtils.getScreenWidth();
        final double sh = DisplayUtils.getDensity();

        final double millimeters1 = 0.00 * sw;
        labelImageWidth = (int) (millimeters1);
        labelTextWidth = (int) sw - labelImageWidth;

        final double millimeters2 = 0.15 * sw;
        buttonSize = (int) ScreenSizes.clamp(millimeters2, 1.0 * sh, 2.0 * sh);

        final int minimumWidth = 2;
        strokeWidth = DisplayUtils.dpToPixels(minimumWidth);

        labelTextHeight = (int) (0.1 * DisplayUtils.getScreenHeight());
    }

    public void hide() {
        // Acts only while visible, so the listener hears once per session; setStep(IDLE) first
        // saves the current step's dots, then the photo drawable is released.
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            setStep(AdjustStep.IDLE);
            photoView.setDrawable((Drawable) null);

            if (listener != null) {
                listener.onAdjustDone(this);
            }
        }
    }

    /**
     * Axis-aligned bounding box of the points, taken from Bounds.
     */
    RectF regionRectFromPoints(FacePoint points[]) {

        Bounds bounds = new Bounds(points);
        RectF rect = new RectF(bounds.left, bounds.top, bounds.getRight(), bounds.getBottom());

        return  rect;
    }

    /**
     * Box spanning both iris centers, padded on each side by the size returned for the true side.
     * Centers (100, 200) and (300, 210) with size 20 give left 80, top 180, right 320 and bottom
     * 230.
     */
    RectF irisRectFromFace(FacePoints2 face) {
        FacePoint leftIris = face.getEyeCenter(true);
        FacePoint rightIris = face.getEyeCenter(false);
        int irisRadius = face.getEyeSize(true);

        RectF rect = new RectF();
        rect.left = Math.min(leftIris.x, rightIris.x) - irisRadius;
        rect.top = Math.min(leftIris.y, rightIris.y) - irisRadius;
        rect.right = Math.max(leftIris.x, rightIris.x) + irisRadius;
        rect.bottom = Math.max(leftIris.y, rightIris.y) + irisRadius;

        return rect;
    }
    /* saves the current step, then sets the label, the dot groups
        and the eye view of the next step.
    */
    void setStep(AdjustStep next) {
        // Re-entering the current step does nothing, so its dots are neither saved nor reloaded.
        if (step != next) {
            // Order matters: saveStep must still see the old step and its dot groups, before
            // showButtons clears strokes and step changes.
            saveStep();
            showButtons();
            step = next;

            // Dots are built from a copy, so edits stay in the DotView until saveStep writes them
            // back.
            FacePoint points [] = facePoints.copyPoints();

            switch (next) {

                case LEFT_EYE: {
                    setLabelText(getResources().getString(R.string.adjust_left_eye));
                    // Hidden after showButtons made it visible, since the first step has no
                    // previous one.
                    backButton.setVisibility(INVISIBLE);

                    // Point indices are left eye 0 to 3 with brow 8 to 10, right eye 4 to 7 with
                    // brow 11 to 13, outer lip 14 to 20 and inner lip 21 to 24; saveStep writes
                    // back the same ranges.
                    dotView.addDotGroup(points, 0, 4, true);
                    dotView.addDotGroup(points, 8, 3, false);

                } break;
                case RIGHT_EYE: {
                    setLabelText(getResources().getString(R.string.adjust_right_eye));

                    dotView.addDotGroup(points, 4, 4, true);
                    dotView.addDotGroup(points, 11, 3, false);

                } break;
                // The iris step adds no dot groups and uses the eye view instead.
                case IRIS: {
                    setLabelText(getResources().getString(R.string.adjust_iris));
                    eyeView.setVisibility(VISIBLE);
                    eyeView.setIrisVisible(true);
                } break;
                case OUTER_LIP: {
                    setLabelText(getResources().getString(R.string.adjust_outer_mouth));

                    dotView.addDotGroup(points, 14, 7, true);
                } break;
                case INNER_LIP: {
                    setLabelText(getResources().getString(R.string.adjust_inner_mouth));
                    dotView.addDotGroup(points, 21, 4, true);
                } break;
            }
            dotView.invalidate();
            zoomToStep(next);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
/*passes the iris radius and the iris centers of "facePoints" to the eye view*/
    void loadFacePoints() {
        // The size for the true side becomes the single radius for both irises, matching saveStep,
        // which writes one radius to both sides.
        eyeView.setIrisRadius(facePoints.getEyeSize(true));
        FacePoint leftCenter = facePoints.getEyeCenter(true);
        FacePoint rightCenter = facePoints.getEyeCenter(false);

        eyeView.setIrisItems(leftCenter, rightCenter);
    }

    /**
     * Resets what every step shares, so each step shows only what its own case turns on.
     */
    void showButtons() {
        backButton.setVisibility(VISIBLE);
        nextButton.setVisibility(VISIBLE);
        eyeView.setVisibility(INVISIBLE);
        eyeView.setIrisVisible(false);
        dotView.clearStrokes();
    }
    // writes the adjusted points of the current step back into "facePoints"
    void saveStep() {

        // Dot groups are read in the order setStep added them: group 0 is the eye or lip points,
        // group 1 the brow. IDLE has no case, so leaving it saves nothing.
        switch (step) {

            case LEFT_EYE: {
                FacePoint points[] = FacePoint.fromArray(dotView.getDotGroup(0));
                facePoints.setPoints(points, 0, 4);
                points = FacePoint.fromArray(dotView.getDotGroup(1));
                facePoints.setPoints(points, 8, 3);

            } break;
            case RIGHT_EYE: {
                 FacePoint points[] = FacePoint.fromArray(dotView.getDotGroup(0));
                facePoints.setPoints(points, 4, 4);
                points = FacePoint.fromArray(dotView.getDotGroup(1));
                facePoints.setPoints(points, 11, 3);

            } break;
            case IRIS: {
                int irisRadius = eyeView.getCurrentRadius();
                facePoints.setEyeSize(irisRadius, true);
                facePoints.setEyeSize(irisRadius, false);

                // Index 0 goes to the true side and index 1 to the false side, the order in which
                // loadFacePoints passed them to setIrisItems.
                FacePoint points[] = eyeView.getIrisItems();
                facePoints.setEyeCenter(points[0].x, points[0].y, true);
                facePoints.setEyeCenter(points[1].x, points[1].y, false);
            } break;

            case OUTER_LIP: {
                FacePoint points[] = FacePoint.fromArray(dotView.getDotGroup(0));
                facePoints.setPoints(points, 14, 7);
            } break;

            case INNER_LIP: {
                FacePoint points[] = FacePoint.fromArray(dotView.getDotGroup(0));
                facePoints.setPoints(points, 21, 4);

            } break;
        }
    }

    public void setIrisEnabled(boolean enabled) {
        irisEnabled = enabled;
    }

    /**
     * Zoom and pan go to all three layers, so the dots and the iris overlay stay aligned with the
     * photo.
     */
    public void setZoom(float viewScale) {
        photoView.setZoom(viewScale);
        dotView.setZoom(viewScale);
        eyeView.setZoom(viewScale);
    }

    public void setPan(float pans) {
        photoView.setPan(pans);
        dotView.setPan(pans);
        eyeView.setPan(pans);
    }

    /** initializes the paints the dot view draws its dots and paths with.
     */

    private void initPaints() {

        // Dots are stroked with strokeWidth and drag paths with three times that width and round
        // caps. strokePaint fills two slots of setPaints and two slots get null.
        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getResources().getColor(R.color.adjust_dot_stroke));
        strokePaint.setStrokeWidth(strokeWidth);

        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.adjust_dot_fill));
        fillPaint.setStrokeWidth(0);

        Paint highlightPaint = new Paint(fillPaint);
        highlightPaint.setColor(getResources().getColor(R.color.adjust_dot_fill_highlight));

        Paint pathFillPaint = new Paint();
        pathFillPaint.setAntiAlias(true);
        pathFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pathFillPaint.setColor(getResources().getColor(R.color.adjust_path_fill));
        pathFillPaint.setStrokeWidth(0);

        Paint pathStrokePaint = new Paint();
        pathStrokePaint.setAntiAlias(true);
        pathStrokePaint.setStyle(Paint.Style.STROKE);
        pathStrokePaint.setColor(getResources().getColor(R.color.adjust_path_fill));
        pathStrokePaint.setStrokeWidth(strokeWidth * 3);
        pathStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        dotView.setPaints(strokePaint, strokePaint, fillPaint, highlightPaint, null, pathFillPaint, pathStrokePaint, null);
    }

    private void loadLabelImage(String path, String string) {
        final Bitmap.Config colorFormat = Bitmap.Config.RGB_565;
        Bitmap bitmap = null;

        try {
            final boolean loadingCache = false;
            final int sampleSize = MemoryManager.getMediumSampleSize();
            bitmap = BitmapLoader.load(path, colorFormat, loadingCache, sampleSize);
        } 
		catch (IOException e) {
			e.printStackTrace();
		}
        
        if (bitmap == null) {
            throw new RuntimeException("Failed to load bitmap " + path);
        }

        double aspectRatio = bitmap.getWidth() / (double) bitmap.getHeight();
        int height = (int) (labelImageWidth / aspectRatio);

        labelImage.getLayoutParams().height = height;
        labelImage.setImageBitmap(bitmap);

        labelText.getLayoutParams().height = height;
        labelText.setText(string);
    }

    private void setLabelText(String string) {
        // Resets to WRAP_CONTENT, so the label no longer keeps the fixed labelTextHeight set in
        // init.
        labelText.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        labelText.setText(string);
    }

    /** Shows the bitmap with the given face points and starts with the left eye step. */
    public void setImage(Bitmap bitmap, FacePoints2 facePoints) {

        CroppedBitmapDrawable drawable = new CroppedBitmapDrawable(bitmap);
        photoView.setDrawable(drawable);

        // Assigned before loadFacePoints and setStep, which both read it.
        this.facePoints = facePoints;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        dotView.setContentSize(bitmapWidth, bitmapHeight);
        eyeView.setImageSize(bitmapWidth, bitmapHeight);
        loadFacePoints();

        setVisibility(View.VISIBLE);
        // The zoom is reset before setStep zooms to the left eye region.
        photoView.resetZoom();
        // Dot size follows the eye scale of the points.
        dotView.setDotScale(facePoints.getEyeScale());
        setStep(AdjustStep.LEFT_EYE);
    }

    void setFaceFlag(boolean state) {
        facePoints.setValid(state) ;
    }

    /**
     * For the four dot steps, applies the event's default path and returns true; IDLE and IRIS
     * return false, reporting the path as not handled.
     */
    @Override
    public boolean buildPath(DotView dotView, int index, final DotEvent event, Path path) {
        boolean used = true;
        // used tells whether the path has been handled

        switch (step) {
            case LEFT_EYE: {
                event.applyDefaultPath();
            } break;

            case RIGHT_EYE: {
                event.applyDefaultPath();
            } break;

            case OUTER_LIP: {
                event.applyDefaultPath();
            } break;

            case INNER_LIP: {
                event.applyDefaultPath();
            } break;

            default: {
                used = false;
            }
        }

        return used;
    }

    /**
     * The order matters: back and next move by ordinal, and with IDLE first, those ordinal moves
     * never land on it.
     */
    enum AdjustStep {
        IDLE,
        LEFT_EYE,
        RIGHT_EYE,
        IRIS,
        OUTER_LIP,
        INNER_LIP
    }
}
