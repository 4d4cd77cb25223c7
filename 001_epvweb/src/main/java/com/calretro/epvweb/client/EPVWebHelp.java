/*
 * Runs the viewer's help overlays. Nine HTML context panels are bound from a UiBinder template,
 * added to the host LayoutPanel and kept parked outside its visible area until a help code moves
 * one into place. ShowDynamicHelp and ShowDynamicHelpScaled choose a panel by code, place it using
 * the halved host size or a given cell rectangle, and restart a 4000 ms timer that parks all
 * panels again. Mouse events that land on a panel are converted to host-relative coordinates and
 * passed to the view, so a visible panel does not block interaction. ToggleHelp animates the host
 * while the renderer's global dim moves between 1.0 and 0.2.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.view.ERMobileView;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.layout.client.Layout;
import com.google.gwt.layout.client.Layout.Layer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.Widget;

public class EPVWebHelp {
    private static EPVWebHelpUiBinder uiBinder = GWT.create(EPVWebHelpUiBinder.class);
    interface EPVWebHelpUiBinder extends UiBinder<Widget, EPVWebHelp> {}
    
    /**
     * Help texts are HTML fragments, and most end with <BR> so several can be joined into one
     * multi-line list.
     */
    static String fliphelp = "-Double-Click to flip image<BR>";
    static String rothelp = "-Drag (lef/right) to rotate image<BR>";
    static String prevhelp = "-Click for previous series<BR>";
    static String nexthelp = "-Click for next series<BR>";
    static String backhelp = "-Click to retrun to study view<BR>";
    static String scrollhelp = "-Drag (up/down) to scroll<BR>";
    static String rulerhelp = "-Drag ruler/endpoints to place ruler<BR>"+
    						  "-Double-Click on ruler to reset ruler<BR>"+
    						  "-Click ruler for Quick Measure Mode (blinking ruler)<BR>";
    static String reporthelp = "-Click to show report";
    static String piphelp = "-Double-Click to hide localizer<BR>"+
            				"-Click to select localizer<BR>";
    static String cornerhelp = "-Double-Click to show PIP (if applicable)<BR>";
    
    static String rulerhelp_dyn = "-Drag ruler/endpoints to move<BR>"+
		  				   "-Double-Click to reset<BR>"+
		  				   "-Click for Quick Measure Mode<BR>";
    static String piphelp_dyn = "-Double-Click to hide localizer<BR>"+
    							"-Click to select localizer<BR>";
    static String cornerhelp_dyn = "-Double-Click to move localizer<BR>";
    static String helpicon_dyn = "-Click for Help<BR>"+
								 "-Double-Click to toggle Dynamic Help<BR>";    
    
    static String general = "-Left-Drag to pan image<BR>"+
                    "-Right-Drag to window/level<BR>"+
                    "-Left+Right-Drag to zoom<BR>"+
                    "-Left-Double-Click reset image<BR>"+
                    "-Right-Double-Click invert window/level<BR>"+
					"-Middle-Drag to scroll<BR>"+
                    "-Scroll-Wheel to scroll<BR>"+
					"-Left-Drag to measure in Quick Measure Mode (blinking ruler)<BR>"+
                    "-Browser BACK to return to study view<BR>"+
                    "<BR>-Double-Click Help Icon to toggle Dynamic Help<BR>"+
                    "-Hover to bottom corner to unhide Help Icon<BR>";
    
    static String studyview = "-Click thumbnail to select series<BR>"+
                    		  "-Drag (up/down) to scroll<BR>"+
                    		  "-Scroll-Wheel to scroll<BR>"+
                    		  "-Click study header to show/hide report<BR>"+
                    		  "-Browser BACK to exit EP Web Viewer<BR>"+
                    		  "<BR>-Double-Click Help Icon to toggle Dynamic Help<BR>"+
                    		  "-Hover to bottom corner to unhide Help Icon<BR>";
    
    /**
     * CreateHelpPanels copies these into contextHelpPanels in declaration order, so this order
     * fixes the indices 0 to 8.
     */
    @UiField HTML TopLeftContext;
    @UiField HTML TopCenterContext;
    @UiField HTML TopRightContext;
    @UiField HTML CenterLeftContext;
    @UiField HTML CenterRightContext;
    @UiField HTML BottomCenterContext;
    @UiField HTML LocalizerShownContext;
    @UiField HTML LocalizerOtherContext;
    @UiField HTML RulerContext;


    /**
     * The index is the panel number used by HideContextHelpPanels and the dynamic-help switches: 0
     * TopLeft, 1 TopCenter, 2 TopRight, 3 CenterLeft, 4 CenterRight, 5 BottomCenter, 6
     * LocalizerShown, 7 LocalizerOther, 8 Ruler.
     */
    HTML[] contextHelpPanels;
    HTML dynamicHelp = new HTML();

    EPVWebViewer parentApp = null;
    LayoutPanel hostPanel = null;
    ERMobileView view = null;
	/**
	 * ToggleHelp flips this flag, and ResizeHelp reads it to reapply the matching layout.
	 */
	public boolean bShowHelp = false;
	/**
	 * Set by both dynamic-help methods; HideDynamicHelp re-parks panels only while it is true,
	 * then clears it.
	 */
	boolean bShowDynamicHelp = false;
	
	Timer singleClickTimer = new Timer() {
		@Override
		public void run() {
			ToggleHelp();
		}
	};
	
	/**
	 * Binding must run before CreateHelpPanels, which reads the bound panels. The page value is
	 * matched by case-sensitive prefix, so "no…" or "false…" turns dynamic help off, while null,
	 * an empty string or anything else keeps the static default true. Because the flag is static,
	 * this affects every instance.
	 */
	public EPVWebHelp(EPVWebViewer app) {
		parentApp = app;
		hostPanel = app.hostPanel;
		// Captures the view held in EPVWebViewer's static field at construction; the animation
		// callbacks dim through this reference.
		view = EPVWebViewer.m_ERView;
		uiBinder.createAndBindUi(this);
		String enableDynHelp = getDynamicHelpEnabled();
		if (enableDynHelp != null && !enableDynHelp.isEmpty()) {
			if (enableDynHelp.startsWith("no") || enableDynHelp.startsWith("false")) {
				bDynamicHelpEnabled = false;
			}
		}
			
		CreateHelpPanels();
	}
	void CreateHelpPanels()
	{
		// The count is fixed at nine, and the loops here and in HideContextHelpPanels use the same
		// bound.
		contextHelpPanels = new HTML[9];
		contextHelpPanels[0]=TopLeftContext;
		contextHelpPanels[1]=TopCenterContext;
		contextHelpPanels[2]=TopRightContext;
		contextHelpPanels[3]=CenterLeftContext;
		contextHelpPanels[4]=CenterRightContext;
		contextHelpPanels[5]=BottomCenterContext;
		contextHelpPanels[6]=LocalizerShownContext;
		contextHelpPanels[7]=LocalizerOtherContext;
		contextHelpPanels[8]=RulerContext;
		
		// forwards mouse events on the help panels to the view beneath them
		class MyMouseHandler implements MouseDownHandler, MouseUpHandler, MouseMoveHandler {
					
		    @Override
		    public void onMouseDown(MouseDownEvent event) {
		    	// Suppresses the browser's default mousedown action, such as starting a text
		    	// selection or drag on the help HTML.
		    	event.preventDefault();
		    	// Client coordinates minus the host's page position give host-relative pixels; for
		    	// example, clientX 250 with the host at left 50 gives x 200.
		    	int x = (event.getClientX()-hostPanel.getAbsoluteLeft());
		        int y = (event.getClientY()-hostPanel.getAbsoluteTop());
		    	// GWT's native button codes are 1 for left, 2 for right and 4 for middle, so
		    	// subtracting one passes 0, 1 or 3 to the view.
		    	parentApp.m_ERView.onMouseDown(x, y, event.getNativeButton()-1);
		    }
		    
		    @Override
		    public void onMouseMove(MouseMoveEvent event) {
		    	int x = event.getClientX()-hostPanel.getAbsoluteLeft();
		        int y = event.getClientY()-hostPanel.getAbsoluteTop();
		        // Moves always pass 0 as the button argument, whichever buttons are held.
		        parentApp.m_ERView.onMouseMove(x, y, 0);
		    }
		  
		    @Override
		    public void onMouseUp(MouseUpEvent event) {
		    	event.preventDefault();
		    	int x = (event.getClientX()-hostPanel.getAbsoluteLeft());
		        int y = (event.getClientY()-hostPanel.getAbsoluteTop());
		        parentApp.m_ERView.onMouseUp(x, y, event.getNativeButton()-1);
		    }
		 }
		// Each panel gets its own handler and is added to the host; HideHelp(false) afterwards
		// parks all of them without animation.
		for (int i=0; i<9; ++i)
		{
			MyMouseHandler handler = new MyMouseHandler();
			contextHelpPanels[i].addMouseDownHandler(handler);
			contextHelpPanels[i].addMouseUpHandler(handler);
			contextHelpPanels[i].addMouseMoveHandler(handler);
			
		    hostPanel.add(contextHelpPanels[i]);
		}	
		
		HideHelp(false);
	}
	static int helpSize = 80;
	
    static int helpIconHideDelay = 4000;
    Timer helpIconTimer = new Timer() {
    	@Override
    	public void run() {
    		HideHelpIcon();
    	}
    };
    
    /**
     * Each dynamic-help call cancels and reschedules this timer, so panels stay up until 4000 ms
     * after the latest call.
     */
    static int hideDynamicHelpDelay = 4000;
    Timer dynamicHelpTimer = new Timer() {
    	@Override
    	public void run() {
    		HideDynamicHelp();
    	}
    };
    
    /**
     * Dims the renderer as the animation runs: global dim is 1-0.8*progress, which gives 1.0 at
     * the start, 0.6 halfway and 0.2 at the end, and completion pins it at 0.2.
     */
    Layout.AnimationCallback showHelpCallback = new Layout.AnimationCallback() {
        @Override
        public void onAnimationComplete() {
        	view.GetRenderer().SetGlobalDim(0.2f);
        }

        @Override
        public void onLayout(Layer layer, double progress) {
        	view.GetRenderer().SetGlobalDim( 1-0.8f*(float)progress );
        }
      };
      /**
       * Mirrors the show callback: 0.2+0.8*progress brings the dim from 0.2 back to 1.0, and
       * completion pins it at 1.0.
       */
      Layout.AnimationCallback hideHelpCallback = new Layout.AnimationCallback() {
        @Override
        public void onAnimationComplete() {
        	view.GetRenderer().SetGlobalDim(1.0f);
        }
        @Override
        public void onLayout(Layer layer, double progress) {
        	view.GetRenderer().SetGlobalDim(0.2f+0.8f*(float)progress);
        }
      };
      int bw = 18;//button width
      int bh = 18;//button height
      int hh = 20;//help height
      int ch = 85;//context help panel height
      int cw = 120;//context help panel with
      /**
       * With the values above, (3*85+20+5)/2 = 280/2 = 140.
       */
      int c3h2 = (3*ch+hh+5)/2;//context help panel 3 high/2
      int c15w = 180;//context help panel 1.5 wide
      /**
       * (3*120+5)/2 = 365/2, which integer division makes 182.
       */
      int mw2 = (3*cw+5)/2;//context help panel menu width/2
    public void ShowHelp(boolean bAnimate)
	{
	}
	/**
	 * Stores half the host's width and height in w and h. Only when either value changes does it
	 * reapply the layout for the current bShowHelp state; ShowDynamicHelp centres panels from
	 * these halves.
	 */
	void ResizeHelp()
	{
		int _w = hostPanel.getOffsetWidth()/2;
	    int _h = hostPanel.getOffsetHeight()/2;
	    
	    if (w!=_w || h!=_h)
	    {
	    	w = _w;
	    	h = _h;
		    
		    if (bShowHelp)
		    {
		    	ShowHelp(false);
		    }
		    else
		    {
		    	HideHelp(false);
		    }
	    }
		
	}
	public void HideHelp(boolean bAnimate)
	{
		// -1 matches no panel index, so all nine panels are parked.
		HideContextHelpPanels(-1);//no exceptions
		
		// The 1000 ms animation moves the panels toward their parked positions while
		// hideHelpCallback restores the renderer's brightness.
		if (bAnimate)
	        hostPanel.animate(1000, hideHelpCallback);
		
		HideHelpIconDelay();
	}
	void HideContextHelpPanels(int nExcept)//except this one
	{
		for (int i=0; i<9; ++i)
		{
			if (i!=nExcept)
			{
				// A left and top of -20% with a 10% size puts each parked panel wholly outside the
				// host, with its far edges at -10%.
				hostPanel.setWidgetLeftWidth(contextHelpPanels[i], -20, Unit.PCT, 10, Unit.PCT);
				hostPanel.setWidgetTopHeight(contextHelpPanels[i], -20, Unit.PCT, 10, Unit.PCT);
			}
		}
		
	}
	public void ToggleHelp()
	{
		bShowHelp = !bShowHelp;
		// Commits pending layout changes first, so the animation started next begins from the
		// panels' current positions.
		hostPanel.forceLayout();
		if (bShowHelp)
			ShowHelp(true);
		else
			HideHelp(true);
	}
	
	/**
	 * Static, so the constructor's page setting and both toggles change it for all instances.
	 */
	public static boolean bDynamicHelpEnabled = true;
	
	public void ToggleDynamicHelp()
	{
		if (bDynamicHelpEnabled)
		{
			bDynamicHelpEnabled = false;
		}
		else
		{
			bDynamicHelpEnabled = true;
		}
		
		// When disabled, HideHelpIconDelay starts the icon-hide countdown; when enabled,
		// ShowHelpIcon cancels any pending hide.
		if (!bDynamicHelpEnabled)
			HideHelpIconDelay();
		else
			ShowHelpIcon();
	}
	/**
	 * Sets the flag from the argument instead of flipping it, then takes the same icon path as the
	 * no-argument toggle.
	 */
	public void ToggleDynamicHelp(boolean help)
	{
		if (!help)
		{
			bDynamicHelpEnabled = false;
		}
		else
		{
			bDynamicHelpEnabled = true;
		}
		
		if (!bDynamicHelpEnabled)
			HideHelpIconDelay();
		else
			ShowHelpIcon();
	}
	boolean bHelpIconShowing = true;
	public void ShowHelpIcon()
	{
		HideHelpIconDelay();
		if (bHelpIconShowing)
			return;
	}
	public void HideHelpIcon()
	{
		bHelpIconShowing = false;
	}
	public void HideHelpIconDelay()
	{
		// A pending hide is always cancelled first. A new 4000 ms hide is scheduled only while
		// dynamic help is disabled, so with it enabled the icon is not hidden by this timer.
		helpIconTimer.cancel();
		
		if (!bDynamicHelpEnabled)
		{
			helpIconTimer.schedule(helpIconHideDelay);
		}
	}
		
	
	  static int cursorOffsetX = 16;
	  static int cursorOffsetY = 16;
	  /**
	   * These hold half the host width and height as last stored by ResizeHelp. Both start at 0,
	   * so before the first resize the Math.max insets in ShowDynamicHelp are 0 and panels stretch
	   * across the host.
	   */
	  int w=0;
	  int h=0;
	/**
	 * Returns at once while dynamic help is disabled. Otherwise it parks every panel except the
	 * one for nCode and anchors that one with pixel constants against the host edges or centre. It
	 * then forces layout and restarts the 4000 ms hide timer; unlisted codes move nothing but
	 * still restart the timer.
	 */
	public void ShowDynamicHelp(int x, int y, int nCode)
	{
		if (!bDynamicHelpEnabled)
			return;
		
		bShowDynamicHelp = true;
		switch (nCode)
		{
		// Only sets the dynamicHelp text; no context panel is moved for this code.
		case 10://report
			dynamicHelp.setHTML("-"+ERStringResource.click_to_show_report());
			break;
		case 20://prev
			HideContextHelpPanels(3);
			hostPanel.setWidgetLeftWidth(contextHelpPanels[3], 0, Unit.PX, 95, Unit.PX);
			// Equal top and bottom insets of max(0, h-167) centre a panel about 334 px tall. For
			// example, a 600 px host gives h 300 and insets of 133, and a host under 334 px lets
			// the panel fill the height.
			hostPanel.setWidgetTopBottom(contextHelpPanels[3], Math.max(0, h-167), Unit.PX, Math.max(0, h-167), Unit.PX);
			
			break;
		case 25://next
			HideContextHelpPanels(4);
			hostPanel.setWidgetRightWidth(contextHelpPanels[4], 0, Unit.PX, 95, Unit.PX);
			hostPanel.setWidgetTopBottom(contextHelpPanels[4], Math.max(0, h-167), Unit.PX, Math.max(0, h-167), Unit.PX);
			
			break;
		case 30://top
			HideContextHelpPanels(1);
			// Equal side insets of max(0, w-225) centre a panel 450 px wide. For example, a 1000
			// px host gives w 500 and 275 px on each side; the ruler case uses 300, which gives
			// 600 px.
			hostPanel.setWidgetLeftRight(contextHelpPanels[1], Math.max(0, w-225), Unit.PX, Math.max(0, w-225), Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[1], 0, Unit.PX, 78, Unit.PX);
			break;
		case 35://bottom
			HideContextHelpPanels(5);
			hostPanel.setWidgetLeftRight(contextHelpPanels[5], Math.max(0, w-225), Unit.PX, Math.max(0, w-225), Unit.PX);
			hostPanel.setWidgetBottomHeight(contextHelpPanels[5], 0, Unit.PX, 78, Unit.PX);
			break;
		case 40://ruler
			HideContextHelpPanels(8);
			hostPanel.setWidgetLeftRight(contextHelpPanels[8], Math.max(0, w-300), Unit.PX, Math.max(0, w-300), Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[8], 0, Unit.PX, 78, Unit.PX);
			break;
		case 50://pip (not corner)
			HideContextHelpPanels(7);
			
			// The panel goes to the right edge when x exceeds w/2 and to the left edge otherwise,
			// and it sits on the bottom edge.
			if (x>w/2)
				hostPanel.setWidgetRightWidth(contextHelpPanels[7], 0, Unit.PX, 95, Unit.PX);
			else
				hostPanel.setWidgetLeftWidth(contextHelpPanels[7], 0, Unit.PX, 95, Unit.PX);
			
			hostPanel.setWidgetBottomHeight(contextHelpPanels[7], 0, Unit.PX, 110, Unit.PX);
			break;
		case 55://pip (corner)
			HideContextHelpPanels(6);
			
			if (x>w/2)
				hostPanel.setWidgetRightWidth(contextHelpPanels[6], 0, Unit.PX, 170, Unit.PX);
			else
				hostPanel.setWidgetLeftWidth(contextHelpPanels[6], 0, Unit.PX, 170, Unit.PX);
			
			hostPanel.setWidgetBottomHeight(contextHelpPanels[6], 0, Unit.PX, 110, Unit.PX);
			break;
		case 60://global - top left
			HideContextHelpPanels(0);
			hostPanel.setWidgetLeftWidth(contextHelpPanels[0], 0, Unit.PX, 95, Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[0], 0, Unit.PX, 78, Unit.PX);
			break;
    	case 65://global - top right
    		HideContextHelpPanels(2);
			hostPanel.setWidgetRightWidth(contextHelpPanels[2], 0, Unit.PX, 95, Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[2], 0, Unit.PX, 78, Unit.PX);
    		break;
		}
		hostPanel.forceLayout();
		
		
		dynamicHelpTimer.cancel();
		dynamicHelpTimer.schedule(hideDynamicHelpDelay);
	}
	/**
	 * Takes the same codes as ShowDynamicHelp, but places panels inside the cell rectangle c, read
	 * as left c[0], top c[1], width c[2] and height c[3]. ppi is the pixel thickness of edge
	 * panels. Unlike ShowDynamicHelp, it does not check bDynamicHelpEnabled.
	 */
	public void ShowDynamicHelpScaled(int x, int y, int nCode, int[] c, float ppi)
	{
		bShowDynamicHelp = true;
		switch (nCode)
		{
		case 10://report
			dynamicHelp.setHTML(reporthelp);
			break;
		case 20://prev
			HideContextHelpPanels(3);
			hostPanel.setWidgetLeftWidth(contextHelpPanels[3], c[0], Unit.PX, ppi, Unit.PX);
			// Vertically, the panel skips the top sixth and spans four sixths using integer
			// division; for example, c[1] 50 and c[3] 400 give top 116 and height 266.
			hostPanel.setWidgetTopHeight(contextHelpPanels[3], c[1]+c[3]/6, Unit.PX, 4*c[3]/6, Unit.PX);
			
			break;
		case 25://next
			HideContextHelpPanels(4);
			// A left of c[0]+c[2]-ppi makes the ppi-wide panel end at the cell's right edge, for
			// example 100+600-90 = 610.
			hostPanel.setWidgetLeftWidth(contextHelpPanels[4], c[0]+c[2]-ppi, Unit.PX, ppi, Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[4], c[1]+c[3]/6, Unit.PX, 4*c[3]/6, Unit.PX);
			
			break;
		case 30://top
			HideContextHelpPanels(1);
			hostPanel.setWidgetLeftWidth(contextHelpPanels[1], c[0]+c[2]/6, Unit.PX, 4*c[2]/6, Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[1], c[1], Unit.PX, ppi, Unit.PX);
			break;
		case 35://bottom
			HideContextHelpPanels(5);
			hostPanel.setWidgetLeftWidth(contextHelpPanels[5], c[0]+c[2]/6, Unit.PX, 4*c[2]/6, Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[5], c[1]+c[3]-ppi, Unit.PX, ppi, Unit.PX);
			break;
		case 40://ruler
			HideContextHelpPanels(8);
			hostPanel.setWidgetLeftWidth(contextHelpPanels[8], c[0], Unit.PX, c[2], Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[8], c[1], Unit.PX, ppi, Unit.PX);
			break;
		case 50://pip (not corner)
			HideContextHelpPanels(7);
			
			// Compares x with the cell's horizontal midpoint; the 95 px panel then hugs the right
			// or left cell edge, with its top at c[1]+c[3]-110 so it rests on the cell's bottom.
			if (x>c[0]+c[2]/2)
				hostPanel.setWidgetLeftWidth(contextHelpPanels[7], c[0]+c[2]-95, Unit.PX, 95, Unit.PX);
			else
				hostPanel.setWidgetLeftWidth(contextHelpPanels[7], c[0], Unit.PX, 95, Unit.PX);
			
			hostPanel.setWidgetTopHeight(contextHelpPanels[7], c[1]+c[3]-110, Unit.PX, 110, Unit.PX);
			break;
		case 55://pip (corner)
			HideContextHelpPanels(6);
			
			if (x>c[0]+c[2]/2)
				hostPanel.setWidgetLeftWidth(contextHelpPanels[6], c[0]+c[2]-170, Unit.PX, 170, Unit.PX);
			else
				hostPanel.setWidgetLeftWidth(contextHelpPanels[6], c[0], Unit.PX, 170, Unit.PX);
			
			hostPanel.setWidgetTopHeight(contextHelpPanels[6], c[1]+c[3]-110, Unit.PX, 110, Unit.PX);
			break;
		case 60://global - top left
			HideContextHelpPanels(0);
			hostPanel.setWidgetLeftWidth(contextHelpPanels[0], c[0], Unit.PX, ppi, Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[0], c[1], Unit.PX, ppi, Unit.PX);
			break;
    	case 65://global - top right
    		HideContextHelpPanels(2);
			hostPanel.setWidgetLeftWidth(contextHelpPanels[2], c[0]+c[2]-ppi, Unit.PX, ppi, Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[2], c[1], Unit.PX, ppi, Unit.PX);
    		break;
		}
		hostPanel.forceLayout();
		
		
		dynamicHelpTimer.cancel();
		dynamicHelpTimer.schedule(hideDynamicHelpDelay);
	}
	
	public void HideDynamicHelp()
	{
		// The guard makes repeated calls do nothing until another dynamic-help call sets the flag
		// again.
		if (bShowDynamicHelp)
		{
			HideContextHelpPanels(-1);
			hostPanel.forceLayout();
			
			bShowDynamicHelp = false;
		}
	
	}
	
    /**
     * JSNI call to a function the host page defines on the window; its string result drives the
     * constructor's enable check.
     */
    public static native String getDynamicHelpEnabled() /*-{
	return $wnd.jsGetDynamicHelpEnabled();
}-*/;
 
	
}
