/*
 * Builds the colours section of the settings panel. A header row holds the component and colour
 * captions, followed by one EPVColorsLine for each of eight ERSettings colours, in the order they
 * are added. Each line holds the ERSettings vector itself, so editing a line changes the setting
 * directly. Header colours are read once here and do not follow later edits.
 */
package com.calretro.epvweb.client.settingspanel;

import com.calretro.epvweb.client.ERStringResource;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.ColorMath;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;

public class EPVColorsPanel extends AbsolutePanel {
	public EPVColorsPanel() {
		// Same width derivation as in EPVColorsLine: at most half the settings width, with a
		// swatch of at least 40px.
		int rwidth = 160;
		if (rwidth>EPVSettingsPanel.width/2)
			rwidth = EPVSettingsPanel.width/2;	//set to length 1/2 of width
		int cwidth = rwidth/4;
		if (cwidth<40)
			cwidth = 40;
		rwidth -= cwidth;
		if (rwidth<0)
			rwidth = 0;
		int lwidth = EPVSettingsPanel.width-rwidth-cwidth;
		setStyleName("ColorPanel");

		HorizontalPanel header = new HorizontalPanel();
		// Caption text takes the text colour, while both captions take the menu colour as
		// background.
		header.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));

		Label comp = new Label(ERStringResource.settings_component());
		comp.setStyleName("Label Header");
		comp.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));

		Label color = new Label(ERStringResource.settings_color());
		color.setStyleName("Label Header");
		color.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
		
		header.add(comp); 
		header.add(color);
		add(header);

		// Add order sets display order; background, menu and text come first, and are the colours
		// whose edits trigger extra redraws in EPVColorsLine.
		EPVColorsLine t = new EPVColorsLine(ERStringResource.settings_background(),ERSettings.BACKGROUND_COLOR);
		add(t);

		t = new EPVColorsLine(ERStringResource.settings_menu(),ERSettings.MENU_COLOR);
		add(t);
		
		t = new EPVColorsLine(ERStringResource.settings_text(),ERSettings.TEXT_COLOR);
		add(t);
		
		t = new EPVColorsLine(ERStringResource.settings_annotation_default(),ERSettings.ANNOTATION_DEFAULT_COLOR);
		add(t);
		
		t = new EPVColorsLine(ERStringResource.settings_annotation_default_selected(),ERSettings.ANNOTATION_DEFAULT_SELECTED_COLOR);
		add(t);

		t = new EPVColorsLine(ERStringResource.settings_image_overlay(),ERSettings.IMAGE_OVERLAYS_COLOR);
		add(t);

		t = new EPVColorsLine(ERStringResource.settings_layout_grid_background(),ERSettings.LAYOUT_GRID_BACKGROUND);
		add(t);

		t = new EPVColorsLine(ERStringResource.settings_layout_grid_movement(),ERSettings.LAYOUT_GRID_MOVEMENT);
		add(t);

	}

}
