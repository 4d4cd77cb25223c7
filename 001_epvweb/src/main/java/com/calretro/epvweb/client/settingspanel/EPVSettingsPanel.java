/*
 * Builds a scrolling settings panel whose widgets take their starting values from the static
 * ERSettings fields and write edits straight back to them, telling the app through ChannelControl
 * and AppControl with numeric codes. makeContent rebuilds every widget from scratch, so remake and
 * refresh redraw the panel from the current settings. The layout name box drives the save, load
 * and delete layout buttons, whose enabled state buttonCheckL derives from LAYOUTS_LIST. Report
 * area width edits land in ERSettings at once but reach the app only through save, which calls
 * resizeWidth to compare against width_backup.
 */
package com.calretro.epvweb.client.settingspanel;

import com.calretro.epvweb.client.ERStringResource;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.ColorMath;
import com.calretro.epvweb.epvlib.view.ERViewApp;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;

public class EPVSettingsPanel extends ScrollPanel {

	/**
	 * Set by the report size box once a valid width is entered; save calls resizeWidth only when
	 * it is true, and after that the focus handler stops refreshing width_backup.
	 */
	private boolean report_size_changed=false;
	private TextBox report_size_box;
	
	ERViewApp myApp;
	Button save,reset,saveL,loadL,deleteL;
	EPVLayoutListBox layoutbox;
	
	public EPVSettingsPanel(ERViewApp app, int _width){
		myApp=app;
		// The width is stored in a static field, so a second panel built with a different width
		// changes the value that every instance's makeContent reads.
		EPVSettingsPanel.width=_width;
		getElement().setId("EPVSettingsScrollPanel");
		makeContent();
	}
	
	public static int width;
	
	private String loaded=null;
	/**
	 * Last layout name loaded here or reported through layoutLoaded; makeContent copies it into
	 * the new layout box so a rebuild keeps showing it.
	 */
	private String loadedL=null;
	
	/**
	 * Writes into layoutbox, so makeContent must have run first.
	 */
	public void layoutLoaded(String name){
		loadedL=name;
		layoutbox.tb.setText(loadedL);
	}
	
	/**
	 * Rebuilds every widget so it shows the current ERSettings values and colours, then forgets
	 * loaded.
	 */
	public void remake(){
		clear();
		makeContent();
		loaded=null;
	}
	
