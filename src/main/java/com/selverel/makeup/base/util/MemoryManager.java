package com.selverel.makeup.base.util;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.util.EventTracker;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.MessageUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks bitmap sizes, sample sizes and cache limits from the device memory class. memoryMultiplier
 * scales them and is tuned across launches through preferences.
 */
public class MemoryManager {
	/** This constant describes LOG label for MemoryManager. */
	public static final String TAG = MemoryManager.class.getSimpleName();
	
	/** The default size of largest bitmap required for image processing.
	 *  Values from [0, 1] scaled effectively by this value. */
	private static double largeBitmapFactor;
	/** The default size of medium bitmap required for image processing.
	 *  Values from [0, 1] scaled effectively by this value. */
	private static double mediumBitmapFactor;
	/** The default size of small bitmap required for image processing.
	 *  Values from [0, 1] scaled effectively by this value. */
	private static double smallBitmapFactor;
	
	/** The default sampling size of thumbnail images. */
	private static int thumbnailSampleSize;
	/** The default sampling divider of medium-sized images. */
	private static int mediumSampleSize;
	/** The default sampling divider of large images. */
	private static int largeSampleSize;
	/** The default sampling divider of small images. */
	private static int smallSampleSize;

	/** The screen size used to scale the screen buffer. */
	private static int minScreenSize;
	
	/** The maximum number of bitmaps that's supposed to be in the bitmap cache. */
	public static int maxBitmapCacheSize;
	
	/** The maximum number of bitmaps that's supposed to be in the page cache. */
	public static int maxPageCacheSize;
	
	/** This scaling factor determines how much memory should be used in the app.
	 *  Default value is 1. Values from 0-1 should be set in case of memory error.
	 *  The factor is saved between instances of the app.
	 */
	private static double memoryMultiplier;
	
	/** This flag indicates the device has too less memory to handle current settings. */
	private static boolean lowMemory;
	
	/** Memory Manager Preferences Name. */
	protected static final String PREFS_NAME = "memory";

	/** Preference key of the maximum memory multiplier. */
	protected static final String KEY_MAX = "mm_max";
	
	/** Preference key of the memory multiplier used at start. */
	protected static final String KEY_START = "mm_start";
	
	/** Preference key of the memory multiplier saved at the end. */
	protected static final String KEY_END = "mm_end";
	
	static {
		int minMemory = DisplayUtils.getMemoryClass();
		int maxMemory = DisplayUtils.getMaxMemoryClass();
		int maxScreen = DisplayUtils.getMaxScreenSize();
		int minScreen = DisplayUtils.getMinScreenSize();
		
		Log.d(TAG, "Default memory = " + minMemory);
		Log.d(TAG, "Max memory = " + maxMemory);
		Log.d(TAG, "Min screen size = " + minScreen);
		Log.d(TAG, "Max screen size = " + maxScreen);
				
		// From here on maxScreen is at least 320.
		if (maxScreen < 320) {
			maxScreen = 320;
		}
		if (maxScreen < 240) {
			maxScreen = 240;
		}
		int screenBuffer = maxScreen;
				
		largeBitmapFactor = 0.0625;
		mediumBitmapFactor = 0.025;
		smallBitmapFactor = 0.00625;
		minScreenSize = screenBuffer;
		lowMemory = false;
		
		// The tiers are: up to 24, up to 48, up to 64, and above. Lower tiers get larger-magnitude
		// sample sizes and smaller caches.
		if (minMemory <= 24) {
			thumbnailSampleSize = -4;
			mediumSampleSize = -2;
			largeSampleSize = -2;
			smallSampleSize = -1;
			lowMemory = true;
			maxBitmapCacheSize = 3;
			maxPageCacheSize = 3;
		}
		else if (minMemory <= 48) {
			thumbnailSampleSize = -2;
			mediumSampleSize = -1;
			largeSampleSize = -1;
			smallSampleSize = -1;
			maxBitmapCacheSize = 5;
			maxPageCacheSize = 5;
		}
		else if (minMemory <= 64) {
			thumbnailSampleSize = -2;
			mediumSampleSize = -1;
			largeSampleSize = -1;
			smallSampleSize = -1;
			maxBitmapCacheSize = 10;
			maxPageCacheSize = 8;
		}
		else {
			thumbnailSampleSize = -1;
			mediumSampleSize = -1;
			largeSampleSize = -1;
			smallSampleSize = -1;
			maxBitmapCacheSize = 20;
			maxPageCacheSize = 10;
		}
		
		// if there's less than 50% increase to possible increase,
		// reduce it little for higher-end devices
		if (minMemory > 24 && minMemory <= 64) {
			// For example, memory class 48 with max 64 gives 16 < 24, so all factors become 0.75
			// of their value. The compound assignment truncates minScreenSize, so 320 becomes 240.
			if (maxMemory - minMemory < minMemory / 2) {
				largeBitmapFactor *= 0.75;
				mediumBitmapFactor *= 0.75;
				smallBitmapFactor *= 0.75;
				mediumSampleSize = -2;
				minScreenSize *= 0.75;
				lowMemory = true;
			}
		}
				
		// The multiplier stays at 1 until loadMultiplier runs.
		memoryMultiplier = 1;
	}
	
