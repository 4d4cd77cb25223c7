package com.calretro.epvweb.client.colorpicker;

import com.calretro.epvweb.epvlib.math.ColorMath;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.AbsolutePanel;

/**
 * A saturation/lightness square with a hue strip to its right, laid out side by side in a panel
 * c_width + h_width wide. Subclasses receive every color the user picks through colorChangedEvent.
 */
public abstract class EPVColorPicker extends AbsolutePanel {

	private EPVSatLightPicker slp;
	private EPVHuePicker hp;
	
	protected int h_width = 26;
	protected int c_width = 180;
	protected int height = 180;
	
	public EPVColorPicker(int _c_width,int _h_width, int _height) {
		h_width = _h_width;
		c_width = _c_width;
		height = _height;
		setup();
	}
	
	public EPVColorPicker() {
		setup();
	}
	
	public String getColor() {
		return slp.getColor();
	}
	
	/**
	 * Sets the color
	 * @param r in range (0-255)
	 * @param g in range (0-255)
	 * @param b in range (0-255)
	 */
	public void setColor(int r, int g, int b) {
		setColor(ColorMath.rgb2hex(r, g, b));
	}
	
	/**
	 * A leading '#' is removed, so color is always stored bare. Setting a color here does not call
	 * colorChangedEvent.
	 */
	public void setColor(String c) {
		if(c.startsWith("#")) {
			c = c.substring(1);
		}
		this.color = c;
		int[] rgb = ColorMath.getRGB(color);
		int[] hsl = ColorMath.rgb2hsl(rgb);
		
		if(hp != null) {
			hp.setHue(hsl[0]);
		}
		if(slp != null) {
			slp.setColor(color);
		}
	}
	
	/**
	 * Resizes the color picker to the given dimensions and triggers a complete internal redraw
	 */
	public void resize(int _c_width,int _h_width, int _height) {
		h_width = _h_width;
		c_width = _c_width;
		height = _height;
		// The old children are removed and rebuilt at the new size. Then the last set or picked
		// color is reapplied, because the new children start at their defaults.
		clear();
		setup();
		setColor(color);
	}
	
	private String color = null;
	private void setup() {
		setPixelSize(c_width+h_width, height);
		// The square is created before the strip because the strip is given the square to drive.
		slp = new EPVSatLightPicker(this,c_width,height);
		slp.getElement().getStyle().setFloat(Style.Float.LEFT);
		add(slp);
		hp = new EPVHuePicker(slp,h_width,height);
		hp.getElement().getStyle().setFloat(Style.Float.LEFT);
		add(hp);
	}
	
	/**
	 * The color is stored before notifying, so a later resize restores what the user picked.
	 */
	public void colorChanged(String color) {
		this.color = color;
		colorChangedEvent(color);
	}
	
	/**
	 * Called when the users picked color changes
	 */
	public abstract void colorChangedEvent(String color);
}
