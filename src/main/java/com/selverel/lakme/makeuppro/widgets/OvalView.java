/*
 * Overlay view that inflates layout_overlay into itself and draws a CircleOverlayDrawable in its
 * oval image. It also shows the overlay_help_text string in the light font and the light text
 * color. Every constructor runs setupViews, so the child views exist as soon as the view is built,
 * whether in code or from XML.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.overlay.CircleOverlayDrawable;
import com.selverel.lakme.makeuppro.util.FontManager;

public class OvalView extends RelativeLayout
{
    ImageView ovalImage;
    TextView helpText;


    public OvalView(Context context)
    {
        super(context);
        setupViews(context);
    }

    public OvalView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupViews(context);
    }

    public OvalView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    public void setupViews(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.layout_overlay, this);
        ovalImage = (ImageView) findViewById(R.id.oval_image);
        ovalImage.setImageDrawable(new CircleOverlayDrawable());
        helpText = (TextView) findViewById(R.id.help_text);
        // Dimens.overlayHelpTextSize is taken as raw pixels, because COMPLEX_UNIT_PX turns off
        // scaled units.
        helpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.overlayHelpTextSize);
        helpText.setTypeface(FontManager.getLight());
        helpText.setTextColor(getResources().getColor(R.color.text_color_light));
        helpText.setText(R.string.overlay_help_text);
        // Bottom padding goes on the container and top padding on the help text, so the two
        // spacings are set independently from Dimens.
        setPadding(0, 0, 0, Dimens.overlayBottomPadding);
        helpText.setPadding(0, Dimens.overlayHelpTextTopPadding, 0, 0);
    }
}
