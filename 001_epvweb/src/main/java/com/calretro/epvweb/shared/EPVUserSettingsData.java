/*
 * Mirrors the user-facing values held statically in ERSettings, in a form GWT RPC can send between
 * client and server. The boolean constructor takes a snapshot of the current ERSettings values,
 * and addLists adds the two name lists as a separate step. The settings service saves, loads and
 * deletes this object.
 */
package com.calretro.epvweb.shared;

import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.ColorMath;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class EPVUserSettingsData implements IsSerializable {
	public float DOUBLE_CLICK_SPEED;
	public float LONG_CLICK_SPEED;
	public int POPUP_ANIMATION_SPEED;
	public int REPORT_AREA_WIDTH;
	public boolean SHOW_ANNOTATIONS;
	public int HELP_STATE;
	public boolean SHOW_SCANNED_DOCUMENTS;
	public boolean DEFAULT_LINKING;
	public boolean ENABLE_WINDOW_OPEN;
	public String BACKGROUND_COLOR;
	public String MENU_COLOR;
	public String TEXT_COLOR;
	public String ANNOTATION_DEFAULT_COLOR;
	public String ANNOTATION_DEFAULT_SELECTED_COLOR;
	public String IMAGE_OVERLAYS_COLOR;
	public String LAYOUT_GRID_BACKGROUND;
	public String LAYOUT_GRID_MOVEMENT;
	/**
	 * GWT RPC needs a no-argument constructor to rebuild the object on the receiving side, so it
	 * leaves every field at its default.
	 */
	public EPVUserSettingsData() {}

	// Captures the current values from ERSettings; colors are stored as hex strings.
	public EPVUserSettingsData(boolean save) {
		// The flag's value is never read, so passing true or false gives the same snapshot.
		DOUBLE_CLICK_SPEED = ERSettings.DOUBLE_CLICK_SPEED;
		LONG_CLICK_SPEED = ERSettings.LONG_CLICK_SPEED;
		POPUP_ANIMATION_SPEED = ERSettings.POPUP_ANIMATION_SPEED;
		REPORT_AREA_WIDTH = ERSettings.REPORT_AREA_WIDTH;
		SHOW_ANNOTATIONS = ERSettings.SHOW_ANNOTATIONS;
		HELP_STATE = ERSettings.HELP_STATE;
		SHOW_SCANNED_DOCUMENTS = ERSettings.SHOW_SCANNED_DOCUMENTS;
		DEFAULT_LINKING = ERSettings.DEFAULT_LINKING;
		ENABLE_WINDOW_OPEN = ERSettings.ENABLE_WINDOW_OPEN;
		BACKGROUND_COLOR = ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR);
		MENU_COLOR = ColorMath.HEX_COLOR(ERSettings.MENU_COLOR);
		TEXT_COLOR = ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR);
		ANNOTATION_DEFAULT_COLOR = ColorMath.HEX_COLOR(ERSettings.ANNOTATION_DEFAULT_COLOR);
		ANNOTATION_DEFAULT_SELECTED_COLOR = ColorMath.HEX_COLOR(ERSettings.ANNOTATION_DEFAULT_SELECTED_COLOR);
		IMAGE_OVERLAYS_COLOR = ColorMath.HEX_COLOR(ERSettings.IMAGE_OVERLAYS_COLOR);
		LAYOUT_GRID_BACKGROUND = ColorMath.HEX_COLOR(ERSettings.LAYOUT_GRID_BACKGROUND);
		LAYOUT_GRID_MOVEMENT = ColorMath.HEX_COLOR(ERSettings.LAYOUT_GRID_MOVEMENT);
	}
	/**
	 * Both lists stay null until addLists is called, so a snapshot taken with only the constructor
	 * sends no lists.
	 */
	public List<String> CUSTOMS_LIST = null;
	public List<String> LAYOUTS_LIST = null;
	
	/**
	 * Fills the lists from ERSettings through Array(), so call it after the constructor when the
	 * saved data should include them.
	 */
	public void addLists(){
		CUSTOMS_LIST = ERSettings.CUSTOMS_LIST.Array();
		LAYOUTS_LIST = ERSettings.LAYOUTS_LIST.Array();
	}
}
