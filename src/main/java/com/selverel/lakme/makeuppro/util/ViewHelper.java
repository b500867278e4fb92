/*
 * Static helpers for Android views: reading image dimensions, trimming TextView text to a line
 * limit after layout, building state-dependent drawables and backgrounds from asset paths or
 * colour resources, and fading views in and out. The icon builders wrap an asset path in an
 * AssetDrawable and give each state layer whose colour resource id is non-zero a SRC_IN colour
 * filter, so 0 means no tint. The background helpers build a StateListDrawable and pass it to
 * setBackgroundCompat, which picks the setter for the running API level. The fade methods cancel
 * the view's running animation before deciding what to animate.
 */
package com.selverel.lakme.makeuppro.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.makeup.base.util.MemoryManager;

import java.io.IOException;

public class ViewHelper
{
    static final String TAG = ViewHelper.class.getSimpleName();
    /**
     * Fade length in milliseconds, used by crossFade and the one-argument fade methods.
     */
    public static final int DEFAULT_DURATION = 100;

    // image size class
    public static class ImageSize
    {
        public int width = 0;
        public int height = 0;
        public float aspectRatio = 0;
    }

    /**
     * Takes outWidth and outHeight from the options BitmapLoader returns; for a 300 x 200 image
     * the aspect ratio is 1.5, and a height of 0 makes the float division give Infinity or NaN
     * instead of throwing.
     */
    public static ImageSize readImageSize(String imagePath)
    {
        ImageSize size = new ImageSize();
        BitmapFactory.Options options = BitmapLoader.readImageOptions(imagePath);
        size.width = options.outWidth;
        size.height = options.outHeight;
        size.aspectRatio = (float)size.width / (float)size.height;
        return size;
    }
    
