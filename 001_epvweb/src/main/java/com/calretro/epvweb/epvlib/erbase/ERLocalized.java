/*
 * Maps string keys to localized text in one table shared by the whole process. Each public static
 * field holds a key equal to its own name, so callers pass a field such as open_study to
 * getResource. That text must have been stored under the key with addResource first; otherwise the
 * lookup gives a fixed error marker instead of null.
 */
package com.calretro.epvweb.epvlib.erbase;

import java.util.HashMap;
import java.util.Map;

public class ERLocalized {
    /**
     * The key fields are not final, so any code can reassign one, and later lookups through that
     * field then use the new key.
     */
    public static String layout_panel_title = "layout_panel_title";
    public static String toggle_layout_panel = "toggle_layout_panel";
    public static String back_close = "back_close";
    public static String toggle_help = "toggle_help";
    public static String change_window_layout = "change_window_layout";
    public static String toggle_settings_panel = "toggle_settings_panel";
    public static String toggle_fullscreen = "toggle_fullscreen";
    public static String show_warning_messages = "show_warning_messages";
    public static String toggle_report_panel = "toggle_report_panel";
    public static String create_annotations = "create_annotations";
    public static String toggle_series_linking = "toggle_series_linking";
    public static String open_image = "open_image";
    public static String toggle_annotations = "toggle_annotations";
    public static String remove_study = "remove_study";
    public static String open_study = "open_study";
    public static String open_series = "open_series";
    public static String remove_annotation = "remove_annotation";
    public static String clear = "clear";
    public static String back = "back";
    public static String create_layout = "create_layout";
    public static String toggle_status_bar = "toggle_status_bar";
    public static String previous_message = "previous_message";
    public static String next_message = "next_message";
    public static String remove_message = "remove_message";
    public static String pointer = "pointer";
    public static String free_region = "free_region";
    public static String region_of_interest = "region_of_interest";
    public static String hounsfield_value = "hounsfield_value";
    public static String measure_distance = "measure_distance";
    public static String measure_angle = "measure_angle";
    public static String key_image = "key_image";
    public static String custom = "custom";



    /**
     * There is one entry per key, shared by every caller of the two static methods below.
     */
    private static Map<String, String> Resource = new HashMap<>();

    public static void addResource(String id, String loc) {
        // Storing a second text under the same id replaces the earlier one.
        Resource.put(id, loc);
    }
    public static String getResource(String id) {
        String ret = Resource.get(id);
        // A key that was never added and a key stored with null text both end here, so callers
        // always get a non-null string back.
        if (ret == null) ret = "LOCALIZING ERROR";
        return ret;
    }

}