	protected static SharedPreferences getPreferences() {
		return AppContext.getContext().getSharedPreferences(PREFS_NAME, 0);
	}
	
	public static void saveMultiplier() {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Raw bits are stored so the double survives the long preference exactly.
		editor.putLong(KEY_END, Double.doubleToRawLongBits(memoryMultiplier));
		editor.commit();
	}
	
	/**
	 * Picks this launch's multiplier from the previous start, end and max, and stores the new
	 * start and max. Call it before the size getters.
	 */
	public static void loadMultiplier() {
		SharedPreferences prefs = getPreferences();
		double lastMax = 1;
		double lastStart = 1;
		double lastEnd = 1;
		long rawMax = prefs.getLong(KEY_MAX, Double.doubleToRawLongBits(1));
		lastMax = Double.longBitsToDouble(rawMax);
		long rawStart = prefs.getLong(KEY_START, Double.doubleToRawLongBits(1));
		lastStart = Double.longBitsToDouble(rawStart);
		long rawEnd = prefs.getLong(KEY_END, Double.doubleToRawLongBits(1));
		lastEnd = Double.longBitsToDouble(rawEnd);
		
		double x = 0.5;
		double newStart;
		double nextMax = lastMax;
		// A start above the end means the multiplier was reduced last run. If saveMultiplier was
		// not called, KEY_END keeps an older value, which is treated the same way. For example,
		// start 1, end 0.729 gives max 1 and a new start of 0.8645.
		if (lastStart > lastEnd) {
			// the last start is taken as the new maximum
			nextMax = lastStart;
			newStart = (lastEnd + nextMax) / 2;
		}
		else {
			// The start steps halfway from the end toward the max. For example, end 0.8 with max 1
			// gives 0.9. On first launch all values default to 1.
			newStart = lastEnd + (nextMax - lastEnd) * x;
		}
		
		Log.d(TAG, "MemoryMultiplier: last start " + lastStart + ", last end " + lastEnd +
				", max " + nextMax + ", new start " + newStart);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_MAX, Double.doubleToRawLongBits(nextMax));
		editor.putLong(KEY_START, Double.doubleToRawLongBits(newStart));
		editor.commit();
		