    public static void ellipsizeLines(final TextView textView, final int maxLines)
    {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed first because setText below triggers another layout, which would
                // otherwise run this check again.
                removeLayoutListener(textView, this);
                if (textView.getLineCount() > maxLines)
                {
                    Log.d("", "Line["+textView.getLineCount()+"]"+textView.getText());
                    int textEnd = textView.getLayout().getLineEnd(maxLines - 1);
                    String newText = textView.getText().subSequence(0, textEnd - 3) + "...";
                    textView.setText(newText);
                    Log.d("", "NewText:"+newText);
                }
            }
        });
    }

    @SuppressLint("NewApi")
    public static void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener)
    {
        // Below API 16 the method has its older name removeGlobalOnLayoutListener; from 16 on it
        // is removeOnGlobalLayoutListener.
        if (Build.VERSION.SDK_INT < 16)
        {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
        else
        {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public static ImageView createImageView(Context context, String path,
        int colorNormal, int colorPressed, int colorSelected)
    {
        ImageView image = new ImageView(context);
        loadImage(image, path, colorNormal, colorPressed, colorSelected);
        return image;
    }

    /**
     * Replaces the image content with a tinted AssetDrawable; the colour arguments are resource
     * ids, and 0 leaves that state untinted.
     */
    public static void loadImage(ImageView image, String path,
        int colorNormal, int colorPressed, int colorSelected)
    {
        image.setImageDrawable(createTintedIcon(image.getContext(), path,
            colorNormal, colorPressed, colorSelected));
    }
    /**
     * A StateListDrawable uses the first entry that matches in the order added, so selected is
     * checked first, then not-selected, and the empty set catches any remaining state.
     */
    public static StateListDrawable createStateDrawable(Drawable selected, Drawable unselected)
    {
        StateListDrawable stateDrawable = new StateListDrawable();

        // when button is selected
        stateDrawable.addState(new int[] { android.R.attr.state_selected }, selected);
        stateDrawable.addState(new int[] { -android.R.attr.state_selected }, unselected);
        stateDrawable.addState(new int[] { }, unselected);

        return stateDrawable;
    }

    // create an icon tinted per state with the given color resources
    public static AssetDrawable createTintedIcon(Context context, String path,
        int colorNormal, int colorPressed, int colorSelected)
    {
        AssetDrawable icon = new AssetDrawable(path);
        // Uses MemoryManager's small sample size for decoding the asset.
        icon.sampleSize = MemoryManager.getSmallSampleSize();

        // Stays false when all three ids are 0, so setStateColors is not called and the asset
        // keeps its own colours.
        boolean hasColors = false;

        if (colorNormal != 0)
        {
            // SRC_IN keeps the icon's alpha shape and fills it with the resolved resource colour.
            icon.getNormalLayer().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(colorNormal), PorterDuff.Mode.SRC_IN));
            hasColors = true;
        }
        if (colorPressed != 0)
        {
            icon.getPressedLayer().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(colorPressed), PorterDuff.Mode.SRC_IN));
            hasColors = true;
        }

        if (colorSelected != 0)
        {
            icon.getSelectedLayer().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(colorSelected), PorterDuff.Mode.SRC_IN));
            hasColors = true;
        }
        
        if (hasColors)
        {
            icon.setStateColors(true);
        }
        
        return icon;
    }
    

    // create an icon tinted per state, with an additional highlight tint
    public static AssetDrawable createHighlightedIcon(Context context, String path,
        int colorHighlight, int colorNormal, int colorPressed, int colorSelected)
    {
        AssetDrawable icon = new AssetDrawable(path);
        icon.sampleSize = MemoryManager.getSmallSampleSize();

        boolean hasColors = false;

        if (colorNormal != 0)
        {
            icon.getNormalLayer().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(colorNormal), PorterDuff.Mode.SRC_IN));
            hasColors = true;
        }


        if (colorPressed != 0)
        {
            icon.getPressedLayer().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(colorPressed), PorterDuff.Mode.SRC_IN));
            hasColors = true;
        }

        if (colorSelected != 0)
        {
            icon.getSelectedLayer().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(colorSelected), PorterDuff.Mode.SRC_IN));
            hasColors = true;
        }

        // Tinting the highlight layer does not set hasColors, so a highlight colour alone leaves
        // setStateColors uncalled.
        if (colorHighlight != 0)
        {
            icon.getHighlightLayer().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(colorHighlight), PorterDuff.Mode.SRC_IN));
            // this one doesn't have to be state change
        }

        if (hasColors)
        {
            icon.setStateColors(true);
        }
        return icon;
    }

    /**
     * Makes the view clickable so it can enter the pressed state. Entries are added pressed, then
     * selected, then the empty-set default, and since the first match wins, pressed overrides
     * selected. With colorNormal 0 there is no default entry, so the view shows no background in
     * other states.
     */
    @SuppressWarnings("deprecation")
    public static void setColorBackground(View v, int colorNormal, int colorPressed, int colorSelected)
    {
        v.setClickable(true);
        
        StateListDrawable stateDrawable = new StateListDrawable();

        
        if (colorPressed != 0)
        {
            ColorDrawable fill = new ColorDrawable(v.getContext().getResources().getColor(colorPressed));
            stateDrawable.addState(new int[] { android.R.attr.state_pressed }, fill);
        }

        if (colorSelected != 0)
        {
            ColorDrawable fill = new ColorDrawable(v.getContext().getResources().getColor(colorSelected));
            stateDrawable.addState(new int[] { android.R.attr.state_selected }, fill);
        }

        if (colorNormal != 0)
        {
            ColorDrawable fill = new ColorDrawable(v.getContext().getResources().getColor(colorNormal));
            stateDrawable.addState(new int[] { }, fill);
        }

        setBackgroundCompat(v, stateDrawable);
    }

    /**
     * Null paths are skipped. The checked image is loaded twice, once for state_checked and once
     * for state_selected. The order checked, pressed, selected, focused, default means a checked
     * view keeps its checked image even while pressed.
     */
    @SuppressWarnings("deprecation")
    public static void setStateBackground(View v, String normal, String pressed, String checked, String focused)
    {
        StateListDrawable stateDrawable = new StateListDrawable();

        if (checked != null)
        {
            Drawable check = loadDrawable(v.getContext(), checked);
            if (check != null)
            {
                stateDrawable.addState(new int[] { android.R.attr.state_checked }, check);
            }
        }
        
        if (pressed != null)
        {
            Drawable fill = loadDrawable(v.getContext(), pressed);
            if (fill != null)
            {
                stateDrawable.addState(new int[] { android.R.attr.state_pressed }, fill);
            }
        }


        if (checked != null)
        {
            Drawable check = loadDrawable(v.getContext(), checked);
            if (check != null)
            {
                stateDrawable.addState(new int[] { android.R.attr.state_selected }, check);
            }
        }
        
        if (focused != null)
        {
            Drawable focus = loadDrawable(v.getContext(), focused);
            if (focus != null)
            {
                stateDrawable.addState(new int[] { android.R.attr.state_focused }, focus);
            }
        }

        if (normal != null)
        {
            Drawable fill = loadDrawable(v.getContext(), normal);
            if (fill != null)
            {
                stateDrawable.addState(new int[] { }, fill);
            }
        }

        setBackgroundCompat(v, stateDrawable);
    }

    /**
     * Uses the same state order and null handling as setStateBackground, but returns the drawable
     * without applying it.
     */
    public static StateListDrawable createImageStateDrawable(Context ctx, String normal, String pressed, String checked, String focused)
    {
        StateListDrawable stateDrawable = new StateListDrawable();

        if (checked != null)
        {
            Drawable check = loadDrawable(ctx, checked);
            if (check != null)
            {
                stateDrawable.addState(new int[] { android.R.attr.state_checked }, check);
            }
        }
        
        if (pressed != null)
        {
            Drawable fill = loadDrawable(ctx, pressed);
            if (fill != null)
            {
                stateDrawable.addState(new int[] { android.R.attr.state_pressed }, fill);
            }
        }


        if (checked != null)
        {
            Drawable check = loadDrawable(ctx, checked);
            if (check != null)
            {
                stateDrawable.addState(new int[] { android.R.attr.state_selected }, check);
            }
        }
        
        if (focused != null)
        {
            Drawable focus = loadDrawable(ctx, focused);
            if (focus != null)
            {
                stateDrawable.addState(new int[] { android.R.attr.state_focused }, focus);
            }
        }

        if (normal != null)
        {
            Drawable fill = loadDrawable(ctx, normal);
            if (fill != null)
            {
                stateDrawable.addState(new int[] { }, fill);
            }
        }
        return stateDrawable;
    }   
    
    
    public static void setBackgroundImage(View v, String normal, boolean isAsset)
    {
        if (isAsset)
        {
            AssetDrawable icon = new AssetDrawable(normal);
            icon.sampleSize = MemoryManager.getMediumSampleSize();
            setBackgroundCompat(v, icon);
        }
        else
        {
            Drawable bg = loadDrawable(v.getContext(), normal);
            if (bg != null)
            {
                setBackgroundCompat(v, bg);
            }
            else
            {
                Log.e(TAG, "setBackground: failed to create drawable");
            }
        }
    }
    
    
    /**
     * setBackground exists from API 16; older versions use the deprecated setBackgroundDrawable,
     * which is why the warnings are suppressed.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void setBackgroundCompat(View v, Drawable d)
    {
        if (Build.VERSION.SDK_INT >= 16)
        {
            v.setBackground(d);
        }
        else
        {
            v.setBackgroundDrawable(d);
        }
    }

    public static Drawable loadDrawable(Context context, String imagePath)
    {
        if (!imagePath.startsWith("asset://"))
        {
            imagePath = "asset://" + imagePath;
        }
        Bitmap bitmap = null;
        try
        {
            // Decodes as ARGB_8888 at MemoryManager's medium sample size.
            bitmap = BitmapLoader.decodeBitmap(imagePath, Bitmap.Config.ARGB_8888, true, MemoryManager.getMediumSampleSize());
        }
        catch (IOException e)
        {
            // After either caught failure, bitmap stays null, and the method still returns a
            // BitmapDrawable wrapping it.
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            // Reports out-of-memory to MemoryManager.
            MemoryManager.onOutOfMemory(true);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }
    
    /**
     * Both animations start at once and run side by side for DEFAULT_DURATION.
     */
    public static void crossFade(View fadeInView, View fadeOutView)
    {
        ViewHelper.fadeIn(fadeInView, DEFAULT_DURATION);
        ViewHelper.fadeOut(fadeOutView, DEFAULT_DURATION);
    }
    
    public static void fadeIn(View view)
    {
        fadeIn(view, DEFAULT_DURATION);
    }

    public static void fadeOut(View view)
    {
        fadeOut(view, DEFAULT_DURATION);
    }

    /**
     * Null views are ignored. A view that is already visible at full alpha is left as it is;
     * otherwise alpha is reset to 0 and animated to 1, so a half-faded view restarts from
     * transparent.
     */
    public static void fadeIn(final View view, int duration)
    {
        if (view != null)
        {
            // The cancel comes before the visibility check because an interrupted fadeOut's cancel
            // callback sets the view GONE, which then makes this fade start from alpha 0.
            view.animate().cancel();
            
            if (view.getVisibility() != View.VISIBLE || !(view.getAlpha() >= 1.0f))
            {
                view.setAlpha(0.0f);
    
                view.setVisibility(View.VISIBLE);
    
                view.animate().
                    alpha(1.0f).
                    setDuration(duration).
                    setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            // When interrupted, jumps straight to fully opaque so the view is not
                            // left half-transparent.
                            view.setAlpha(1.0f);
                        }
    
                    });
            }
        }
    }

    public static void fadeOut(final View view, int duration)
    {
        // Acts only on visible views; a view that is already hidden or gone is left untouched.
        if (view != null && view.getVisibility() == View.VISIBLE)
        {
            // Cancelling an interrupted fadeIn runs its callback, which sets alpha to 1, so the
            // check below then sees a visible view and fades it fully.
            view.animate().cancel();
            
            // A view whose alpha is already 0 or less stays VISIBLE with no animation.
            if (!(view.getAlpha() <= 0.0f))
            {
                view.animate().
                    alpha(0.0f).
                    setDuration(duration).
                    setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            view.setVisibility(View.GONE);
                        }
    
                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            // Also GONE on cancel, so a fadeIn that interrupts this fade finds the
                            // view not visible and restarts it from alpha 0.
                            view.setVisibility(View.GONE);
                        }
                    });
            }
        }
    }

}