	public void makeContent(){
		
		myApp.clientLog("settings panel make content " + ERSettings.HELP_STATE);
		
		clear();
		AbsolutePanel content = new AbsolutePanel();
		content.setStyleName("WebViewerSettings");
		// Colours are read only while building, so a colour change in ERSettings shows only after
		// makeContent runs again.
		getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR));
		getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
		
		// The right column is 160 px unless the panel is narrower than 320, in which case it is
		// half the width: width 300 gives 150 and 150.
		int rwidth=160;
		if(width<320)rwidth=width/2;
		
		int lwidth=width-rwidth;

		Label l = new Label(ERStringResource.manage_layout());
		l.setStyleName("Header");
		l.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
		content.add(l);
		// A new layout box is made on every rebuild, replacing the reference that the layout
		// button methods read.
		layoutbox = new EPVLayoutListBox(this);
		layoutbox.setStyleName("LayoutBox");
		if(loadedL!=null)layoutbox.tb.setText(loadedL);
		content.add(layoutbox);

	    saveL = new Button(ERStringResource.settings_save());
	    saveL.setStyleName("Button Save");
	    saveL.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				saveL();	
			}	
	    });
	    HorizontalPanel hp = new HorizontalPanel();
	    hp.setStyleName("ButtonGroup");
	    hp.add(saveL);
	    content.add(hp);
	    
	    loadL = new Button(ERStringResource.settings_load());
	    loadL.setStyleName("Button Load");
	    loadL.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				loadL();	
			}	
	    });
	    hp.add(loadL);
	    content.add(hp);
	    
	    deleteL = new Button(ERStringResource.settings_delete());
	    deleteL.setStyleName("Button Delete");
	    deleteL.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				deleteL();	
			}	
	    });
	    hp.add(deleteL);
	    content.add(hp);
	    
	    
		l = new Label(ERStringResource.settings_web_viewer_settings());
		l.setStyleName("Header Settings");
		l.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
		content.add(l);
		
	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label(ERStringResource.settings_doubleclick_speed());
	    l.setStyleName("Label");
	    hp.add(l);
		TextBox tb = new TextBox();
		tb.setStyleName("Input");
		tb.setText(""+(int)ERSettings.DOUBLE_CLICK_SPEED);
		// Blur and value change run the same check, so an edit is applied whether the user tabs
		// away or the box reports a change: bad text restores the current speed, and a number is
		// clamped to 0–2000, stored, sent with code 17 and written back, so 3500 shows as 2000.
		tb.addBlurHandler(new BlurHandler(){
			public void onBlur(BlurEvent event) {
				int i = numCheck(((TextBox) event.getSource()).getText(),0,2000);
				if(i==-1){((TextBox) event.getSource()).setText(""+ERSettings.DOUBLE_CLICK_SPEED);
				}
				else{
					ERSettings.DOUBLE_CLICK_SPEED=i;
					myApp.ChannelControl(17,0,null);
					((TextBox) event.getSource()).setText(""+i);
				}
			}
		});
		tb.addValueChangeHandler(new ValueChangeHandler<String>(){
			public void onValueChange(ValueChangeEvent<String> event) {
				int i = numCheck(event.getValue(),0,2000);
				if(i==-1){((TextBox) event.getSource()).setText(""+ERSettings.DOUBLE_CLICK_SPEED);
				}
				else{
					ERSettings.DOUBLE_CLICK_SPEED=i;
					myApp.ChannelControl(17,0,null);
					((TextBox) event.getSource()).setText(""+i);
				}	
			}
			
		});
		hp.add(tb);
		content.add(hp);
		
	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label(ERStringResource.settings_longclick_speed());
	    l.setStyleName("Label");
	    hp.add(l);
		tb = new TextBox();
		tb.setStyleName("Input");
		tb.setText(""+(int)ERSettings.LONG_CLICK_SPEED);
		// Same rule as the double-click box, applied to LONG_CLICK_SPEED.
		tb.addBlurHandler(new BlurHandler(){
			public void onBlur(BlurEvent event) {
				int i = numCheck(((TextBox) event.getSource()).getText(),0,2000);
				if(i==-1){((TextBox) event.getSource()).setText(""+ERSettings.LONG_CLICK_SPEED);
				}
				else{
					ERSettings.LONG_CLICK_SPEED=i;
					myApp.ChannelControl(17,0,null);
					((TextBox) event.getSource()).setText(""+i);
				}
			}
		});
		tb.addValueChangeHandler(new ValueChangeHandler<String>(){
			public void onValueChange(ValueChangeEvent<String> event) {
				int i = numCheck(event.getValue(),0,2000);
				if(i==-1){((TextBox) event.getSource()).setText(""+ERSettings.LONG_CLICK_SPEED);
				}
				else{
					ERSettings.LONG_CLICK_SPEED=i;
					myApp.ChannelControl(17,0,null);
					((TextBox) event.getSource()).setText(""+i);
				}	
			}
			
		});
		hp.add(tb);
		content.add(hp);
		
	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label(ERStringResource.settings_reportarea_size());
	    l.setStyleName("Label");
	    hp.add(l);
		tb = new TextBox();
		// Kept in a field so the box from the latest rebuild can be reached outside makeContent.
		report_size_box = tb;
		tb.setStyleName("Input");
		tb.setText(""+ERSettings.REPORT_AREA_WIDTH);
		// Until a valid width has been entered, each focus records the width in force, so
		// resizeWidth can skip a save that leaves the width unchanged.
		tb.addFocusHandler(new FocusHandler(){
			public void onFocus(FocusEvent event){
				if(!report_size_changed)
					width_backup=ERSettings.REPORT_AREA_WIDTH;
			}
		});
		// The width is clamped to 10–90, so 5 becomes 10; unlike the speed boxes, nothing is sent
		// here, and the app learns the new width only when save runs.
		tb.addBlurHandler(new BlurHandler(){
			public void onBlur(BlurEvent event) {
				int i = numCheck(((TextBox) event.getSource()).getText(),10,90);
				if(i==-1){((TextBox) event.getSource()).setText(""+ERSettings.REPORT_AREA_WIDTH);
				}
				else{
					report_size_changed=true;
				 	ERSettings.REPORT_AREA_WIDTH=i;
				}
			}
		});
		tb.addValueChangeHandler(new ValueChangeHandler<String>(){
			public void onValueChange(ValueChangeEvent<String> event) {
				int i = numCheck(event.getValue(),10,90);
				if(i==-1){((TextBox) event.getSource()).setText(""+ERSettings.REPORT_AREA_WIDTH);
				}
				else{
					report_size_changed=true;
					ERSettings.REPORT_AREA_WIDTH=i;
				}	
			}	
		});
		hp.add(tb);
		content.add(hp);
		
	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label(ERStringResource.settings_dynamic_help());
	    l.setStyleName("Label");
	    hp.add(l);
	    content.add(hp);
	    
	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label("-" + ERStringResource.settings_hide_all_help());
	    l.setStyleName("Label");
	    l.getElement().getStyle().setMarginLeft(20, Style.Unit.PX);
	    hp.add(l);
	    // All three radio buttons share the group name help_state, so checking one unchecks the
	    // others, and only the true event of the newly checked button changes HELP_STATE.
	    RadioButton rb = new RadioButton("help_state");
	    rb.setValue(ERSettings.HELP_STATE==0);
	    rb.addValueChangeHandler(new ValueChangeHandler<Boolean>(){
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
			 if(	event.getValue() ){
				 // Choosing hide-all also sends code 16 with CLEAR to the app; the other two
				 // choices only set the value.
				 ERSettings.HELP_STATE = 0;
				 myApp.AppControl(16, 0, "CLEAR");
			 }
			}
	    	
	    });
	    hp.add(rb);
	    content.add(hp);
	    
	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label("-" + ERStringResource.settings_context_help_only());
	    l.setStyleName("Label");
	    l.getElement().getStyle().setMarginLeft(20, Style.Unit.PX);
	    hp.add(l);
	    rb = new RadioButton("help_state");
	    rb.setValue(ERSettings.HELP_STATE==1);
	    rb.addValueChangeHandler(new ValueChangeHandler<Boolean>(){
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
			 if(	event.getValue() )	ERSettings.HELP_STATE = 1;	
			}
	    	
	    });
	    hp.add(rb);
	    content.add(hp);
	    
	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label("-" + ERStringResource.settings_context_help_and_panels());
	    l.setStyleName("Label");
	    l.getElement().getStyle().setMarginLeft(20, Style.Unit.PX);
	    hp.add(l);
	    rb = new RadioButton("help_state");
	    rb.setValue(ERSettings.HELP_STATE==2);
	    rb.addValueChangeHandler(new ValueChangeHandler<Boolean>(){
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
			 if(	event.getValue() )	ERSettings.HELP_STATE = 2;	
			}
	    	
	    });
	    hp.add(rb);
	    content.add(hp);	
	    
	    
	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label(ERStringResource.settings_show_scanned());
	    l.setStyleName("Label");
	    hp.add(l);
	    CheckBox cb = new CheckBox();
	    cb.setStyleName("CheckBox");
	    cb.setValue(ERSettings.SHOW_SCANNED_DOCUMENTS);
	    cb.addValueChangeHandler(new ValueChangeHandler<Boolean>(){
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				// Each checkbox flips its setting instead of reading the event value, which keeps
				// the two in step only because the box starts from that same setting just above.
				ERSettings.SHOW_SCANNED_DOCUMENTS = !ERSettings.SHOW_SCANNED_DOCUMENTS;
			}	
	    });
	    hp.add(cb);
	    content.add(hp);

	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label(ERStringResource.settings_show_annotations());
	    l.setStyleName("Label");
	    hp.add(l);
	    cb = new CheckBox();
	    cb.setStyleName("CheckBox");
	    cb.setValue(ERSettings.SHOW_ANNOTATIONS);
	    cb.addValueChangeHandler(new ValueChangeHandler<Boolean>(){
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				ERSettings.SHOW_ANNOTATIONS = !ERSettings.SHOW_ANNOTATIONS;
			}	
	    });
	    hp.add(cb);
	    content.add(hp);

	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label(ERStringResource.settings_default_linking());
	    hp.add(l);
	    cb = new CheckBox();
	    cb.setStyleName("CheckBox");
	    cb.setValue(ERSettings.DEFAULT_LINKING);
	    cb.addValueChangeHandler(new ValueChangeHandler<Boolean>(){
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				ERSettings.DEFAULT_LINKING =!ERSettings.DEFAULT_LINKING;
			}	
	    });
	    hp.add(cb);
	    content.add(hp);    

	    hp = new HorizontalPanel();
	    hp.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR) );
	    l = new Label(ERStringResource.settings_use_multiple_monitors());
	    l.setStyleName("Label");
	    hp.add(l);
	    cb = new CheckBox();
	    cb.setStyleName("CheckBox");
	    cb.setValue(ERSettings.ENABLE_WINDOW_OPEN);
	    cb.addValueChangeHandler(new ValueChangeHandler<Boolean>(){
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				// Besides flipping the flag, this tells the app through code 21.
				ERSettings.ENABLE_WINDOW_OPEN = !ERSettings.ENABLE_WINDOW_OPEN;
				myApp.AppControl(21, 0, null);
			}	
	    });
	    hp.add(cb);
	    content.add(hp);
	    
	    l = new Label(ERStringResource.settings_color_settings());
	    l.setStyleName("Label Header");
	    l.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
	    content.add(l);
	    
	    EPVColorsPanel c = new EPVColorsPanel();
	    content.add(c);
	    
	    l = new Label(ERStringResource.settings_manage_settings());
	    l.setStyleName("Label Header");
		l.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
	    content.add(l);
	    
	    // Button one
	    save = new Button(ERStringResource.settings_save());
	    save.setStyleName("Button Save");
	    save.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				save();	
			}	
	    });
	    hp = new HorizontalPanel();
	    hp.setStyleName("ButtonGroup");
	    hp.add(save);
	    // Button two
	    reset = new Button(ERStringResource.settings_reset());
	    reset.setStyleName("Button Reset");
	    reset.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				reset();	
			}	
	    });
	    hp.add(reset);
	    content.add(hp);
	    
	    add(content);
	}
	
	
	
	/**
	 * Picks which saved settings set save and reset act on: COMPUTER_DEFAULT when true,
	 * USER_DEFAULT otherwise.
	 */
	private boolean computer_only=false;
	
	/**
	 * Asks before overwriting a name already in LAYOUTS_LIST and stops if refused; a new name is
	 * added once, so this path adds no duplicates. The layout is then sent with code 23 and the
	 * buttons are re-checked, which enables load and delete for the newly listed name.
	 */
	private void saveL(){
		if(ERSettings.LAYOUTS_LIST.contains(layoutbox.tb.getText())){
			String m="Are you sure you want to overwrite\n";
			m=m.concat(layoutbox.tb.getText());
			m=m.concat("?");
			if(!Window.confirm(m))return;
		}
		
		if(!ERSettings.LAYOUTS_LIST.contains(layoutbox.tb.getText())){ 
				ERSettings.LAYOUTS_LIST.add(layoutbox.tb.getText());	
		}
		myApp.ChannelControl(23, 0, layoutbox.tb.getText());	
		buttonCheckL(layoutbox.tb.getText());
	}
	
	/**
	 * Sends code 14 for the current settings set, then two seconds later code 13 with the next set
	 * down: USER_DEFAULT is followed by SYSTEM_DEFAULT, and COMPUTER_DEFAULT by USER_DEFAULT.
	 */
	private void reset(){
       String name;
       if(computer_only){
    	   name = "USER_DEFAULT";
    	   myApp.ChannelControl(14, 0, "COMPUTER_DEFAULT");
       }
       else{
    	   name = "SYSTEM_DEFAULT";
    	   myApp.ChannelControl(14, 0, "USER_DEFAULT");
       }
		// reload the fallback settings after the reset has gone through
		Timer t = new Timer(){
			public void run(){
				myApp.ChannelControl(13, 0, name);
			}
		};
		// The Timer fires once after 2000 ms; the delay is a fixed wait, not a reply to the reset.
		t.schedule(2000);
	}
	
	/**
	 * Applies a changed report width first through resizeWidth, then sends code 17 and code 12
	 * with the target set name, in that order.
	 */
	private void save(){
		String name;
	       if(computer_only){ 
	    	   name = "COMPUTER_DEFAULT";  
	       }
	       else{
	    	   name = "USER_DEFAULT";
	       }
	    if(report_size_changed){
	    	
	    	resizeWidth(ERSettings.REPORT_AREA_WIDTH);
	    }
		myApp.ChannelControl(17, 0, null);
		myApp.ChannelControl(12, 0, name);
	}
	
	/**
	 * Records the name in loadedL before sending code 24, so later rebuilds keep showing it in the
	 * layout box.
	 */
	private void loadL(){
		loadedL = layoutbox.tb.getText();
		myApp.ChannelControl(24, 0, layoutbox.tb.getText());
		buttonCheckL(loadedL);
	}
	
	/**
	 * USER_DEFAULT and COMPUTER_DEFAULT are reset rather than deleted: the prompt says reset, they
	 * stay in LAYOUTS_LIST, and the box keeps their name. Any other name is removed from the list
	 * and sent with code 25, and the box switches to COMPUTER_DEFAULT before the buttons are
	 * re-checked.
	 */
	private void deleteL(){	
		
		String s = layoutbox.tb.getText();
		
		String m ="";
		if( s.equals("USER_DEFAULT") ||
			s.equals("COMPUTER_DEFAULT")) m="Are you sure you want to reset\n";		
		else m = "Are you sure you want to delete\n";
		m=m.concat(s);
		m=m.concat("?");
		// Cancelling the prompt leaves both the list and the app untouched.
		if(!Window.confirm(m))return;
		
		if(layoutbox.tb.getText().equals("USER_DEFAULT") ||
		   layoutbox.tb.getText().equals("COMPUTER_DEFAULT")){
		}
		else{
			ERSettings.LAYOUTS_LIST.remove(layoutbox.tb.getText());
		}
		
		myApp.ChannelControl(25, 0, layoutbox.tb.getText());
		
		if(!layoutbox.tb.getText().equals("USER_DEFAULT") &&
		   !layoutbox.tb.getText().equals("COMPUTER_DEFAULT")){
			layoutbox.tb.setText("COMPUTER_DEFAULT");
		}
		buttonCheckL(layoutbox.tb.getText());
		
	}

	public void refresh() {
		makeContent();
		loaded=null;
	}

	public void reTexture() {
		myApp.AppControl(14, 0, null);
	}
	

	/**
	 * Returns -1 for text that does not parse as an int, else the value clamped to min..max. Every
	 * caller passes a min of 0 or more, so -1 can only mean bad input: "abc" gives -1, "2500" with
	 * 0..2000 gives 2000, and " 5" gives -1 because parseInt rejects spaces.
	 */
	private int numCheck(String s, int min, int max){
		int n=0;
		try{
			n= Integer.parseInt(s);
			}
		catch(NumberFormatException e){
			return -1;
		}
		if(n<min)return min;
		if(n>max)return max;
		return n;
	}
	/**
	 * Starts with all three buttons enabled; then a name that is blank after trimming disables all
	 * three, a name not in LAYOUTS_LIST leaves only save enabled, and a listed name keeps all
	 * three enabled. The list lookup uses the untrimmed name.
	 */
	void buttonCheckL(String name){

		saveL.setEnabled(true);
		loadL.setEnabled(true);
		deleteL.setEnabled(true);
		
		if(removeSpaces(name).equals("")){
			saveL.setEnabled(false);
			loadL.setEnabled(false);
			deleteL.setEnabled(false);
			return;
		}
		
		if(!ERSettings.LAYOUTS_LIST.contains(name)){
			loadL.setEnabled(false);
			deleteL.setEnabled(false);
			return;
		}
		else{
			loadL.setEnabled(true);
			deleteL.setEnabled(true);		
			return;
		}
	}
	

	/**
	 * Strips only the space character from both ends, leaving tabs and inner spaces: "  my layout
	 * " becomes "my layout", and all-space input becomes empty. The length checks keep charAt from
	 * running on an empty string.
	 */
	private String removeSpaces(String name){
		String ret = name;
		if(ret.length()>0){
		while(true){
			if(ret.charAt(0)==' '){
				ret = ret.substring(1);
				if(ret.length()==0)break;
				else continue;
			}
			else break;
		}}
		if(ret.length()>0){
		while(true){
			if(ret.charAt(ret.length()-1)==' '){
				ret = ret.substring(0,ret.length()-1);
				if(ret.length()==0)break;
				else continue;
			}
			else break;
		}}
		return ret;
	}
	
	/**
	 * Last width sent through resizeWidth, or the width seen at focus; it stays -1 until either
	 * happens, which never matches a width in 10–90.
	 */
	private int width_backup=-1;
	
	/**
	 * Sends code 15 with the width only when it differs from width_backup: with a backup of 50,
	 * size 60 is sent and stored, and a second save with 60 sends nothing.
	 */
	private void resizeWidth(int size){
		if(size==width_backup)return;
		myApp.AppControl(15,size,null);
		width_backup=size;
	}
}