		memoryMultiplier = newStart;
	}
	
	public static void setLowMemory(boolean low) {
		lowMemory = low;
	}

	public static void gcIfLowMemory() {
		if (lowMemory) {
			System.gc();
		}
	}
	
	public static double getMultiplier() {
		return memoryMultiplier;
	}
	
	/**
	 * This method reduces the memoryMultiplier scaling factor and saves it.
	 */
	public static void reduceMultiplier() {
		// Each call removes 10%, with a floor of 0.4, for example 1, then 0.9, then 0.81. The
		// value is saved at once so the next launch sees it.
		memoryMultiplier *= 0.9;
		if (memoryMultiplier < 0.4) {
			memoryMultiplier = 0.4;
		}
		
		Log.d(TAG, "Memory Multiplier reduced: " + memoryMultiplier);
		
		saveMultiplier();
	}
	
	public static void onOutOfMemory(boolean mute) {
		// mute suppresses only the toast. Setting lowMemory makes gcIfLowMemory collect from then
		// on.
		if (!mute) {
			MessageUtils.showToast(R.string.toast_nomem_message);
		}
		
		Log.e(TAG, "Out of memory detected.");
		lowMemory = true;
		System.gc();
		
		EventTracker.logDeviceOutOfMemory(DisplayUtils.getMemoryClass(), DisplayUtils.getMaxMemoryClass());
		AnalyticsTracker.trackOutOfMemory();
	}
	
	public static void logDeviceOutOfMemory(int dev, int maxDev) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("class", "" + dev);
		params.put("combo", dev + "/" + maxDev);
		FlurryAgent.logEvent("device_out_of_memory", params);		
	}
	
	/**
	 * This method returns the practical size of the largest bitmap that is supposed to be
	 * used by the application.
	 * 
	 * @return Size of the largest bitmap in bytes.
	 */
	public static int getLargeBitmapSize() {
		// The large size scales by the square of the multiplier, while medium and small scale
		// linearly. For example, a multiplier of 0.5 quarters the large factor.
		return BitmapLoader.getBitmapSize(
				largeBitmapFactor * memoryMultiplier * memoryMultiplier,
				Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * This method returns the practical size of medium-sized bitmap that is supposed
	 * to be used by the application.
	 * 
	 * @return Size of the medium-sized bitmap in bytes.
	 */
	public static int getMediumBitmapSize() {
		return BitmapLoader.getBitmapSize(mediumBitmapFactor * memoryMultiplier,
				Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * This method returns the practical size of small bitmap that is supposed to be
	 * used by the application.
	 * 
	 * @return Size of the small bitmap in bytes.
	 */
	public static int getSmallBitmapSize() {
		return BitmapLoader.getBitmapSize(smallBitmapFactor * memoryMultiplier,
				Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * This method returns the practical size of screen buffer used to hold screen bitmap.
	 * It is scaled by the memory multiplier.
	 * 
	 * @return Size of screen buffer.
	 */
	public static int getScreenBufferSize() {
		// For example, 320 with a multiplier of 0.8 gives 256 before BitmapLoader.limitSize.
		int size = (int)(minScreenSize * memoryMultiplier);
		int texMax = DisplayUtils.getMemoryClass();
		size = BitmapLoader.limitSize(size, texMax);
		
		return size;
	}
	
	/**
	 * This method returns the sampling size of thumbnail bitmaps used by the application.
	 * 
	 * @return Sampling size of thumbnail bitmap.
	 */
	public static int getThumbnailSampleSize() {
		int size = thumbnailSampleSize;
		if (memoryMultiplier < 0.5) {
			// Below 0.5 the thumbnail sample size doubles whatever its tier set, so -4 becomes -8.
			size *= 2;
		}
		
		return size;
	}
	
	/**
	 * This method returns the sampling size of medium-size bitmap used by the application.
	 * 
	 * @return Sampling size of medium bitmap.
	 */
	public static int getMediumSampleSize() {
		int size = mediumSampleSize;
		if (memoryMultiplier < 0.5) {
			// Only -1 doubles, so -2 stays -2 and both cases end at -2.
			if (size == -1) {
				size *= 2;
			}
		}
		
		return size;
	}

	/**
	 * This method returns the sampling size of large-size bitmap used by the application.
	 * 
	 * @return Sampling size of large bitmap.
	 */
	public static int getLargeSampleSize() {
		int size = largeSampleSize;
		if (memoryMultiplier < 0.5) {
			if (size == -1) {
				size *= 2;
			}
		}
		
		return size;
	}

	/**
	 * This method returns the sampling size of small-size bitmap used by the application.
	 * 
	 * @return Sampling size of small bitmap.
	 */
	public static int getSmallSampleSize() {
		return smallSampleSize;
	}
	
	public static String describe() {
		return "Memory: " + DisplayUtils.getMemoryClass() + " / " + DisplayUtils.getMaxMemoryClass() +
				". mm = " + memoryMultiplier;
	}
	
	public static void logBitmapSize(Bitmap bmp, String label) {
		long size = bmp.getRowBytes() * bmp.getHeight();
		Log.d(TAG, "Bitmap (" + label + ") config: " + bmp.getConfig() +
				" size: " + bmp.getWidth() + " x " + bmp.getHeight() +
				" = " + DisplayUtils.formatSize(size));
	}
	
	public static void logStringSize(String str, String label) {
		// This logs the character count of the string.
		int length = str.length();
		Log.d(TAG, "String (" + label + ") size: " + DisplayUtils.formatSize((long) length));
	}
}
