/*
 * Shows a single still frame in a TextureView that keeps this view's full size, while a scroll
 * view around it is narrowed to a fraction of that width, so only the left or right part of the
 * frame shows. An invisible full-size overlay measures the area: its layout size is copied onto
 * the texture view and is the base for the clipped width. drawBeforeFrame converts a frame into a
 * reused bitmap and draws it center-cropped onto the texture surface, and that drawing is repeated
 * when the surface becomes available. setVisibleAmount or setRelativeClipRect choose the width,
 * and setVisibleSide chooses the edge it sticks to.
 */
package com.selverel.libs.livefacetracking.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;
import com.selverel.libs.livefacetracking.utils.LockableScrollView;
import com.selverel.libs.livefacetracking.utils.RawImageConverter;
import com.selverel.libs.bitmap.BitmapLoader;

public class BeforeTextureView extends RelativeLayout implements TextureView.SurfaceTextureListener {
    private TextureView mTextureView;

    private final Object mClipRectLock = new Object();
    private RectF mRelativeClipRect = new RectF(0f, 0f, 1f, 1f);

    private LockableScrollView mScrollView;
    private LinearLayout mTextureContainer;

    /**
     * Decides both which edge the scroll view is anchored to and which end it scrolls to after
     * each layout.
     */
    private VisibleSide mVisibleSide = VisibleSide.LEFT;

    /**
     * Last converted frame, kept so it can be redrawn when the surface is recreated and reused
     * while the frame size stays the same.
     */
    Bitmap beforeBmp = null;
    private View mInvisibleView;

    public enum VisibleSide {LEFT, RIGHT}

    public BeforeTextureView(Context context) {
        super(context);
        init(context);
    }

    public BeforeTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BeforeTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        mTextureContainer = new LinearLayout(context);

        mTextureView = new TextureView(context);

        mScrollView = new LockableScrollView(context);

        mInvisibleView = new View(context);

        mScrollView.setScrollingEnabled(false);
        mScrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mScrollView.setVerticalScrollBarEnabled(false);

