/*
 * Builds a black top bar, holding a title text, an optional title image and a close button, above
 * a frame container, by inflating a layout resource into itself. Each constructor calls init,
 * which first computes pixel sizes in updateSizes and then finds the child views and applies those
 * sizes to their layout params. Pressing the close button hides the whole wrapper and then
 * notifies closeListener if one is set. Callers put content into the container through the id from
 * getContainerId and set the title with setTitle and setTitleImage.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;

public class RalnedexLakmeStudioWrapper extends FrameLayout
{
    /**
     * Points to this view so the anonymous click listener can hide and report the wrapper itself.
     */
    RalnedexLakmeStudioWrapper owner;
    Context context;
    FrameLayout container;
    RelativeLayout topBar;
    ImageView titleImage;
    TextView titleText;
    ImageView closeButton;
    /**
     * Pixel sizes filled in by updateSizes; they stay zero until it runs.
     */
    int topBarHeight;
    int titleHeight;
    int titleTextSize;
    
    public interface OnCloseListener
    {
        public void onClose(RalnedexLakmeStudioWrapper studioWrapper);
    }
    
    /**
     * May stay null, in which case closing only hides the view.
     */
    public OnCloseListener closeListener;

    public RalnedexLakmeStudioWrapper(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public RalnedexLakmeStudioWrapper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public RalnedexLakmeStudioWrapper(Context context)
    {
        super(context);
        init(context);
    }
    
    public void updateSizes()
    {
        // Both branches give the same bar and title height; only the title text size differs: 28
        // dp on tablets and 24 dp on phones, converted to pixels.
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        if (tablet) // tablet
        {
            topBarHeight = Dimens.BAR_HEIGHT;
            titleTextSize = DisplayUtils.dpToPx(28);
            titleHeight = Dimens.BAR_HEIGHT;
        }
        else // phone
        {
            topBarHeight = Dimens.BAR_HEIGHT;
            titleTextSize = DisplayUtils.dpToPx(24);
            titleHeight = Dimens.BAR_HEIGHT;
        }
    }

    public void init(Context context)
    {
        this.owner = this;
        this.context = context;

        // Must run before the views are sized below, otherwise every height would be set to zero.
        updateSizes();

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.lakme_studio_wrapper, this);

        topBar = (RelativeLayout) findViewById(R.id.lakme_studio_top_bar);
        topBar.setBackgroundColor(Color.BLACK);
        topBar.getLayoutParams().height = topBarHeight;

        titleImage = (ImageView) findViewById(R.id.lakme_studio_title_image);
        titleImage.setBackgroundColor(Color.BLACK);
        // The image is half the title height; the multiplication runs first, so a height of 101
        // gives 101 * 1 / 2 = 50.
        titleImage.getLayoutParams().height = titleHeight * 1/2;
        titleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        titleImage.setAdjustViewBounds(true);
        // Stays hidden until setTitleImage receives a non-null url.
        titleImage.setVisibility(View.GONE);

        titleText = (TextView) findViewById(R.id.lakme_studio_title_text);
        titleText.setBackgroundColor(Color.BLACK);
        titleText.setTextColor(Color.WHITE);
        titleText.setTypeface(FontManager.getBold());
        titleText.getLayoutParams().height = titleHeight;
        // The unit is pixels because titleTextSize was already converted from dp.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        titleText.setText("");

        container = (FrameLayout) findViewById(R.id.lakme_studio_container);

        closeButton = (ImageView) findViewById(R.id.lakme_studio_close);
        closeButton.setBackgroundColor(Color.BLACK);
        // A square button, padded on all sides, so the icon sits inset inside it.
        closeButton.getLayoutParams().height = titleHeight;
        closeButton.getLayoutParams().width = titleHeight;
        closeButton.setPadding(Dimens.ICON_PADDING, Dimens.ICON_PADDING, Dimens.ICON_PADDING, Dimens.ICON_PADDING);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setAdjustViewBounds(true);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The wrapper is hidden before the listener runs, so the listener already sees it
                // gone.
                owner.setVisibility(View.GONE);
                if (closeListener != null)
                {
                    closeListener.onClose(owner);
                }
            }
        });

        // Colour 0 leaves the normal layer untinted, while the pressed and selected layers both
        // get the highlight colour.
        ViewHelper.loadImage(closeButton, "asset://gui/lakme_studio/home.png", 0, R.color.pink_color_highlight, R.color.pink_color_highlight);
    }

    public int getContainerId()
    {
        // The id comes from the inflated layout, so content can be placed into this container by
        // its id.
        return this.container.getId();
    }

    public void setTitle(String title)
    {
        this.titleText.setText(title);
    }

    public void setTitleImage(String url)
    {
        // A null url hides the image; any other url loads a bitmap through BitmapLoader and shows
        // it.
        if (url == null)
        {
            this.titleImage.setVisibility(View.GONE);
        }
        else
        {
            this.titleImage.setVisibility(View.VISIBLE);

            this.titleImage.setImageDrawable(new BitmapDrawable(AppContext.getContext().getResources(), BitmapLoader.loadBitmap(url)));
            // Resets the height to half the title height and lets the width follow the bitmap's
            // scaled width.
            this.titleImage.getLayoutParams().height = titleHeight * 1/2;
            this.titleImage.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        }
    }
}
