/*
 * Builds a clickable button from a vertical LinearLayout that stacks an image area and a
 * SmartTextView label, weighted 0.7 to 0.3 with the label below unless moved. Inner views are not
 * clickable and copy the parent's drawable state, so the button's pressed, selected and enabled
 * state picks the label's ColorStateList colours and is pushed into the image drawable by
 * drawableStateChanged. Icons are usually AssetDrawables loaded from asset files, whose base layer
 * and numbered layers can be tinted with SRC_ATOP filters or faded; the per-layer setters act on
 * the drawable already set and do nothing for any other drawable type. showNewBadge covers the
 * whole button with a fixed highlight badge.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.libs.util.LayoutHelper;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.utils.DisplayUtils;

public class LabelledImageButton extends FrameLayout {
    static final String TAG = LabelledImageButton.class.getSimpleName();

    /**
     * The only child added by initViews; showNewBadge adds a second child drawn over it.
     */
    LinearLayout container;
    FrameLayout imageContainer;
    ImageView imageView;
    SmartTextView label;
    LabelPosition labelPosition;
    TextView hiddenText;

    public enum LabelPosition {
        ABOVE, BELOW
    }

    public LabelledImageButton(Context context) {
        super(context);
        initViews();
    }

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Views are created before setLabelPosition, because that call is what adds the image area and
     * label to the container.
     */
    private void initViews() {
        setClickable(true);

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        // Inner views stay non-clickable so presses register on the button and reach them only as
        // duplicated state.
        container.setClickable(false);
        addView(container);
        LayoutHelper.matchParent(container);

        imageView = new ImageView(getContext());
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setClickable(false);

        imageContainer = new FrameLayout(getContext());
        // Zero height with weight 0.7 gives the image area 70% of the container height: a 100px
        // tall button gives 70px to the image and 30px to the label.
        imageContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 0.7f));
        imageContainer.setBackgroundColor(Color.TRANSPARENT);
        imageContainer.setClickable(false);

        label = new SmartTextView(getContext());
        label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 0.3f));
        label.setRatios(-1, 0.5f);


        imageContainer.addView(imageView);

        // The container must copy state too, since it sits between the button and the image area
        // and label.
        imageContainer.setDuplicateParentStateEnabled(true);
        imageView.setDuplicateParentStateEnabled(true);
        label.setDuplicateParentStateEnabled(true);
        container.setDuplicateParentStateEnabled(true);

        setLabelPosition(LabelPosition.BELOW);
    }

    public TextView getLabel()
    {
        return label;
    }

    /**
     * Replaces the whole drawable, so any earlier layer tints or alphas are dropped.
     */
    public void setSvgImage(String filename, int stateRes) {
        AssetDrawable assetDrawable = new AssetDrawable(filename);
        assetDrawable.stateRes = stateRes;
        imageView.setImageDrawable(assetDrawable);
    }

    /**
     * SRC_ATOP paints the colour only where the layer already has pixels and keeps their alpha, so
     * the shape stays and only its colour changes.
     */
    public void setTintedSvgImage(String filename, int stateRes, int color) {
        AssetDrawable assetDrawable = new AssetDrawable(filename);
        assetDrawable.stateRes = stateRes;
        assetDrawable.setLayered(true);
        assetDrawable.getLayer1().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        imageView.setImageDrawable(assetDrawable);
    }

    public void setTwoToneSvgImage(String filename, int stateRes, int color1, int color2) {
        AssetDrawable assetDrawable = new AssetDrawable(filename);
        assetDrawable.stateRes = stateRes;
        assetDrawable.setLayered(true);
        assetDrawable.getLayer1().setColorFilter(new PorterDuffColorFilter(color1, PorterDuff.Mode.SRC_ATOP));
        assetDrawable.getLayer2().setColorFilter(new PorterDuffColorFilter(color2, PorterDuff.Mode.SRC_ATOP));
        imageView.setImageDrawable(assetDrawable);
    }

    /**
     * color0 goes to the base layer, color1 and color2 to the two numbered layers.
     */
    public void setThreeToneSvgImage(String filename, int stateRes, int color0, int color1, int color2) {
        AssetDrawable assetDrawable = new AssetDrawable(filename);
        assetDrawable.stateRes = stateRes;
        assetDrawable.setLayered(true);
        assetDrawable.getBaseLayer().setColorFilter(new PorterDuffColorFilter(color0, PorterDuff.Mode.SRC_ATOP));
        assetDrawable.getLayer1().setColorFilter(new PorterDuffColorFilter(color1, PorterDuff.Mode.SRC_ATOP));
        assetDrawable.getLayer2().setColorFilter(new PorterDuffColorFilter(color2, PorterDuff.Mode.SRC_ATOP));
        imageView.setImageDrawable(assetDrawable);
    }

    public void setIcon(Drawable icon) {
        imageView.setImageDrawable(icon);
    }

    /**
     * Touches only the base layer and, unlike the numbered-layer setters, leaves layered mode as
     * it is. With no drawable set the instanceof check fails and nothing happens.
     */
    public void setIconAlpha(int alpha) {
        Drawable icon = imageView.getDrawable();
        if (icon instanceof AssetDrawable) {
            AssetDrawable assetDrawable = (AssetDrawable)icon;
            assetDrawable.getBaseLayer().setAlpha(alpha);
        }
    }

    public void setIconTint(int color) {
        Drawable icon = imageView.getDrawable();
        if (icon instanceof AssetDrawable) {
            AssetDrawable assetDrawable = (AssetDrawable)icon;
            assetDrawable.getBaseLayer().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Each numbered-layer setter also switches the drawable to layered mode.
     */
    public void setIconLayerAlpha(int alpha) {
        Drawable icon = imageView.getDrawable();
        if (icon instanceof AssetDrawable) {
            AssetDrawable assetDrawable = (AssetDrawable)icon;
            assetDrawable.getLayer1().setAlpha(alpha);
            assetDrawable.setLayered(true);
        }
    }

    public void setIconLayerTint(int color) {
        Drawable icon = imageView.getDrawable();
        if (icon instanceof AssetDrawable) {
            AssetDrawable assetDrawable = (AssetDrawable)icon;
            assetDrawable.getLayer1().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            assetDrawable.setLayered(true);
        }
    }

    public void setIconLayer2Alpha(int alpha) {
        Drawable icon = imageView.getDrawable();
        if (icon instanceof AssetDrawable) {
            AssetDrawable assetDrawable = (AssetDrawable)icon;
            assetDrawable.getLayer2().setAlpha(alpha);
            assetDrawable.setLayered(true);
        }
    }

    public void setIconLayer2Tint(int color) {
        Drawable icon = imageView.getDrawable();
        if (icon instanceof AssetDrawable) {
            AssetDrawable assetDrawable = (AssetDrawable)icon;
            assetDrawable.getLayer2().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            assetDrawable.setLayered(true);
        }
    }

    public void setIconLayer3Tint(int color) {
        Drawable icon = imageView.getDrawable();
        if (icon instanceof AssetDrawable) {
            AssetDrawable assetDrawable = (AssetDrawable)icon;
            assetDrawable.getLayer3().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            assetDrawable.setLayered(true);
        }
    }

    public void setIconPadding(int left, int top, int right, int bottom) {
        imageView.setPadding(left, top, right, bottom);
    }

    public void setLabelText(String text) {
        // CENTER_HORIZONTAL combined with CENTER_VERTICAL equals Gravity.CENTER.
        setLabel(text, Typeface.DEFAULT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public void setLabelWithGravity(String text, int gravity) {
        setLabel(text, Typeface.DEFAULT, gravity);
    }

    public void setLabel(String text, Typeface typeface, int gravity) {
        label.setText(text);
        label.setTypeface(typeface);
        label.setGravity(gravity);
    }

    public void setLabelTextColor(int color) {
        label.setTextColor(color);
    }

    /**
     * ColorStateList takes the first entry whose states all match, so pressed must come before
     * WILD_CARD; with the order reversed the wildcard would match first and pressedColor would
     * never show.
     */
    public void setLabelColors(int textColor, int pressedColor) {
        int[][] states = new int[][] {
                new int[]{ android.R.attr.state_pressed},
                StateSet.WILD_CARD
        };

        int[] colors = new int[] {
                pressedColor,
                textColor
        };

        label.setTextColor(new ColorStateList(states, colors));
    }

    /**
     * Pressed is checked first, so a pressed and selected button shows pressedColor.
     */
    public void setLabelColorsSelected(int textColor, int pressedColor, int selectedColor) {
        int[][] states = new int[][] {
                new int[]{ android.R.attr.state_pressed},
                new int[]{ android.R.attr.state_selected},
                StateSet.WILD_CARD
        };

        int[] colors = new int[] {
                pressedColor,
                selectedColor,
                textColor
        };

        label.setTextColor(new ColorStateList(states, colors));
    }

    /**
     * The minus sign makes the entry match when state_enabled is absent. Because pressed and
     * selected are listed before it, a selected but disabled button shows selectedColor, not
     * disabledColor.
     */
    public void setLabelColorsFull(int textColor, int pressedColor, int selectedColor, int disabledColor) {
        int[][] states = new int[][] {
                new int[]{ android.R.attr.state_pressed},
                new int[]{ android.R.attr.state_selected},
                new int[]{-android.R.attr.state_enabled},
                StateSet.WILD_CARD
        };

        int[] colors = new int[] {
                pressedColor,
                selectedColor,
                disabledColor,
                textColor
        };

        label.setTextColor(new ColorStateList(states, colors));
    }

    /**
     * The views keep their LinearLayout params and weights across removeAllViews, so swapping the
     * order keeps the same split. Repeated calls are fine, since the container is emptied first.
     */
    public void setLabelPosition(LabelPosition position) {
        container.removeAllViews();

        switch(position) {
            case ABOVE:
                container.addView(label);
                container.addView(imageContainer);
                break;

            case BELOW:
                container.addView(imageContainer);
                container.addView(label);
                break;
        }

        container.setDuplicateParentStateEnabled(true);
        label.setDuplicateParentStateEnabled(true);
        imageContainer.setDuplicateParentStateEnabled(true);

        labelPosition = position;
    }

    /**
     * Both params are replaced together; for example weights 3 and 1 give the image 75% and the
     * label 25% of the height.
     */
    public void setWeights(float imageWeight, float textWeight) {
        imageContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, imageWeight));
        label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, textWeight));
    }

    public void setLabelTextScale(float widthRatio, float heightRatio) {
        label.setRatios(widthRatio, heightRatio);
    }

    /**
     * Every touch event stops at this button and goes to its own onTouchEvent; no child ever
     * receives one.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Pushes this view's state into each image drawable. An ImageView in imageContainer with no
     * drawable set is skipped.
     */
    @Override
    public void drawableStateChanged() {
        // Only direct ImageView children of imageContainer are updated, each with this button's
        // full state array; the invalidate redraws it with the new state. super runs afterwards so
        // the duplicated states of the inner views follow.
        for (int child = 0; child < imageContainer.getChildCount(); child++) {
            View view = imageContainer.getChildAt(child);
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                ((ImageView) view).getDrawable().setState(getDrawableState());
                view.invalidate();
            }
        }
        super.drawableStateChanged();
    }

    /**
     * Adds a pink RelativeLayout over the existing content with a state-background frame and a
     * centred column holding "NEW" on black above a two-line caption. Each call adds another
     * overlay. Sizes are converted from dp once and applied as pixels; for example a 30px margin
     * gives the caption a 10px top padding.
     */
    public void showNewBadge()
    {
        final int MARGIN = DisplayUtils.dpToPx(10);
        final int SMALL_TEXT = DisplayUtils.dpToPx(16);
        final int BIG_TEXT = DisplayUtils.dpToPx(26);
        setPadding(0, 0, 0, 0);

        RelativeLayout layout= new RelativeLayout(getContext());
        FrameLayout background = new FrameLayout(getContext());
        LinearLayout textLayout = new LinearLayout(getContext());
        TextView newText = new TextView(getContext());
        TextView diyText = new TextView(getContext());

        layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pink_color_highlight));
        addView(layout);
        LayoutHelper.matchParent(layout);

        layout.addView(background);
        LayoutHelper.matchParent(background);

        layout.addView(textLayout);
        layout.setGravity(Gravity.CENTER);
        LayoutHelper.matchParent(textLayout);

        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER);

        newText.setText("NEW");
        newText.setTypeface(FontManager.getLight());
        newText.setGravity(Gravity.CENTER);
        newText.setBackgroundColor(Color.BLACK);
        newText.setPadding(MARGIN, 0, MARGIN, 0);
        newText.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_TEXT);
        textLayout.addView(newText);
        LayoutHelper.wrapContent(newText);

        diyText.setText("DIY's\n& MORE");
        diyText.setPadding(0, MARGIN/3, 0, 0);
        diyText.setGravity(Gravity.CENTER);
        diyText.setTypeface(FontManager.getLight());
        diyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BIG_TEXT);
        textLayout.addView(diyText);

        ViewHelper.setStateBackground(background, null,
                "asset://gui/bottom_bar/selected_tab.png",
                "asset://gui/bottom_bar/selected_tab.png", null);
    }

}
