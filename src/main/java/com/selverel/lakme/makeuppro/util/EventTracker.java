/*
 * Sends named analytics events to Flurry, each carrying a small map of string parameters built
 * from the caller's arguments. Configuration and progress live in static fields: setDebugEnabled
 * toggles the debug branches, and setLastItemClicked records a page that logLastPageAccessed later
 * reports. logDownloadedLooks sends at most once per process because of a static flag.
 */
package com.selverel.lakme.makeuppro.util;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {
	/**
	 * Tag for the logcat lines written when a page is recorded or reported.
	 */
	private static final String LOG_TAG = "TrackerManager";
	
	/**
	 * These strings are the event names as sent, so renaming one changes the name under which
	 * later events are recorded.
	 */
	public static final String REAL_TIME_PRODUCT_REMOVED = "Real Time Product Removed";
	public static final String STATIC_TIME_PRODUCT_REMOVED = "Static Time Product Removed";
	public static final String FINALISE_VIEW_OPTIONS = "Finalise View Options";
	public static final String ADD_TO_BASKET_OPTIONS = "Add To Basket Options";
	public static final String PRODUCT_ADDED_TO_BASKET = "Product Added To Basket To Website";
	public static final String TOP_MENU_SELECTED = "Top Menu Selected";
	public static final String STATIC_TIME_LOOK_SELECTED = "Static Time Look Selected";
	public static final String REAL_TIME_LOOK_SELECTED = "Real Time Look Selected";
	public static final String REAL_TIME_PRODUCT_NAME = "Real Time Product Name";
	public static final String STATIC_TIME_PRODUCT_NAME = "Static Time Product Name";
	public static final String MAIN_MENU_SELECTED = "Main Menu Selected";
	public static final String MODE_MENU_SELECTED = "Mode Menu Selected";
	public static final String LOGIN_METHOD_SELECTED = "Login Method Selected";
	public static final String DOWNLOADED_LOOKS_EVENT = "Downloaded Looks From Server";
	public static final String ACCESSED_FROM_NOTIFICATION = "Accessed from Notification";
	public static final String WHICH_LOOK_CATEGORY = "Which Look Category";
	public static final String DEVICE_OUT_OF_MEMORY = "device_out_of_memory";
	
	/**
	 * Read only by the debug branches in the log methods.
	 */
	private static boolean debugEnabled = false;
	private static Context context;
	/**
	 * Holds "Start" until setLastItemClicked is first called, so a report made before any page was
	 * recorded sends "Start".
	 */
	private static String lastItemClicked = "Start";
	
	/**
	 * Package-private; every member is static, so callers never need an instance.
	 */
	EventTracker() {
	}
	
	public static void setContext(Context context) {
		EventTracker.context = context;
	}
	
	public static void setDebugEnabled(boolean debugEnabled) {
		EventTracker.debugEnabled = debugEnabled;
	}
	
	/**
	 * Sends the last recorded page under the "Last Page Accessed" event without resetting it, so
	 * repeated calls report the same page until setLastItemClicked changes it.
	 */
	public static void logLastPageAccessed() {
		Log.d(LOG_TAG, "Logged " +lastItemClicked);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Last Page Accessed By User Before Leaving", lastItemClicked);
		FlurryAgent.logEvent("Last Page Accessed", params);
		if(debugEnabled) {
			new HashMap<String, String>().put("Last Page Accessed By User Before Leaving", lastItemClicked);
		}
	}
	
	/**
	 * Only stores and logs the value; nothing reaches Flurry until logLastPageAccessed is called.
	 */
	public static void setLastItemClicked(String ItemClicked) {
		Log.d(LOG_TAG, "New LastItemClicked: " + ItemClicked);
		lastItemClicked = ItemClicked;
	}
	
	/**
	 * The choice travels under the "option" key; the other single-argument methods below follow
	 * the same pattern, each with its own event name.
	 */
	public static void logMainMenuSelected(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(MAIN_MENU_SELECTED, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}

	public static void logAccessedFromNotification(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(ACCESSED_FROM_NOTIFICATION, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}
	
	public static void logModeMenuSelected(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(MODE_MENU_SELECTED, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}
	
	public static void logLoginMethodSelected(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(LOGIN_METHOD_SELECTED, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}
	
	public static void logFinaliseViewOptions(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(FINALISE_VIEW_OPTIONS, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}
	
	public static void logAddToBasketOptions(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(ADD_TO_BASKET_OPTIONS, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
		
	}
	
	public static void logTopMenuSelected(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(TOP_MENU_SELECTED, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}

	public static void logStaticTimeLookSelected(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(STATIC_TIME_LOOK_SELECTED, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}
	
	public static void logRealTimeLookSelected(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(REAL_TIME_LOOK_SELECTED, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}
	
	/**
	 * Sends only the product; the Detail variants below use the same event name and add the
	 * collection.
	 */
	@Deprecated
	public static void logRealTimeProductName(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(REAL_TIME_PRODUCT_NAME, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}
	
	@Deprecated
	public static void logStaticTimeProductName(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(STATIC_TIME_PRODUCT_NAME, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}
	
	/**
	 * The product goes under "option" and also as a key whose value is the collection, so "P" and
	 * "C" give {option=P, P=C}. If productName is "option", the second put replaces the first,
	 * leaving {option=C}.
	 */
	public static void logStaticTimeProductNameDetail(String productName, String collectionName) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", productName);
		params.put(productName, collectionName);
		FlurryAgent.logEvent(STATIC_TIME_PRODUCT_NAME, params);
		if(debugEnabled) {
			Map<String, String> debugParams = new HashMap<String, String>();
			debugParams.put("option", productName);
			debugParams.put(productName, collectionName);
		}
	}
	
	/**
	 * Same parameter layout as the static variant, sent under REAL_TIME_PRODUCT_NAME.
	 */
	public static void logRealTimeProductNameDetail(String productName, String collectionName) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", productName);
		params.put(productName, collectionName);
		FlurryAgent.logEvent(REAL_TIME_PRODUCT_NAME, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", productName);
		}
	}
	
	public static void logStaticTimeProductRemoved(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(STATIC_TIME_PRODUCT_REMOVED, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}
	
	public static void logRealTimeProductRemoved(String option) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent(REAL_TIME_PRODUCT_REMOVED, params);
		if(debugEnabled) {
			new HashMap<String, String>().put("option", option);
		}
	}
	
	/**
	 * Folds three flags into one pair: the key is RealTime or StaticTime, and the value names the
	 * look type. For example, realTime=false with only proStylist true gives
	 * {StaticTime=ProStylist}, and all flags false give "None".
	 */
	public static void logWhichLookCategory(boolean realTime, boolean proStylist, boolean showSculpt) {
			String label;
			if(realTime) {
				label = "RealTime";
			} else {
				label = "StaticTime";
			}
			String lookType = "None"; 
			// The combined case must be tested first; otherwise the proStylist branch would also
			// catch the case where both flags are true.
			if(proStylist && showSculpt) {
				lookType = "ProStylist & Sculpt";
			} else if(proStylist) { 
				lookType = "ProStylist";
			} else if(showSculpt) {
				lookType = "Sculpt";
			}
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(label, lookType);
			FlurryAgent.logEvent(WHICH_LOOK_CATEGORY, params);
			if(debugEnabled) {
				new HashMap<String, String>().put(label, lookType);
			}
	}
	
	/**
	 * The type is the key and the retailer is the value, so each event carries exactly one pair.
	 */
	public static void logProductAddedToBasket(String type, String retailer) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(type, retailer);
		FlurryAgent.logEvent(PRODUCT_ADDED_TO_BASKET, params);
		if(debugEnabled) {
			new HashMap<String, String>().put(type, retailer);
		}
	}
	
	/**
	 * Static, so once set it stays true for the life of the process; only the first call sends,
	 * and later calls are dropped whatever their success value.
	 */
	static boolean downloadedLooksLogged = false;
	public static void logDownloadedLooks(boolean success) {
		if(!downloadedLooksLogged)
		{
			Log.d("FlurryTracker", "downloadedLooksLogged: " + success);
			downloadedLooksLogged = true;
			FlurryAgent.logEvent(DOWNLOADED_LOOKS_EVENT, success);
			if(debugEnabled) {
				new HashMap<String, Boolean>().put(DOWNLOADED_LOOKS_EVENT, success);
			}
		}
	}

	/**
	 * The class is sent alone and again joined with the combo, so 3 and 7 give class=3 and
	 * combo=3/7, letting combos be grouped per class.
	 */
	public static void logDeviceOutOfMemory(int deviceClass, int deviceCombo) {
		Map<String,String> params = new HashMap<String,String>();
        params.put("class", "" + deviceClass);
        params.put("combo", deviceClass + "/" + deviceCombo);
		FlurryAgent.logEvent(DEVICE_OUT_OF_MEMORY, params);
		if(debugEnabled) {
			Map<String, String> debugParams = new HashMap<String, String>();
			debugParams.put("class", "" + deviceClass);
			debugParams.put("combo", deviceClass + "/" + deviceCombo);
		}
	}

}