        // After every layout the scroll view jumps to the visible side, so with RIGHT the right
        // end of the full-width texture lines up with the right edge of the narrowed scroll view.
        mScrollView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mVisibleSide == VisibleSide.LEFT) {
                    mScrollView.fullScroll(View.FOCUS_LEFT);
                } else {
                    mScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }
        });

        mTextureView.setSurfaceTextureListener(this);

        // The same jump runs when the texture view is resized, since its new width changes the
        // scroll range.
        mTextureView
                .addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (mVisibleSide == VisibleSide.LEFT) {
                            mScrollView.fullScroll(FOCUS_LEFT);
                        } else {
                            mScrollView.fullScroll(FOCUS_RIGHT);
                        }
                    }
                });

        // 10 by 10 is only a starting size; the overlay's layout listener replaces it with the
        // real width and height.
        LinearLayout.LayoutParams textureParams = new LinearLayout.LayoutParams(10, 10);
        mTextureContainer.addView(mTextureView, textureParams);

        ViewGroup.LayoutParams scrollWrapContentLayoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        mScrollView.addView(mTextureContainer, scrollWrapContentLayoutParams);

        // Being clickable and added after the scroll view, the overlay sits on top and takes
        // touches before the texture does.
        mInvisibleView.setClickable(true);
        mInvisibleView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int height = bottom - top;
                // A zero or negative size means the overlay has not been laid out yet, so the
                // texture keeps its current size.
                if (width <= 0 || height <= 0) {
                    return;
                }
                ViewGroup.LayoutParams textureViewParams = mTextureView.getLayoutParams();
                if (textureViewParams == null) {
                    textureViewParams = new ViewGroup.LayoutParams(10, 10);
                }
                // The texture always gets the overlay's full size, so clipping never rescales the
                // image; only the scroll view's width shrinks.
                textureViewParams.width = width;
                textureViewParams.height = height;

                mTextureView.setLayoutParams(textureViewParams);
                mTextureContainer.requestLayout();
                mScrollView.requestLayout();
                updateScrollViewSize();
            }
        });
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mScrollView, params);

        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        addView(mInvisibleView, params);

    }

    /**
     * @param clipRect rect in relative coordinates to clip BeforeTextureView, coords mapped to
     * [0,1]
     */
    public void setRelativeClipRect(RectF clipRect) {
        synchronized (mClipRectLock) {
            mRelativeClipRect = clipRect;
        }
        updateScrollViewSize();
    }

    /**
     * @return rect used to clip BeforeTextureView, coords mapped to [0,1]
     */
    public RectF getRelativeClipRect() {
        // Returns a copy so callers cannot change the stored rect without going through
        // setRelativeClipRect.
        synchronized (mClipRectLock) {
            return new RectF(mRelativeClipRect);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // lockCanvas gives nothing until the surface exists, so the last bitmap is drawn here once
        // it does.
        drawBitmapToCanvasPrivate();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture; the frame is redrawn when a
        // new one becomes available.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * @param side which side of the BeforeTexture view must be visible
     */
    public void setVisibleSide(VisibleSide side) {
        // Only stores the side; the anchor changes on the next updateScrollViewSize call and the
        // scroll on the next layout.
        mVisibleSide = side;
    }

    /*
    Resizes the scroll view to the clipped width and anchors it to the visible side
     */
    private void updateScrollViewSize() {

        LayoutParams scrollParams = (LayoutParams) mScrollView.getLayoutParams();

        if (scrollParams == null) {
            scrollParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Only the clip's width is used, e.g. an overlay 1080 px wide and a clip from 0 to 0.25
        // give a scroll view 270 px wide.
        scrollParams.width = Math.round(mInvisibleView.getWidth() * mRelativeClipRect.width());

        int anchor = mVisibleSide == VisibleSide.LEFT ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT;
        int opposite = anchor == ALIGN_PARENT_LEFT ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT;
        // The opposite rule is cleared first, since keeping both would stretch the scroll view
        // between the two edges instead of pinning it to one.
        scrollParams.addRule(opposite, 0);
        scrollParams.addRule(anchor, RelativeLayout.TRUE);

        mScrollView.setLayoutParams(scrollParams);

        this.requestLayout();
        mScrollView.invalidate();
    }

    public void setVisibleAmount(float percent) {
        // Values are clamped to 0..1. For LEFT the clip is 0..percent and for RIGHT it is
        // percent..1, so setVisibleAmount(0.25) shows a quarter with LEFT but three quarters with
        // RIGHT.
        percent = Math.min(1f, Math.max(0f, percent));
        if (mVisibleSide == VisibleSide.LEFT) {
            setRelativeClipRect(new RectF(0f, 0f, percent, 1f));
        } else {
            setRelativeClipRect(new RectF(percent, 0f, 1f, 1f));
        }
    }

    public void drawBeforeFrame(FaceTrackingFrame beforeFrame) {

        if (beforeFrame == null || !beforeFrame.isValid()) {
            drawBlankFrame();
        } else {
            // A new bitmap is made only when none exists, the old one was recycled, or the frame
            // size differs; otherwise the old one is overwritten.
            if (beforeBmp == null || beforeBmp.isRecycled() ||
                    beforeBmp.getWidth() != beforeFrame.width ||
                    beforeBmp.getHeight() != beforeFrame.height) {
                beforeBmp = BitmapLoader.createBitmap(
                        beforeFrame.width,
                        beforeFrame.height,
                        Bitmap.Config.ARGB_8888
                );
            }
            // If createBitmap gave null, the conversion is skipped and drawBitmapToCanvasPrivate
            // then clears the surface instead.
            if (beforeBmp != null) {
                RawImageConverter.jniConvertRGBToARGB888Bitmap(
                        beforeFrame.data, beforeBmp
                );
            }

            drawBitmapToCanvasPrivate();
        }
    }

    private void drawBitmapToCanvasPrivate() {
        // Read once into a local so the whole draw uses one bitmap even if beforeBmp is replaced
        // meanwhile.
        Bitmap compositeBmp = beforeBmp;
        if (compositeBmp == null) {
            drawBlankFrame();
        } else {
            compositeBmp.prepareToDraw();
            Canvas canvas = mTextureView.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // First, get destination rectangle
                final float canvasWidth = mInvisibleView.getWidth();
                final float canvasHeight = mInvisibleView.getHeight();

                // If the overlay has no size yet, the surface stays cleared; the finally block
                // still posts the canvas.
                if (canvasWidth <= 0f || canvasHeight <= 0f) {
                    return;
                }

                Matrix centerCropMatrix = getCenterCropMatrix(
                        compositeBmp.getWidth(),
                        compositeBmp.getHeight(),
                        canvasWidth,
                        canvasHeight
                );
                canvas.drawBitmap(compositeBmp, centerCropMatrix, null);
            } finally {
                mTextureView.unlockCanvasAndPost(canvas);
            }
        }

    }

    private Matrix getCenterCropMatrix(float bmpWidth, float bmpHeight,
            float canvasWidth, float canvasHeight) {
        final Matrix R = new Matrix();

        if (bmpWidth <= 0f || bmpHeight <= 0f) {
            return R;
        }

        // Calculate scale and transformation matrix of bitmap
        float scale, offsetX = 0f, offsetY = 0f;
        // Compares aspect ratios without dividing. E.g. a 640x480 bitmap on a 300x300 canvas:
        // 192000 > 144000, so scale is 300/480 = 0.625, the scaled width is 400 and offsetX is
        // -50, cutting 50 px from each side.
        if (bmpWidth * canvasHeight > canvasWidth * bmpHeight) {
            // Source is wider than display
            scale = canvasHeight / bmpHeight;
            offsetX = (canvasWidth - bmpWidth * scale) * 0.5f;
        } else {
            // Source is taller than display
            scale = canvasWidth / bmpWidth;
            offsetY = (canvasHeight - bmpHeight * scale) * 0.5f;
        }

        R.setScale(scale, scale);
        // Offsets are snapped to whole pixels.
        R.postTranslate(Math.round(offsetX), Math.round(offsetY));

        return R;
    }

    public void drawBlankFrame() {
        Canvas canvas = mTextureView.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } finally {
            mTextureView.unlockCanvasAndPost(canvas);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // The surface is cleared as well, so the old frame does not flash when the view is shown
        // again.
        setVisibility(View.GONE);
        drawBlankFrame();
    }
}
