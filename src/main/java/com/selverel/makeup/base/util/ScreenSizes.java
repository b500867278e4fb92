/*
 * Computes UI dimensions once, in a static initializer, from the screen width and the display
 * density scale, and exposes them as public static fields. Most sizes are a fraction of the width,
 * bounded by or capped at multiples of the density scale.
 */
package com.selverel.makeup.base.util;

import android.util.Log;

import com.selverel.utils.DisplayUtils;

public class ScreenSizes {
	public static int baseSize;
	public static int largeSize;
	public static int smallSize;
	public static int margin;
	public static int contentWidth;
	public static int halfWidth;
	public static int quarterWidth;
	public static float strokeWidth;
	public static float smallStrokeWidth;
	public static float cornerRadius;
	public static float dimAlpha;
	
	static {
		init();
	}
	
	private static void init() {
		double sw = DisplayUtils.getScreenWidth();
		double sh = DisplayUtils.getDensityScale();
		
		Log.e("HAHA", "Screen width " + sw);
		
		baseSize = (int)clamp(sw * 0.2, sh * 0.75, sh * 2);
		largeSize = (int)(baseSize * 1.3);
		smallSize = (int)(baseSize * 0.75);
		margin = (int)clamp(sw * 0.06, sh * 0.25, sh * 0.5);
		contentWidth = (int)(sw * 0.8);
		halfWidth = (int)(sw * 0.5);
		quarterWidth = halfWidth / 2;
		strokeWidth = (float)Math.min(sw * 0.07, sh * 0.6);
		smallStrokeWidth = (float)Math.min(sw * 0.035, sh * 0.4);
		cornerRadius = 20;
		dimAlpha = 0.2f;
	}
	
	/**
	 * Bounds a between b and c given in either order; when b equals c the result is b whatever a
	 * is, e.g. clamp(5, 10, 2) gives 5 and clamp(12, 10, 2) gives 10.
	 */
	public static double clamp(double a, double b, double c) {
		double output;
		if (b != c) {
			double high;
			double low;
			if (b > c) {
				high = b;
				low = c;
			}
			else {
				high = c;
				low = b;
			}
			
			output = a > high ? high : a;
			output = output < low ? low : output;
		}
		else {
			output = b;
		}
		
		return output;
	}
}
