/*
 * Builds StateListDrawables that show one drawable while pressed or selected and another
 * otherwise. buildTintedStateList and buildStateListFromAssets decode asset bitmaps through
 * BitmapLoader. Both end in buildStateList, which fixes the order of the states.
 */
package com.selverel.makeup.base.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.AppContext;

import java.io.IOException;

public class StateDrawableFactory {
  public static StateListDrawable buildStateList(Drawable field, Drawable background){
    StateListDrawable states = new StateListDrawable();
    
    // StateListDrawable uses the first matching entry, so the wildcard fallback must be added last
    // or it would hide the pressed and selected entries.
    states.addState(new int[] {android.R.attr.state_pressed}, field);
    states.addState(new int[] {android.R.attr.state_selected}, field);
    states.addState(StateSet.WILD_CARD, background);
    return states;
  }
  
  public static StateListDrawable buildTintedStateList(String iconAsset, ColorFilter colorFilter, int sampleSize) {
    
    Bitmap iconBitmap = null;
    try {
      iconBitmap = BitmapLoader.loadAsset(iconAsset, Bitmap.Config.ARGB_8888, false, sampleSize);
    } catch (IOException e) {
      e.printStackTrace();
    }
     
    // The catch only prints a failed load and leaves the bitmap null, which this line turns into
    // an exception.
    if (iconBitmap == null) throw new RuntimeException("Failed to decode asset: " + iconAsset);
    // Builds the tinted copy as a blank bitmap of the same size and config, with the icon drawn
    // onto it through colorFilter. Pressed or selected shows the copy; other states show the
    // untinted original.
    Bitmap tintedIcon = BitmapLoader.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight(), iconBitmap.getConfig());
    Canvas cTintedIcon = new Canvas(tintedIcon);
    Paint colorPaint = new Paint();
    colorPaint.setAntiAlias(true);
    colorPaint.setColorFilter(colorFilter);
    //Draw the image onto the new canvas
    cTintedIcon.drawBitmap(iconBitmap, 0, 0, colorPaint);
    
    return buildStateList(new BitmapDrawable(AppContext.getContext().getResources(), tintedIcon), new BitmapDrawable(AppContext.getContext().getResources(), iconBitmap));
  }
  
  
  public static StateListDrawable buildStateListFromAssets(String pressed, String regular, int sampleSize) {
    Bitmap bitmap = null;
    try {
      bitmap = BitmapLoader.loadAsset(pressed, Bitmap.Config.ARGB_8888, false, sampleSize);
    } catch (IOException e) {
      e.printStackTrace();
    }
    BitmapDrawable on = new BitmapDrawable(AppContext.getContext().getResources(), bitmap);
    // Reset so that a failed second load leaves null instead of reusing the pressed bitmap. Unlike
    // the tinted variant, failures here do not throw and give a drawable built from null.
    bitmap = null;

    try {
      bitmap = BitmapLoader.loadAsset(regular, Bitmap.Config.ARGB_8888, false, sampleSize);
    } catch (IOException e) {
      e.printStackTrace();
    }
    BitmapDrawable off = new BitmapDrawable(AppContext.getContext().getResources(), bitmap);

    return buildStateList(on, off);
  }
}
