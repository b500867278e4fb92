/*
 * Builds a clickable row from the arrow_text_sandwich layout: a text view between a left and a
 * right image, with methods to choose which images show, load icons by URL and set text and
 * padding. Icons come from ViewHelper.createHighlightedIcon with a white normal tint and a pink
 * highlight tint. setSelectableImage wraps two such icons in a state list so the image switches
 * when the view is selected. Every method uses the views that initViews looks up from the inflated
 * layout.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.drawable.AssetDrawable;

public class ArrowTextView extends RelativeLayout {

    static final String TAG = ArrowTextView.class.getSimpleName();

    Context context;
    ImageView leftImage;
    ImageView rightImage;
    TextView contentText;

    public ArrowTextView(Context context) {
        super(context);
        initViews(context);
    }

    public ArrowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ArrowTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    void initViews(Context context){
        this.context = context;
        setClickable(true);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this layout, so the ids below are found among its own children.
        inflater.inflate(R.layout.arrow_text_sandwich, this);
        setGravity(Gravity.CENTER);

        leftImage = (ImageView) findViewById(R.id.ats_left_image);
        leftImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightImage = (ImageView) findViewById(R.id.ats_right_image);
        rightImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        contentText = (TextView) findViewById(R.id.ats_content);
        // A color state list, so the text color follows the pressed or selected state of this
        // clickable view.
        contentText.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_dim));
    }

    public void showLeft() {
        leftImage.setVisibility(VISIBLE);
        // GONE rather than INVISIBLE, so the hidden arrow takes no space.
        rightImage.setVisibility(GONE);
    }

    public void showRight() {
        rightImage.setVisibility(VISIBLE);
        leftImage.setVisibility(GONE);
    }

    public void showBoth() {
        rightImage.setVisibility(VISIBLE);
        leftImage.setVisibility(VISIBLE);
    }

    public void hideBoth() {
        rightImage.setVisibility(GONE);
        leftImage.setVisibility(GONE);
    }

    public void setImage(String url, boolean left) {

        int normalColor = R.color.background_white;
        int selectedColor = R.color.pink_color_highlight;

        AssetDrawable icon = ViewHelper.createHighlightedIcon(context, url, normalColor, 0, selectedColor, selectedColor);

        if (left) {
            leftImage.setImageDrawable(icon);
        }
        else {
            rightImage.setImageDrawable(icon);
        }
    }

    public void setSelectableImage(String normalUrl, String selectedUrl, boolean left) {

        int normalColor = R.color.background_white;
        int selectedColor = R.color.pink_color_highlight;

        AssetDrawable normal = ViewHelper.createHighlightedIcon(context, normalUrl, normalColor, 0, selectedColor, selectedColor);
        AssetDrawable selected = ViewHelper.createHighlightedIcon(context, selectedUrl, normalColor, 0, selectedColor, selectedColor);

        StateListDrawable states = new StateListDrawable();
        // Order matters: the empty state set matches every state, so the selected entry must be
        // added first or it would never be chosen.
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        states.addState(new int[]{}, normal);

        if (left) {
            leftImage.setImageDrawable(states);
        }
        else {
            rightImage.setImageDrawable(states);
        }
    }

    public void setText(String text, int textSize) {
        // The size is in raw pixels, not scaled sp, so callers pass an already computed pixel
        // value.
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        contentText.setText(text);
    }

    /**
     * The padding goes on the inner edge: the left image's right side or the right image's left
     * side.
     */
    public void setImagePadding(int padding, boolean left) {

        if (left) {
            leftImage.setPadding(0, 0, padding, 0);
        }
        else {
            rightImage.setPadding(padding, 0, 0, 0);
        }
    }

    public TextView getContentText() {
        return contentText;
    }
}
