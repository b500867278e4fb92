/*
 * Stacks a full-size picture under a full-size border overlay inside a frame. Both children copy
 * the frame's drawable state, so the border drawable can react when the frame is pressed or
 * selected. Callers put the picture in through getImageView.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selverel.lakme.makeuppro.R;

public class LakmeBorderImageView extends FrameLayout
{
    Context context;

    ImageView imageView;
    ImageView borderView;

    public LakmeBorderImageView(Context context)
    {
        super(context);
        initViews(context);
    }

    public LakmeBorderImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public LakmeBorderImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void initViews(Context context)
    {
        this.context = context;

        borderView = new ImageView(this.context);

        // The drawable is copied through its constant state and then mutated, so state or alpha
        // changes on this border stay out of other views that load the same resource.
        borderView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lakme_view_border_selection)
                .getConstantState().newDrawable().mutate());
        // The border follows the frame's state (pressed, selected) instead of its own, which it
        // never gets because it takes no touches.
        borderView.setDuplicateParentStateEnabled(true);

        imageView = new ImageView(this.context);
        imageView.setDuplicateParentStateEnabled(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);


        // Child order sets drawing order: the image goes in first, so the border, added second,
        // draws over it.
        addView(imageView);
        addView(borderView);

        // addView has already given each child default FrameLayout params, and these are edited in
        // place to fill the frame.
        FrameLayout.LayoutParams params = (LayoutParams) imageView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;

        FrameLayout.LayoutParams bparams = (LayoutParams) borderView.getLayoutParams();
        bparams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        bparams.height = FrameLayout.LayoutParams.MATCH_PARENT;

    }

    public ImageView getImageView()
    {
        return  imageView;
    }


}
