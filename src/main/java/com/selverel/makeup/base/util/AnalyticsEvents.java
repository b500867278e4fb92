/*
 * Reports user choices to Flurry analytics. Each static method wraps its one argument in a new
 * single-entry string map and passes it to FlurryAgent.logEvent under a fixed event name. Integer
 * arguments become decimal strings by concatenation with an empty string, so a color int such as
 * 0xFFFF0000 is sent as its signed value "-65536". The class keeps no state, so calls need no
 * order or setup here.
 */
package com.selverel.makeup.base.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvents {

	public static void logNewPhotoOption(String option) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent("new_photo_option_selected", params);
	}

	public static void logShareOption(String option) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent("share_option_selected", params);
	}

	public static void logShadeFinderOption(String option) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent("shade_finder_option_selected", params);
	}

	/**
	 * The same map is sent under two event names, so one crayon pick is counted both as a crayon
	 * color and as a generic color selection.
	 */
	public static void logCrayonColor(int color) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("color", "" + color);
		FlurryAgent.logEvent("crayon_color_selected", params);
		FlurryAgent.logEvent("color_selected", params);
	}

	/**
	 * The width argument is reported under the key size, e.g. 12 is sent as "12".
	 */
	public static void logCrayonSize(int width) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("size", "" + width);
		FlurryAgent.logEvent("crayon_size_selected", params);		
	}

	public static void logExtraMenu(String item) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("extra_menu", item);
		FlurryAgent.logEvent("extra_menu_selected", params);
	}

	public static void logCompareMode(String mode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mode", mode);
		FlurryAgent.logEvent("compare_mode_selected", params);
	}

	public static void logModelSelected(String modelId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("model", modelId);
		FlurryAgent.logEvent("model_selected", params);
	}

	/**
	 * The event name here is looks_selected, in the plural, and the id goes under look_id.
	 */
	public static void logLookSelected(int lookId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("look_id", "" + lookId);
		FlurryAgent.logEvent("looks_selected", params);
	}

	public static void logHairstyleSelected(int hairstyleId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("hairstyle_id", "" + hairstyleId);
		FlurryAgent.logEvent("hairstyle_selected", params);
	}

	/**
	 * The index argument is reported under the key product_id, so the logged value is whatever
	 * position the caller passes.
	 */
	public static void logProductSelected(int index) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("product_id", "" + index);
		FlurryAgent.logEvent("product_selected", params);
	}

	public static void logHairColor(String color) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("hair_color", color);
		FlurryAgent.logEvent("hair_color_selected", params);
	}

	public static void logFilter(String filter) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("filter", filter);
		FlurryAgent.logEvent("filter_selected", params);
	}

	public static void logUpdateOption(String option) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("option", option);
		FlurryAgent.logEvent("update_option_selected", params);
	}

	/**
	 * Shares the wheel_menu event name with logWheelMakeupMenu; the two are told apart only by the
	 * parameter key, main here and makeup there.
	 */
	public static void logWheelMainMenu(String item) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("main", item);
		FlurryAgent.logEvent("wheel_menu", params);
	}

	public static void logWheelMakeupMenu(String item) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("makeup", item);
		FlurryAgent.logEvent("wheel_menu", params);
	}

	/**
	 * The ad position is stringified like the other int parameters, e.g. 3 is sent as "3".
	 */
	public static void logAdmobPlacement(int position) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("position", "" + position);
		FlurryAgent.logEvent("admob_placement", params);
	}

}
