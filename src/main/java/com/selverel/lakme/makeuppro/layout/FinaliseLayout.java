/*
 * Shows the finished look as a before/after comparison with a three-button bottom bar. init places
 * a BeforeAfterSliderView above the bar and builds Save, Explore/Products and Share buttons of
 * equal width. setImages keeps both bitmaps, stamps a watermark into the after bitmap itself, and
 * gives both to the slider. Button clicks go to the ActionListener and are logged. finalise and
 * unfinalise fade the view in or out, flip the finalised flag and tell the tutorial listener. A
 * back-press signal is consumed only while finalised.
 */
package com.selverel.lakme.makeuppro.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.layout.tutorial.VisibilityListener;
import com.selverel.lakme.makeuppro.layout.tutorial.ViewFinder;
import com.selverel.lakme.makeuppro.util.EventTracker;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.BeforeAfterSliderView;
import com.selverel.libs.lifecycle.SignalManager;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.makeup.base.util.MemoryManager;

import java.io.IOException;
import java.util.LinkedHashSet;

public class FinaliseLayout extends FrameLayout implements ViewFinder, SignalManager.Listener {

    static final String TAG = FinaliseLayout.class.getSimpleName();

    public interface SliderListener {

        /**
         * The slider's double position is truncated to int before it is passed on.
         */
        void onSliderMoved(int relativePosition, FinaliseLayout finalise);

    }

    BeforeAfterSliderView sliderView;
    TextView saveToastView;

    /** user's current choice for explore mode */
    public enum ExploreMode { EXPLORE_MORE, SHOW_PRODUCTS };

    /** interface for notifications about actions that result from choices in the layout's bottom bar */
    public interface ActionListener {

        public void onShare(Bitmap bitmap);
        public void onSave(Bitmap before, Bitmap after);
        public void onShareAdvisor();
        public void onExploreMore();
    }

    /**
     * True between finalise() and unfinalise(); onSignal reads it to decide whether back is
     * consumed.
     */
    boolean finalised;

    Bitmap afterBitmap;
    Bitmap beforeBitmap;

    LinearLayout bottomBar;
    TextView saveButton;
    TextView exploreButton;

    ActionListener actionListener;
    VisibilityListener tutorialListener;
    SliderListener sliderListener;

    /**
     * Sent to analytics on an advisor share. Starts empty, and setProducts replaces the reference
     * rather than filling this set.
     */
    LinkedHashSet<ProductsData> products = new LinkedHashSet<ProductsData>();

    public FinaliseLayout(Context context) {
        super(context);
        init();
    }

    public FinaliseLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public FinaliseLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    /**
     * Starts hidden until finalise fades it in. The slider is added before the bar, so the bar is
     * drawn on top in this FrameLayout.
     */
    void init() {

        setVisibility(View.GONE);
        finalised = false;

        setBackgroundColor(getResources().getColor(R.color.background_light));

        // create slider view
        sliderView = new BeforeAfterSliderView(getContext());

        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A bottom margin equal to the bar height keeps the slider clear of the bar.
        params.setMargins(0, 0, 0, Dimens.bottomBarHeight);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        sliderView.setLayoutParams(params);
        sliderView.setLabels(" ", " ");

        sliderView.setOverlayColor(getResources().getColor(R.color.finalise_before_overlay_color));
        sliderView.setLineWidth(10);

        sliderView.setPositionListener(new BeforeAfterSliderView.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(double position) {
                if (sliderListener != null)
                    sliderListener.onSliderMoved((int) position, FinaliseLayout.this);
            }
        });

        // Limits slider zoom to between 1× and 3×.
        sliderView.setScaleRange(1f, 3f);
        addView(sliderView);

