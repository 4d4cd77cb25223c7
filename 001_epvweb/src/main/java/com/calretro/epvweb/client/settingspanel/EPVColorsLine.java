/*
 * One row of the colour settings editor: a name label beside a swatch that shows a shared Vector3f
 * from ERSettings. Clicking the swatch opens an EPVWebColorPicker in a popup, which is placed in
 * the LayoutPanel that holds the settings panel. The picker reports back through ok or cancel. ok
 * writes the chosen colour into the shared vector in place, so every holder of that object sees
 * it, then asks the settings panel to retexture and refresh. The row must sit exactly three
 * parents below an EPVSettingsPanel, or the casts fail.
 */
package com.calretro.epvweb.client.settingspanel;

import com.calretro.epvweb.client.EPVWebViewer;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.ColorMath;
import com.calretro.epvweb.epvlib.math.Vector3f;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.SimplePanel;

public class EPVColorsLine extends HorizontalPanel {
	/**
	 * The same object as the ERSettings field passed in; colorChange mutates it and compares it by
	 * reference.
	 */
	Vector3f vector;
	Label color;
	public EPVColorsLine(String name,Vector3f v) {
		getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
		int rwidth = 160;
		if (rwidth>EPVSettingsPanel.width/2)
			rwidth = EPVSettingsPanel.width/2;	//set to length 1/2 of width
		// The swatch is a quarter of the capped width but never below 40px. Example: a 400px
		// settings panel gives rwidth 160 and cwidth 40; a 200px panel gives 100/4 = 25, raised to
		// 40.
		int cwidth = rwidth/4;
		if (cwidth<40)
			cwidth = 40;
		rwidth -= cwidth;
		if (rwidth<0)
			rwidth = 0;
		int lwidth = EPVSettingsPanel.width-rwidth-cwidth;
		vector = v; 
		setWidth(EPVSettingsPanel.width+"px");
		Label comp = new Label(name);
		comp.setStyleName("CompLabel");
		rwidth = EPVSettingsPanel.width/2;
		lwidth = EPVSettingsPanel.width/2;
		if (rwidth<40) {
			rwidth = 40;
			lwidth = EPVSettingsPanel.width-rwidth;
			if (lwidth<0)
				lwidth = 0;
		}
		
		color = new Label();
		color.setStyleName("Color");
		color.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(v));
		setTooltip();
		color.setWidth(cwidth+"px");		
		color.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				colorSelect();	
			}	
		} );
		
		this.add(comp);
		this.add(color);
	}
	/**
	 * Static, so all rows share one popup slot, and opening a picker from any row removes the one
	 * another row opened.
	 */
	static SimplePanel popup = null;
	EPVWebColorPicker cp;
	private void setTooltip() {
		// Tooltip shows the 0–255 components read back from the hex form of the vector.
		int[] c = ColorMath.getRGB(ColorMath.HEX_COLOR(vector));
		color.setTitle("R:" +c[0] + " G:" + c[1] + " B:" + c[2]);
	}
	/**
	 * Stores the picked colour as 0–1 floats. Example: c = {255, 128, 0} gives X 1.0, Y about
	 * 0.502, Z 0.0.
	 */
	private void colorChange(String color) {
		int[] c = ColorMath.getRGB(color);
		boolean text = false;
		boolean back = false;
		boolean menu = false;
		// Reference comparison identifies which global colour this row edits; only text, menu and
		// background trigger the extra updates below.
		if (vector==ERSettings.TEXT_COLOR)
			text = true;
		else if (vector==ERSettings.MENU_COLOR)
			menu = true;
		else if (vector==ERSettings.BACKGROUND_COLOR)
			back = true;
		
		vector.X(c[0]/255f);
		vector.Y(c[1]/255f);
		vector.Z(c[2]/255f);
		this.color.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(vector));
		setTooltip();
		// Text or menu changes need a retexture, every change sends channel command 17, and
		// background or text also sends app command 18 before the final refresh.
		if (text||menu)
			 ((EPVSettingsPanel)this.getParent().getParent().getParent()).reTexture();
		((EPVSettingsPanel)this.getParent().getParent().getParent()).myApp.ChannelControl(17, 0, null);
		if (back||text)
			 ((EPVSettingsPanel)this.getParent().getParent().getParent()).myApp.AppControl(18, 0, null);
		 ((EPVSettingsPanel)this.getParent().getParent().getParent()).refresh();
	}

	public void ok(String color) {
		EPVWebViewer.jsConsoleLog("colorpicker ok");
		colorChange(color);
		// The popup is removed only if its element id is still in the document, but the static
		// reference is cleared either way.
		Element e = Document.get().getElementById("EPVColorPickerPopup");
		if (e!=null) {
			EPVWebViewer.jsConsoleLog("removing EPVColorPickerPopup");
			popup.removeFromParent();
		}
		popup = null;
	}
	public void cancel() {
		EPVWebViewer.jsConsoleLog("colorpicker cancel");
		Element e = Document.get().getElementById("EPVColorPickerPopup");
		if (e!=null) {
			EPVWebViewer.jsConsoleLog("removing EPVColorPickerPopup");
			popup.removeFromParent();
		}
		popup = null;
	}
	
	private void colorSelect() {
		// Closes any picker already open before creating a new one, so at most one exists.
		Element e = Document.get().getElementById("EPVColorPickerPopup");
		if (e!=null) {
			EPVWebViewer.jsConsoleLog("removing EPVColorPickerPopup");
			popup.removeFromParent();
		}
		cp = new EPVWebColorPicker(this);
		// The picker is given the current colour before reColor so it opens on the existing value.
		cp.setColor(ColorMath.HEX_COLOR(vector));
		cp.reColor();

		popup = new SimplePanel();
		popup.getElement().setId("EPVColorPickerPopup");

		popup.add(cp); 
		
		// Anchors the popup at the swatch's left edge and vertical middle.
		positionPopup(color.getAbsoluteLeft(),color.getAbsoluteTop()+color.getOffsetHeight()/2);
	}

	
	/**
	 * The popup's right edge touches the anchor and its middle lines up with the anchor. If the
	 * bottom would pass the main panel's bottom, top is pulled up. Example: anchor y 500 and
	 * picker height 200 give top 400. A main panel at 0 with height 550 has 550 < 600, so top
	 * becomes 350.
	 */
	private void positionPopup(int x, int y) {
		int left = x-cp.getWidth(); 				//set next to color box
		int top = y-cp.getHeight()/2; 
		
		EPVSettingsPanel p = (EPVSettingsPanel)this.getParent().getParent().getParent();
		LayoutPanel mainPanel = (LayoutPanel)p.getParent();								//get color picker popup frame
		
		EPVWebViewer.jsConsoleLog("scroll:" + p.getVerticalScrollPosition());
		EPVWebViewer.jsConsoleLog("left:"+color.getAbsoluteLeft()+" top:"+color.getAbsoluteTop()+"\n main: "+mainPanel.getAbsoluteLeft()+"|"+mainPanel.getAbsoluteTop()+"\n main height:"+mainPanel.getOffsetHeight());
		EPVWebViewer.jsConsoleLog(mainPanel.getAbsoluteTop()+mainPanel.getOffsetHeight()+"<"+(top+cp.getHeight()));
		if (mainPanel.getAbsoluteTop()+mainPanel.getOffsetHeight()<top+cp.getHeight())
			top = mainPanel.getAbsoluteTop()+mainPanel.getOffsetHeight()-cp.getHeight();
		EPVWebViewer.jsConsoleLog("positioning colorpicker top:"+top+" left:"+left);
		// The popup must be a child of mainPanel before the layout constraints are set; absolute
		// coordinates are converted to offsets inside mainPanel.
		mainPanel.add(popup);
		mainPanel.setWidgetLeftWidth(popup, left-mainPanel.getAbsoluteLeft(), Style.Unit.PX,cp.getWidth(), Style.Unit.PX);
		mainPanel.setWidgetTopHeight(popup, top-mainPanel.getAbsoluteTop(), Style.Unit.PX,cp.getHeight(), Style.Unit.PX);
	}
}
