/*
 * Inflates a grid cell holding an image, a multi-line uppercase caption in a bottom bar and a
 * state-highlight overlay, plus optional delete and DIY buttons, a corner marker and a courtesy
 * line, each looked up and styled only on first use. setStyle sizes the bottom bar and caption,
 * stores the caption's colour list and shows or hides the action buttons, whose clicks reach an
 * OnItemActionListener together with this item. setClickable then switches the overlay highlight
 * and the caption's state colours on or off using that stored list. Images given as URLs and the
 * marker are loaded with Picasso.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.math.MathUtils;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;

public class LabelledImageGridItem extends FrameLayout {
    ImageView image;
    SmartTextView text;
    FrameLayout overlay;
    /**
     * Filled by setStyle; until then setClickable leaves the caption colour alone.
     */
    ColorStateList textColors;
    ImageView markerView;
    ImageView deleteButton;
    ImageView diyButton;
    OnItemActionListener listener;
    int index;
    TextView courtesyText;

    public LabelledImageGridItem(Context context) {
        super(context);
        initViews();
    }

    public LabelledImageGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LabelledImageGridItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly here, so the
        // findViewById calls below resolve.
        inflater.inflate(R.layout.labelled_image_grid_item, this);

        image = (ImageView) findViewById(R.id.grid_item_image);
        text = (SmartTextView) findViewById(R.id.grid_item_text);
        text.setRatios(0.5f, 0.5f);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        text.setSingleLine(false);
        ViewHelper.ellipsizeLines(text, 4);

        overlay = (FrameLayout) findViewById(R.id.grid_item_overlay);
        ViewHelper.setStateBackground(overlay, null,
                "asset://gui/selected_tab.png", "asset://gui/selected_tab.png", null);
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * text must be non-null; it is uppercased with the default locale.
     */
    public void setContent(Drawable image, String text) {
        this.image.setImageDrawable(image);
        this.text.setText(text.toUpperCase());
    }

    /**
     * An empty URL skips loading, so the image already shown stays in place.
     */
    public void setContentUrl(String scrUrl, String text) {
        if (!scrUrl.isEmpty()) {
            Picasso.with(getContext()).load(scrUrl).into(image);
        }
        this.text.setText(text.toUpperCase());
    }

    public void showLightBackground() {
        image.setBackgroundColor(getResources().getColor(R.color.background_white));
    }

    /**
     * Only changes visuals: super.setClickable is not called, so the clickable flag itself is left
     * as it is. When off, the caption is fixed to the colour list's default colour.
     */
    @Override
    public void setClickable(boolean clickable) {
        if (clickable) {
            ViewHelper.setStateBackground(overlay, null,
                    "asset://gui/selected_tab.png", "asset://gui/selected_tab.png", null);
            if (textColors != null) {
                text.setTextColor(textColors);
            }
        } else {
            ViewHelper.setStateBackground(overlay, null, null, null, null);
            if (textColors != null) {
                text.setTextColor(textColors.getDefaultColor());
            }
        }
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        image.setScaleType(scaleType);
    }

    /**
     * Horizontal bar padding is 30% of textHeight, e.g. 30px for a 100px bar. Each button is
     * found, loaded and wired on the first call that enables it; later calls only toggle
     * visibility, and INVISIBLE keeps its space in the layout.
     */
    public void setStyle(int textHeight, int bgColorResId, int textColorResId, int textSize,
                         Typeface typeface, boolean canDelete, boolean canDiy) {
        LinearLayout bottomBar = (LinearLayout) findViewById(R.id.grid_item_bottom_bar);
        bottomBar.getLayoutParams().height = textHeight;
        int padding = (int)(textHeight * 0.3);
        bottomBar.setPadding(padding, 0, padding, 0);

        // Set bottom bar BG color
        bottomBar.setBackgroundColor(getResources().getColor(bgColorResId));

        text.setTypeface(typeface);

        // Set text color
        textColors = getResources().getColorStateList(textColorResId);
        text.setTextColor(textColors);

        // Set text size
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        text.setSingleLine(false);

        if (canDelete) {
            if (deleteButton == null) {
                deleteButton = (ImageView) findViewById(R.id.grid_item_delete_button);
                ViewHelper.loadImage(deleteButton, "asset://gui/delete.png", 0, R.color.pink_color_highlight, 0);

                // Example: textSize 40 and textHeight 100 give min(80, 5), a 5px padding.
                padding = (int)Math.min(textSize * 2, (textHeight * 0.05));
                deleteButton.setPadding(padding, padding, padding, padding);
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onDeleteClicked(LabelledImageGridItem.this);
                        }
                    }
                });
            }
            deleteButton.setVisibility(VISIBLE);
        } else {
            if (deleteButton != null) {
                deleteButton.setVisibility(INVISIBLE);
            }
        }

        if (canDiy) {
            if (diyButton == null) {
                diyButton = (ImageView) findViewById(R.id.grid_item_diy_button);
                ViewHelper.loadImage(diyButton, "asset://gui/diy.png", 0, 0, 0);
                // newDrawable().mutate() gives this button its own drawable instance, so its state
                // changes do not alter other users of the same resource.
                diyButton.setBackgroundDrawable(AppContext.get().getResources().
                        getDrawable(R.drawable.lakme_view_border_selection).getConstantState().newDrawable().mutate());
                diyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onDiyClicked(LabelledImageGridItem.this);
                        }
                    }
                });
            }
            diyButton.setVisibility(VISIBLE);
        } else {
            if (diyButton != null) {
                diyButton.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Null or empty src hides the marker with GONE, freeing its space. The width is fixed once: a
     * 1080px wide screen gives 540, and 20% of that, 108, goes to MathUtils.clamp with 0.7 and 2
     * unit sizes as bounds.
     */
    public void setMarker(String src) {
        if (src != null && (!src.isEmpty())) {
            if (markerView == null) {
                markerView = (ImageView) findViewById(R.id.grid_item_marker);

                double totalWidth = (double)DisplayUtils.getScreenWidth() * 0.5;
                double availableWidth = totalWidth * 0.2;
                double maxWidth = (double)DisplayUtils.getUnitSize() * 2;
                double minWidth = (double)DisplayUtils.getUnitSize() * 0.7;

                markerView.getLayoutParams().width = (int)MathUtils.clamp(availableWidth, minWidth, maxWidth);

                markerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                markerView.setAdjustViewBounds(true);
            }

            Picasso.with(getContext()).load(src).into(markerView);
            markerView.setVisibility(VISIBLE);
        } else {
            if (markerView != null) {
                markerView.setVisibility(GONE);
            }
        }
    }

    public void showDarkBackground() {
        image.setBackgroundColor(getResources().getColor(R.color.background_dark_gray));
    }

    /**
     * Size, font and colour are set only on the first call, 16dp on tablets and 14dp otherwise,
     * applied as pixels.
     */
    public void setCourtesyText(String text) {
        if (courtesyText == null) {
            int textSize;
            if (getResources().getBoolean(R.bool.isTablet)) {
                textSize = DisplayUtils.dpToPx(16);
            } else {
                textSize = DisplayUtils.dpToPx(14);
            }

            courtesyText = (TextView) findViewById(R.id.look_courtesy_text);
            courtesyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            courtesyText.setTypeface(FontManager.getLight());
            courtesyText.setTextColor(getResources().getColor(R.color.text_white));
        }
        courtesyText.setText(text);
    }

    public interface OnItemActionListener {
        void onDeleteClicked(LabelledImageGridItem view);
        void onDiyClicked(LabelledImageGridItem view);
    }
}