        buildBottomBar();
    }

    public void setProducts(LinkedHashSet<ProductsData> products) {

        this.products = products;

    }


    public void setSaveEnabled(boolean saveEnabled) {

        saveButton.setEnabled(saveEnabled);
    }

    void buildBottomBar() {

        bottomBar = new LinearLayout(getContext());

        FrameLayout.LayoutParams lparams =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.bottomBarHeight);
        lparams.gravity = Gravity.BOTTOM;

        bottomBar.setLayoutParams(lparams);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        ViewHelper.setBackgroundImage(bottomBar, "gui/finalize/finalize_bottombar.png", false);

        // save button
        saveButton = createBarButton(R.string.before_after_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both bitmaps are null until setImages succeeds, and the after bitmap already
                // carries the watermark.
                if (actionListener != null) actionListener.onSave(beforeBitmap, afterBitmap);
                EventTracker.logFinaliseViewOptions("Save Look");
            }
        });
        bottomBar.addView(saveButton);

        // explore button
        exploreButton = createBarButton(R.string.before_after_explore_more);
        exploreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	
            	// Both modes send the same onExploreMore callback; only the logged label differs.
            	if (mode == ExploreMode.EXPLORE_MORE) {

            		if (actionListener != null) {
            			actionListener.onExploreMore();
            		}
                    EventTracker.logFinaliseViewOptions("Explore More");
            	}
            	
            	else {
            		if (actionListener != null) {
            			actionListener.onExploreMore();
            		}
                    EventTracker.logFinaliseViewOptions("Show Products Used");
            	}
            }
        });
        bottomBar.addView(exploreButton);

        // share
        TextView shareButton;
        // The label is chosen once here, but the click handler reads beautyAdvisorMode again on
        // each click.
        if (Dimens.beautyAdvisorMode) {

            shareButton = createBarButton(R.string.before_after_beauty_advisor_share);

        } else {

            shareButton = createBarButton(R.string.before_after_share);
        }
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until an after bitmap is set. The advisor branch tracks the product
                // set and logs no EventTracker event.
                if (afterBitmap != null) {

                    if (Dimens.beautyAdvisorMode) {

                        if (actionListener != null) {
                            actionListener.onShareAdvisor();
                        }

                        AnalyticsTracker.trackEmailSelf(products);
                    }

                    else {

                        if (afterBitmap != null) {
                            if (actionListener != null) actionListener.onShare(afterBitmap);
                            EventTracker.logFinaliseViewOptions("Share");
                        }

                    }

                }
            }
        });
        bottomBar.addView(shareButton);
        addView(bottomBar);
    }

    /**
     * Create a button
     *
     * @param text string resource
     * @return the button
     */
    TextView createBarButton(int text) {

        // Zero width with weight 1 splits the bar evenly, e.g. three buttons on a 1080 px bar get
        // 360 px each.
        TextView view = new TextView(getContext());
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1);
        view.setLayoutParams(params);
        view.setPadding(Dimens.barButtonPaddingX, Dimens.barButtonPaddingY, Dimens.barButtonPaddingX, Dimens.barButtonPaddingY);
        view.setText(text);
        view.setTypeface(FontManager.getBook());
        view.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_light));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.barButtonTextSize);
        // The selected-tab image fills two of the four state slots; the other two are left without
        // a background.
        ViewHelper.setStateBackground(view,
                null,
                "asset://gui/bottom_bar/selected_tab.png",
                "asset://gui/bottom_bar/selected_tab.png",
                null);
        return view;
    }

    public void showSaveToast() {
        // Built once on first use and reused for every later toast.
        if (saveToastView == null) {
            saveToastView = new TextView(getContext());
            saveToastView.setGravity(Gravity.CENTER);
            saveToastView.setTypeface(FontManager.getBook());
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Dimens.toastWidth, Dimens.toastHeight);
            saveToastView.setLayoutParams(params);
            saveToastView.setText(Html.fromHtml(getResources().getString(R.string.finalise_save_toast)));
            saveToastView.setTextColor(getResources().getColor(R.color.text_color_light));
            saveToastView.setPadding(Dimens.toastPaddingX, Dimens.toastPaddingY, Dimens.toastPaddingX, Dimens.toastPaddingY);
            ViewHelper.setBackgroundCompat(saveToastView,
                    getResources().getDrawable(R.drawable.toast_background));
        }
        Toast saveToast = new Toast(getContext());
        // The y offset uses screen width, e.g. 1080 px wide with a 150 px bar gives 540 − 165 =
        // 375 px below centre.
        saveToast.setGravity(Gravity.CENTER,
                0,
                (int) (Dimens.screenWidth * 0.5 - Dimens.bottomBarHeight * 1.1));
        saveToast.setDuration(Toast.LENGTH_SHORT);
        saveToast.setView(saveToastView);
        saveToast.show();
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setTutorialListener(VisibilityListener tutorialListener) {
        this.tutorialListener = tutorialListener;
    }

    public void setSliderListener(SliderListener sliderListener) {this.sliderListener=sliderListener;}

    /**
     * Finds views in the bottom bar that need to be pointed to by tutorial slides.
     *
     * @param which identifies which view is targeted
     * @return the view
     */
    @Override
    public View findView(int which) {
        // which is a child index: 0 is save, 1 is explore, 2 is share; 3 or more throws.
        if (which >= bottomBar.getChildCount()) {
            throw new RuntimeException("point to view does not exist");
        } else {
            return bottomBar.getChildAt(which);
        }
    }

    public void setImages(Bitmap beforeBitmap, Bitmap afterBitmap) {
        // If either bitmap is null the call is ignored and the earlier pair stays shown.
        if (beforeBitmap == null || afterBitmap == null) return;

        Log.d(TAG, "before bmp w x h " + beforeBitmap.getWidth() + " x " + beforeBitmap.getHeight());

        this.afterBitmap = afterBitmap;

        this.beforeBitmap = beforeBitmap;

        // Draws into the caller's bitmap, so that bitmap must be mutable, and each call with the
        // same bitmap stamps it again.
        applyWatermark(this.afterBitmap);

        BitmapDrawable before = new BitmapDrawable(getResources(), beforeBitmap);
        BitmapDrawable after = new BitmapDrawable(getResources(), afterBitmap);

        sliderView.setDrawables(before, after);
    }

    public Bitmap getAfterBitmap() {
        return afterBitmap;
    }

    void applyWatermark(Bitmap afterBitmap) {
        // 640,000 pixels; larger images get the big asset at 20% of their width, smaller ones the
        // small asset at 30%.
        final float PIXEL_THRESHOLD = 640 * 1000;
        final float WATERMARK_FACTOR = .3f;
        final float LARGE_WATERMARK_FACTOR = .2f;
        final double WATERMARK_OFFSET_FACTOR = 0.1;
        try {
            Log.d(TAG, "after bitmap size " + afterBitmap.getWidth() + " " + afterBitmap.getHeight());

            float factor = WATERMARK_FACTOR;
            String path = "asset://gui/finalize/water_mark_small.png";

            if (afterBitmap.getWidth() * afterBitmap.getHeight() > PIXEL_THRESHOLD) {
                factor = LARGE_WATERMARK_FACTOR;
                path = "asset://gui/finalize/water_mark.png";
            }
            Bitmap mark = BitmapLoader.loadBitmap(path, Bitmap.Config.ARGB_8888,
                    false, MemoryManager.getMediumBitmapSize());

            // the watermark should never be bigger than the bitmap it's being put on
            int targetWidth = Math.min((int) (factor * afterBitmap.getWidth()), mark.getWidth());
            // Keeps the mark's aspect ratio, e.g. for a 1000×800 image the factor is .2, so 200
            // px; a 300×100 mark gives height 66, offsets 20 and 6, and a rectangle from (780,
            // 728) to (980, 794).
            int targetHeight = (int) (mark.getHeight() * (((double) targetWidth / mark.getWidth())));

            int xOffset = (int) (targetWidth * WATERMARK_OFFSET_FACTOR);
            int yOffset = (int) (targetHeight * WATERMARK_OFFSET_FACTOR);

            RectF destRect = new RectF();

            destRect.left = afterBitmap.getWidth() - (targetWidth + xOffset);
            destRect.top = afterBitmap.getHeight() - (targetHeight + yOffset);

            destRect.right = afterBitmap.getWidth() - xOffset;
            destRect.bottom = afterBitmap.getHeight() - yOffset;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            Canvas canvas = new Canvas(afterBitmap);
            canvas.drawBitmap(mark, null, destRect, paint);

        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (OutOfMemoryError oome) {
            MemoryManager.onOutOfMemory(true);
        }
    }

    /**
     * Same as setImages, including a new watermark on the after bitmap.
     */
    public void updateImages(Bitmap before, Bitmap after) {
        setImages(before, after);
    }

    ExploreMode mode = ExploreMode.EXPLORE_MORE;
    /**
     * Must follow init, since it relabels exploreButton; the click handler reads the stored mode.
     */
    public void setMode(ExploreMode mode) {

        this.mode = mode;

        String label = "";

        switch (this.mode) {
            case EXPLORE_MORE:
                label = getResources().getString(R.string.before_after_explore_more);
                break;

            case SHOW_PRODUCTS:
                label = getResources().getString(R.string.before_after_products_used);
                break;
        }

        exploreButton.setText(label);

    }



    /**
     * Each call re-enables save and resets the slider before telling the tutorial listener.
     */
    public void finalise() {
        ViewHelper.fadeIn(this);
        finalised = true;
        saveButton.setEnabled(true);
        sliderView.resetSlider();
        if (tutorialListener != null) tutorialListener.onVisibilityChanged(finalised);
    }

    public void unfinalise() {
        ViewHelper.fadeOut(this);
        finalised = false;
        if (tutorialListener != null) tutorialListener.onVisibilityChanged(finalised);
    }

    public boolean isFinalised() { return finalised; }

    @Override
    public void onSignal(Object sender, Comparable<?> signal, Object[] args) {
        // When finalised, args must have a writable first slot. unfinalise runs even when not
        // finalised.
        if (signal.equals("onBackPressed")) {
            // While finalised the press is consumed: back leaves this screen, not the activity.
            if (finalised) args[0] = 1;
            unfinalise();
        }
    }
}
