/*
 * Shows a list of layout names from ERSettings.LAYOUTS_LIST under a "Select Layout" header,
 * coloured from the settings colours, and forwards a clicked name to the app. The constructor
 * calls buildList, so header is set before calculateSize can run. One click handler, onClick,
 * serves both the layout labels and the panel itself. It tells apart a layout pick from a click on
 * the panel's empty area or header.
 */
package com.calretro.epvweb.client.layoutspanel;

import com.calretro.epvweb.client.EPVWebViewer;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.ColorMath;
import com.calretro.epvweb.epvlib.view.ERViewApp;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import java.util.ArrayList;

public class EPVLayoutsPanel extends FlowPanel implements ClickHandler {

	/**
	 * App that receives the selected layout name and the log output.
	 */
	private ERViewApp myApp;

	public EPVLayoutsPanel(ERViewApp app) {
		super();
		myApp = app;
		this.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR));
		this.getElement().getStyle().setBorderStyle(Style.BorderStyle.SOLID);
		this.getElement().getStyle().setBorderColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
		this.getElement().getStyle().setZIndex(1000);
		// Registers the panel itself at DOM level, so clicks on the header or empty space also
		// reach onClick with the panel as source.
		this.addDomHandler(this, ClickEvent.getType());
		setStyleName("WebViewerSettings");
		buildList();

	}

	/**
	 * Holds only the layout entries, not the header; calculateSize adds the header separately.
	 */
	private ArrayList<Label> labels = new ArrayList<Label>();
	private Label header = null;

	/**
	 * Sums the rendered heights, which are zero until the panel is attached and shown. Example: a
	 * 30px header and three 28px labels give 30+84+20 = 134px.
	 */
	public void calculateSize() {
		int h = 0;
		h += header.getOffsetHeight();
		myApp.clientLog("header height:" + header.getOffsetHeight());
		for (int i = 0; i < labels.size(); i++) {
			Label l = labels.get(i);
			h += l.getOffsetHeight();
		}
		h += 20;
		setHeight(h + "px");
	}

	/**
	 * Clears both the list and the child widgets first, so a rebuild after LAYOUTS_LIST changes
	 * leaves no duplicates; colours are read only here, so colour changes need a rebuild.
	 */
	public void buildList() {
		labels.clear();
		this.clear();
		Label l = new Label("Select Layout");
		l.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
		l.setStyleName("Header");
		l.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
		this.add(l);
		header = l;
		for (int i = 0; i < ERSettings.LAYOUTS_LIST.size(); i++) {
			l = new Label(ERSettings.LAYOUTS_LIST.get(i));
			l.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR));
			l.getElement().getStyle().setFontSize(16, Style.Unit.PX);
			l.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
			l.getElement().getStyle().setPadding(5, Style.Unit.PX);
			// Hover swaps the entry background to the menu colour, and mouse-out restores the
			// background colour.
			l.addMouseOverHandler(new MouseOverHandler(){
				@Override
				public void onMouseOver(MouseOverEvent event) {
					((Label)event.getSource()).getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
					
				}
			});
			l.addMouseOutHandler(new MouseOutHandler(){
				@Override
				public void onMouseOut(MouseOutEvent event) {
					((Label)event.getSource()).getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR));
					
				}
			});
			l.addClickHandler(this);
			this.add(l);
			labels.add(l);
		}
		
	}

	@Override
	public void onClick(ClickEvent event) {
		// A label click runs this handler first, and stopping propagation keeps the same event
		// from also reaching the panel's own registration.
		event.stopPropagation();
		event.preventDefault();
		// Only layout labels have this handler attached, so a header click arrives with the panel
		// as source and skips the selection branch.
		if (event.getSource() instanceof Label) {
			String layout = ((Label)event.getSource()).getText();
			EPVWebViewer.jsConsoleLog("selected for loading:"+layout);
			myApp.ChannelControl(24, 1, layout);
			myApp.AppControl(19, 0, layout);
		}
		// Runs on every click, whether or not a layout was chosen.
		myApp.AppControl(20, 0, null);
	}

}
