/*
 * A FrameLayout whose three constructors each call init, which is empty, so the view currently
 * behaves as a plain FrameLayout, with init available as a public setup point.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YoutubeOverlay extends FrameLayout
{
    public YoutubeOverlay(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public YoutubeOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public YoutubeOverlay(Context context)
    {
        super(context);
        init(context);
    }



    public void init(Context context)
    {
    }
}
