/*
 * Restyles a SeekBar in code. A rounded inset background and a left-anchored, horizontally clipped
 * active bar are stacked in a LayerDrawable as the progress drawable, and a filled oval becomes
 * the thumb. Insets, radii and thumb size derive from the smaller of the given width and height.
 */
package com.selverel.makeup.base.util;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.SeekBar;

public class SeekBarStyler {
	public static void styleSeekBar(SeekBar seek, int w, int h, int inactiveColor, int activeColor, int thumbColor) {
		// E.g. w=400, h=50: min 50, padding 10, thumbOffset -1, corner radius 16, since min / 3 is
		// integer division before the float conversion.
		int min = Math.min(h, w);
		int padding = (int)(min * 0.2);
		int thumbOffset = -(int)(padding * 0.1);
		float rx = min / 3;
		
		GradientDrawable comBack = new GradientDrawable();
		comBack.setColor(inactiveColor);
		comBack.setCornerRadius(rx);
		comBack.setSize(w, h);
		Drawable backDrawable = new InsetDrawable(comBack, padding);

		GradientDrawable comActive = new GradientDrawable();
		comActive.setColor(activeColor);
		comActive.setCornerRadius(rx);
		comActive.setSize(w, h);
		// The clip shows a part of the bar that grows with the drawable level, from nothing at 0
		// to the full width at 10000.
		Drawable activeDrawable = new ClipDrawable(comActive, Gravity.LEFT, ClipDrawable.HORIZONTAL);

		Drawable[] drawables = {backDrawable, activeDrawable};
		LayerDrawable full = new LayerDrawable(drawables);

		// Drawable levels run from 0 to 10000, so progress is rescaled, e.g. 30 of max 100 gives
		// level 3000; the level is set right after installing the drawable so it shows the current
		// value at once.
		int progress = seek.getProgress();
		// adjust progress to real value
		int max = seek.getMax();
		// 0-10000 is max level range
		int adjProgress = (int)((double)progress / max * 10000);

		seek.setProgressDrawable(full);
		seek.getProgressDrawable().setLevel(adjProgress);
		seek.setMinimumHeight(h);
		
		int vertPadding = (int)(min * 0.1);
		seek.setPadding(0, vertPadding, 0, vertPadding);

		// With min 50, vertPadding is 5 and the thumb is 47 - 10 = 37 px square.
		int thumbHeight = (int)(min * 0.95) - 2 * vertPadding;
		ShapeDrawable thumbDrawable = new ShapeDrawable (new OvalShape());
		thumbDrawable.getPaint().setColor(thumbColor);
		thumbDrawable.setIntrinsicHeight(thumbHeight);
		thumbDrawable.setIntrinsicWidth(thumbHeight);
		seek.setThumb(thumbDrawable);

		seek.setThumbOffset(thumbOffset);

	}

}
