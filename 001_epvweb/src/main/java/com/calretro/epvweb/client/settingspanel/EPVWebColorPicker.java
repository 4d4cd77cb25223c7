/*
 * Fixed 216 by 236 panel stacking an EPVColorPicker, a preview strip, and OK and Cancel buttons.
 * Each colour change in the picker recolours the preview, and the buttons report to the owning
 * EPVColorsLine: OK with the picker's current colour, Cancel with nothing. setColor loads a colour
 * into both picker and preview. reColor restyles the panel and buttons from the current ERSettings
 * colours, so it has to be called again after those settings change.
 */
package com.calretro.epvweb.client.settingspanel;

import com.calretro.epvweb.client.colorpicker.EPVColorPicker;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.ColorMath;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;

// the colour picker popup of a settings colour line: picker, preview, OK and Cancel
public class EPVWebColorPicker extends VerticalPanel {
	static final int W = 216, H = 236;
	EPVColorPicker picker;
	Label preview = new Label();
	Button ok = new Button("OK");
	Button cancel = new Button("Cancel");

	public EPVWebColorPicker(final EPVColorsLine line) {
		setPixelSize(W, H);
		getElement().getStyle().setPadding(5, com.google.gwt.dom.client.Style.Unit.PX);
		picker = new EPVColorPicker() {
			public void colorChangedEvent(String color) {
				// The picker reports colours without '#', so it is added here.
				preview.getElement().getStyle().setBackgroundColor("#"+color);
			}
		};
		add(picker);
		// W-10 leaves room for the 5-pixel padding on each side.
		preview.setPixelSize(W-10, 16);
		add(preview);
		HorizontalPanel buttons = new HorizontalPanel();
		buttons.add(ok);
		buttons.add(cancel);
		add(buttons);
		ok.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// The colour is read from the picker at click time.
				line.ok(getColor());
			}
		});
		cancel.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				line.cancel();
			}
		});
	}

	public String getColor() {
		return picker.getColor();
	}

	// "#rrggbb"
	public void setColor(String color) {
		picker.setColor(color);
		// The preview takes the given text as it is, which is why the text must carry its '#'.
		preview.getElement().getStyle().setBackgroundColor(color);
	}

	// the popup in the colours of the settings
	public void reColor() {
		getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR));
		getElement().getStyle().setBorderColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
		for (Button b : new Button[] { ok, cancel }) {
			b.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
			b.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
		}
	}

	/**
	 * Constants, so the popup's size is known before it is laid out.
	 */
	public int getWidth() {
		return W;
	}

	public int getHeight() {
		return H;
	}
}
