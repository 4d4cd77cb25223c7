/*
 * A text box for a layout name that also works as a dropdown. Clicking it toggles a list of the
 * ERSettings.LAYOUTS_LIST names, and picking one copies it into the box. A committed edit is
 * checked for characters barred from file names and reverted to backup if rejected. Each key
 * release and each pick passes the current text to the parent's buttonCheckL. The click flag and
 * pop track whether the list is open, and hidePopup resets both.
 */
package com.calretro.epvweb.client.settingspanel;

import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.ColorMath;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;

public class EPVLayoutListBox extends AbsolutePanel {
	/**
	 * Non-null only while the dropdown list is open.
	 */
	SimplePanel pop;
	TextBox tb;
	/**
	 * True while the dropdown is open; the next click on the box closes it instead of opening
	 * another.
	 */
	boolean click = false;
	Element element;
	EPVSettingsPanel parent;
	/**
	 * Last accepted text, restored when contentCheck rejects an edit.
	 */
	private String backup;
	
	public EPVLayoutListBox(EPVSettingsPanel p) {
		super();
		parent = p;
		element = this.getElement();
		
		tb = new TextBox();
		tb.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
		tb.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR));
		tb.getElement().getStyle().setFontSize(16, Style.Unit.PX);
		tb.getElement().getStyle().setBorderColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
		// Value change fires when an edited box commits its text, so validation runs then, not on
		// each key.
		tb.addValueChangeHandler(new ValueChangeHandler<String>(){
			@Override
			public void onValueChange(ValueChangeEvent event) {
				if (contentCheck())
					buttonCheck();
			}
		});
		// Key releases forward the raw text without validation, so the parent sees partly typed
		// values.
		tb.addKeyUpHandler(new KeyUpHandler(){
			@Override
			public void onKeyUp(KeyUpEvent event) {
				buttonCheck();
			}
		});
		// Defaults to the second listed layout when there are at least two; otherwise the box
		// starts with no text.
		if (ERSettings.LAYOUTS_LIST.size()>=2)
			tb.setText(ERSettings.LAYOUTS_LIST.get(1));
		backup = tb.getText();
		tb.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				if (!click) {
					pop = new SimplePanel();
					pop.getElement().getStyle().clearPadding();
					pop.getElement().getStyle().clearBorderWidth();
					pop.getElement().getStyle().setBorderStyle(Style.BorderStyle.SOLID);
					pop.getElement().getStyle().setBorderWidth(1, Style.Unit.PX);
					pop.getElement().getStyle().setBorderColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
					pop.setWidth(element.getStyle().getWidth());
					// Limits the list to the space below the text box. Example: parent height 600,
					// box top 100 and height 30 give a 470px maximum.
					pop.getElement().getStyle().setProperty("maxHeight", ""+((parent.getOffsetHeight() - (tb.getAbsoluteTop()+tb.getOffsetHeight())))+"px");

					
					AbsolutePanel ap = new AbsolutePanel(); //render list panel
					ap.setWidth(element.getStyle().getWidth());
					ap.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR));
					ap.getElement().getStyle().setOverflow(Style.Overflow.AUTO);
					ap.getElement().getStyle().setProperty("maxHeight", ""+((parent.getOffsetHeight() - (tb.getAbsoluteTop()+tb.getOffsetHeight())))+"px");

					
					for (int i=0;i<ERSettings.LAYOUTS_LIST.size();i++) {
						HorizontalPanel hp = new HorizontalPanel();
						// Local box shadows the field, which is why the pick handler refers to
						// EPVLayoutListBox.this.tb.
						TextBox tb = new TextBox();
						tb.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
						tb.getElement().getStyle().setFontSize(16, Style.Unit.PX);
						tb.getElement().getStyle().setPadding(0, Style.Unit.PX);
						tb.getElement().getStyle().setBorderWidth(0, Style.Unit.PX);
						tb.setText(ERSettings.LAYOUTS_LIST.get(i));
						tb.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR));
						tb.addMouseOverHandler(new MouseOverHandler(){
							@Override
							public void onMouseOver(MouseOverEvent event) {
								((TextBox)event.getSource()).getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
							}
							
						});
						tb.addMouseOutHandler(new MouseOutHandler(){
							@Override
							public void onMouseOut(MouseOutEvent event) {
								((TextBox)event.getSource()).getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR));
							}
						});
						tb.addClickHandler(new ClickHandler(){
							@Override
							public void onClick(ClickEvent event) {
								EPVLayoutListBox.this.tb.setText(((TextBox)event.getSource()).getText());
								// A picked name becomes the new backup, so a later rejected edit
								// reverts to it.
								backup = EPVLayoutListBox.this.tb.getText();
								hidePopup();
								buttonCheck();
							}
						});
						tb.setWidth(element.getStyle().getWidth());
						hp.add(tb);
						ap.add(hp);
					}
					pop.add(ap);
					EPVLayoutListBox.this.add(pop);
					click = true;
				} else {
					// Closing by a second click accepts the current text as backup without running
					// contentCheck.
					hidePopup();
					backup = tb.getText();
				}
			}
		});
		add(tb);
	}

	/**
	 * Returns true only if the text contains none of the nine listed characters; otherwise it
	 * alerts, restores backup and returns false.
	 */
	boolean contentCheck(){
		String s = tb.getText();
		if (s.indexOf("<")==-1 && s.indexOf(">")==-1 && s.indexOf(":")==-1 && s.indexOf("\"")==-1  && s.indexOf("/")==-1  && s.indexOf("\\")==-1  && s.indexOf("|")==-1  && s.indexOf("?")==-1  && s.indexOf("*")==-1)
			return true;
		else {
			Window.alert("Usage of the following characters is forbidden:\n<, >, :, \", /, \\, |, ?, *");
			tb.setText(backup);
			return false;		
		}
	}
	
	/**
	 * Passes the current text to the settings panel, whatever its contents.
	 */
	void buttonCheck() {
		parent.buttonCheckL(tb.getText());
	}
	
	/**
	 * Safe to call when nothing is open; always leaves the box ready to open the list on its next
	 * click.
	 */
	void hidePopup() {
		if (pop!=null) {
			this.remove(pop);
			pop = null;
		}
		click = false;
	}
	
}
