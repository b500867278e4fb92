package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * An IOLogoView with a background drawn behind the logo.
 */
public class IOLogoViewWithBackground extends IOLogoView {

    Drawable background;

    public IOLogoViewWithBackground(Context context) {
        this(context, (AttributeSet) null, 0);
    }

    public IOLogoViewWithBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IOLogoViewWithBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IOLogoViewWithBackground(Context context, View contentView) {
        super(context, contentView);
    }

    public IOLogoViewWithBackground(Context context, View contentView, String jsonSource) {
        super(context, contentView, jsonSource);
    }

    public void setBackgroundImage(Drawable background) {
        this.background = background;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The extra background is drawn before super, so it stays behind the logo. If it is set,
        // its bounds must be set by the caller, because this class never sets them.
        if (background != null) {
            background.draw(canvas);
        }
        super.onDraw(canvas);
    }
}
