/*
 * Holds viewer-wide settings as public static mutable fields. The static block gives them defaults
 * when the class is first used. Any code can overwrite them later, and every read sees the last
 * assigned value. Colors are Vector3f values whose components start in the 0 to 1 range. The two
 * DARKER methods scale the current base color by its fade factor on each call.
 */
package com.calretro.epvweb.epvlib.erbase;

import com.calretro.epvweb.epvlib.math.Vector3f;
import com.calretro.epvweb.epvlib.view.ERMobileView;

import java.util.HashMap;
import java.util.Map;

public class ERSettings {

    public static ERMobileView.EDeviceType DEVICE_TYPE;
    public static float PPI;
    public static int FONT_SIZE;
    public static float DOUBLE_CLICK_SPEED; //-- in ms
    public static boolean DEFAULT_DYNAMIC_HELP;
    public static boolean DYNAMIC_HELP;
    public static int REPORT_AREA_WIDTH;
    public static boolean SHOW_SCANNED_DOCUMENTS;
    public static boolean ENABLE_WINDOW_OPEN;
    public static int HELP_STATE;
    public static boolean SHOW_ANNOTATIONS;
    public static float LONG_CLICK_SPEED; 
    public static int POPUP_ANIMATION_SPEED;

    public static boolean DEFAULT_LINKING;
    public static boolean LINKING;

    public static Vector3f BACKGROUND_COLOR;
    public static Vector3f MENU_COLOR;
    public static float MENU_COLOR_FADE;
    /**
     * Computed from the current MENU_COLOR on each call; with the defaults, each component is 0.3
     * * 0.6 = 0.18.
     */
    public static Vector3f MENU_COLOR_DARKER() { return MENU_COLOR.mul(MENU_COLOR_FADE); }
    public static Vector3f TEXT_COLOR;
    public static float TEXT_COLOR_FADE;
    /**
     * With the defaults, each component is 1 * 0.8 = 0.8.
     */
    public static Vector3f TEXT_COLOR_DARKER() { return TEXT_COLOR.mul(TEXT_COLOR_FADE); }
    public static Vector3f IMAGE_OVERLAYS_COLOR;
    public static Vector3f ANNOTATION_DEFAULT_COLOR;
    public static Vector3f ANNOTATION_DEFAULT_SELECTED_COLOR;
    public static Vector3f LAYOUT_GRID_MOVEMENT;
    public static Vector3f LAYOUT_GRID_BACKGROUND;

    public static ERArray<String> CUSTOMS_LIST;
    public static ERArray<String> LAYOUTS_LIST;
    /**
     * Maps a layout name to its setup and starts empty, alongside the equally empty layout name
     * list.
     */
    public static Map<String,ERWebLayoutSetup> LAYOUTS;

    static {
        DEVICE_TYPE = ERMobileView.EDeviceType.DT_WEB;
        PPI = 96;
        FONT_SIZE = 0;
        DOUBLE_CLICK_SPEED = 500; //-- in ms
        DEFAULT_DYNAMIC_HELP = false;
        // The boolean is copied, so later changes to DYNAMIC_HELP leave DEFAULT_DYNAMIC_HELP
        // available to restore it.
        DYNAMIC_HELP = DEFAULT_DYNAMIC_HELP;
        REPORT_AREA_WIDTH = 35;
        SHOW_SCANNED_DOCUMENTS = false;
        ENABLE_WINDOW_OPEN = false;
        HELP_STATE = 2;
        SHOW_ANNOTATIONS = false;
        LONG_CLICK_SPEED = 500;
        POPUP_ANIMATION_SPEED = 0;

        DEFAULT_LINKING = true;
        // This is a literal rather than a copy of DEFAULT_LINKING, so changing the default alone
        // does not change the starting value.
        LINKING = true;

        BACKGROUND_COLOR = new Vector3f(0f,0f,0f);
        MENU_COLOR = new Vector3f(0.3f,0.3f,0.3f);
        MENU_COLOR_FADE = 0.6f;
        TEXT_COLOR = new Vector3f(1f,1f,1f);
        TEXT_COLOR_FADE = 0.8f;
        IMAGE_OVERLAYS_COLOR = new Vector3f(0f,1f,0.85f);
        ANNOTATION_DEFAULT_COLOR = new Vector3f(0f,1f,0.85f);
        ANNOTATION_DEFAULT_SELECTED_COLOR = new Vector3f(1f,1f,1f);
        LAYOUT_GRID_MOVEMENT = new Vector3f(0.3f,0.3f,0.3f);
        LAYOUT_GRID_BACKGROUND = new Vector3f(0.7f,0.7f,0.7f);

        CUSTOMS_LIST = new ERArray<>();
        LAYOUTS_LIST = new ERArray<>();
        LAYOUTS = new HashMap<>();

    }

}
