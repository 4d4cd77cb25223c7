/*
 * Drives a browser study viewer built with GWT. onModuleLoad builds nested layout panels around a
 * canvas, and the first resize picks WebGL or a 2D context and starts loading 40 textures, while a
 * 20-per-second timer redraws the shared ERMobileView once all textures are in and the canvas has
 * a size. Studies arrive as XML from chained HTTP requests: each batch fills new_doc and
 * new_reports in URL order, reusing studies already in erdoc, and then the batch replaces erdoc's
 * contents and the reports list. Report iframes and the settings and layouts panels slide in and
 * out of mainPanel by changing layout constraints and animating. Mouse, touch, pointer, wheel and
 * drop input is turned into view calls, and the library calls back through the numeric command
 * switches AppControl and ChannelControl, many of which relay to other windows through the window
 * manager myWM.
 */
package com.calretro.epvweb.client;

import static com.google.gwt.dom.client.Style.Unit.PCT;
import static com.google.gwt.dom.client.Style.Unit.PX;

import com.calretro.epvweb.client.layoutspanel.EPVLayoutsPanel;
import com.calretro.epvweb.client.settingspanel.EPVSettingsPanel;
import com.calretro.epvweb.epvlib.annotation.AnnotationBase;
import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERImaLib;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERLocalized;
import com.calretro.epvweb.epvlib.erbase.ERRunnable;
import com.calretro.epvweb.epvlib.erbase.ERSchedulerST;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.epvlib.erbase.ERTimeStamp;
import com.calretro.epvweb.epvlib.erbase.ERTimer;
import com.calretro.epvweb.epvlib.erbase.ERWebLayoutSetup;
import com.calretro.epvweb.epvlib.hanging.CKeywordGlobals;
import com.calretro.epvweb.epvlib.hanging.CKeywordListData;
import com.calretro.epvweb.epvlib.math.ColorMath;
import com.calretro.epvweb.epvlib.math.Vector3f;
import com.calretro.epvweb.epvlib.view.ERMobileView;
import com.calretro.epvweb.epvlib.view.ERTileView;
import com.calretro.epvweb.epvlib.view.ERTouchEvent;
import com.calretro.epvweb.epvlib.view.ERViewApp;
import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.EPVUserSettingsData;
import com.calretro.epvweb.shared.EPVUserSettingsService;
import com.calretro.epvweb.shared.EPVUserSettingsServiceAsync;
import com.calretro.epvweb.shared.EPVWebLayoutService;
import com.calretro.epvweb.shared.EPVWebLayoutServiceAsync;
import com.calretro.epvweb.shared.EPVWebLayoutSetup;
import com.calretro.epvweb.shared.EPVWebMonitorService;
import com.calretro.epvweb.shared.EPVWebMonitorServiceAsync;
import com.calretro.epvweb.shared.EPVWebMonitorSetup;
import com.calretro.epvweb.shared.MyMonitor;
import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style.Display;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DragEndEvent;
import com.google.gwt.event.dom.client.DragEndHandler;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.dom.client.TouchCancelEvent;
import com.google.gwt.event.dom.client.TouchCancelHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.layout.client.Layout.AnimationCallback;
import com.google.gwt.layout.client.Layout.Layer;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as GWT entry point, as the ERViewApp host that the view library calls back
 * into, and as the single handler for every canvas input event; much of its state is static so
 * static helpers such as closeViewer, AddWarning and AddMessage can reach it.
 */
public class EPVWebViewer implements MouseMoveHandler, MouseDownHandler,
		MouseUpHandler, ContextMenuHandler, MouseWheelHandler,
		TouchStartHandler, TouchMoveHandler, TouchEndHandler,
		TouchCancelHandler, DropHandler, DragOverHandler, DragEndHandler,DragLeaveHandler, MouseOutHandler, 
		ERViewApp, EntryPoint
{
	private static float zoom;
	/**
	 * Locks the viewport meta element (id viewport_resize_hack) to scale 1 with user scaling off,
	 * then 5000 ms later rewrites it to device width at scale 1, so any zoom in effect is dropped
	 * and scaling is allowed again afterwards. The page must contain that element, or the null
	 * lookup throws on setAttribute.
	 */
	public static void resetZoomLevel()
	{
		jsConsoleLog("resetZoomLevel()");
        Element e = Document.get().getElementById("viewport_resize_hack");
        String s = "initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no";
        e.setAttribute("content", s);
        Timer timer = new Timer()
        {
            public void run()
            {
                Element e = Document.get().getElementById("viewport_resize_hack");
                e.setAttribute("content", "width=device-width, initial-scale=1.0");
            }
        };
        timer.schedule(5000);
	}
	/**
	 * With b true the viewport is pinned to a fixed 1.0001 scale with user scaling off; with b
	 * false the content attribute is set to the empty string. Old and new values are logged to the
	 * console.
	 */
	public static void addHandheldResizeHack(boolean b)
	{
        Element e = Document.get().getElementById("viewport_resize_hack");
    	jsConsoleLog("old content:"+e.getAttribute("content"));
        String s="";
        if(b)
        	s = "initial-scale=1.0001, minimum-scale=1.0001, maximum-scale=1.0001, user-scalable=no";
        e.setAttribute("content", s);
    	jsConsoleLog("new content:"+e.getAttribute("content"));
	}
    private EPVSettingsPanel settings_panel = null;
    /**
     * Builds the settings panel at the report-area width and parks it just past the right edge
     * (left at 100%), so it exists but stays unseen until ShowSettingsPanel slides it in. Example:
     * a 1200 px mainPanel with REPORT_AREA_WIDTH 25 gives rw = 300 px.
     */
    protected void makeSettingsPanel()
    {
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	settings_panel = new EPVSettingsPanel(this, rw);
    	mainPanel.add(settings_panel);
    	mainPanel.setWidgetLeftWidth( settings_panel, 100.0, PCT, rw, PX);
    	mainPanel.setWidgetTopBottom( settings_panel, 0, PX, 0, PX);
    }
    
    /**
     * Whether the settings panel is meant to be on screen; ShowReport(int) clears it when a report
     * takes the same strip.
     */
    private boolean bShowSettings = false;
    protected void ToggleSettingsPanel()
    {
    	bShowSettings = !bShowSettings;
    	if(bShowSettings)
    		ShowSettingsPanel();
    	else
    		HideSettingsPanel();
    }
    /**
     * Adapts an open settings panel after REPORT_AREA_WIDTH changes. When the strip grows, the
     * panel is rebuilt at the new width first, placed at the old width and then animated out to
     * the new one; when it shrinks, the slide to the smaller width runs first and the rebuild
     * happens when it completes.
     */
    private void ResizeSettingsPanel()
    {
    	if(!bShowSettings)
    		return;
    	// old is the width the current panel was built with, kept in a static on EPVSettingsPanel.
    	int old = EPVSettingsPanel.width;
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	if(rw > old)
    	{
	    	mainPanel.remove(settings_panel);
	    	settings_panel = new EPVSettingsPanel(this, rw);
	    	mainPanel.add(settings_panel);
	    	mainPanel.setWidgetRightWidth( settings_panel, 0, PX, old, PX);
	    	mainPanel.setWidgetTopBottom( settings_panel, 0, PX, 0, PX);
        	// A zero-length animation commits the placement at the old width, giving the real
        	// slide that follows a starting point.
        	mainPanel.animate(0, new AnimationCallback()
        	{
        		public void onLayout(Layer layer, double progress){}
        		public void onAnimationComplete()
        		{
        	    	mainPanel.forceLayout();
        	    	// Width is recomputed from mainPanel's current size after the forced layout
        	    	// rather than reusing the outer value.
        	    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
        	    	settings_panel.setWidth(rw+"px");
        	    	mainPanel.setWidgetRightWidth( settings_panel, 0, PX, rw, PX);
        	    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, rw, PX);
	            	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback()
	            	{
	            		public void onLayout(Layer layer, double progress){}
	            		public void onAnimationComplete()
	            		{
	            			mainPanel.forceLayout();
	            		}
	            	});
        		}
        	});
    	}
    	else
    	{
	    	// Shrinking: the existing panel and hostPanel slide to the new width first, with the
	    	// same animation.
	    	mainPanel.setWidgetRightWidth( settings_panel, 0, PX, rw, PX);
	    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, rw, PX);
        	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback()
        	{
        		public void onLayout(Layer layer, double progress){}
        		public void onAnimationComplete()
        		{
        	    	// The rebuild after shrinking makes the panel's contents match the final
        	    	// width; rw is recomputed from mainPanel's current width inside the callback.
        	    	mainPanel.remove(settings_panel);
        	    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
        	    	settings_panel = new EPVSettingsPanel(EPVWebViewer.this, rw);
        	    	mainPanel.add(settings_panel);
        	    	mainPanel.setWidgetRightWidth( settings_panel, 0, PX, rw, PX);
        	    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, rw, PX);
        			mainPanel.forceLayout();
        		}
        	});
    	}
    }
    
    /**
     * Any open report is parked past the right edge first and report_open reset to -1, because
     * reports and settings use the same right-hand strip; then the settings panel and hostPanel
     * get their final constraints and animate together.
     */
    public void ShowSettingsPanel()
    {
    	// the settings panel is rebuilt each time it is shown
    	mainPanel.remove(settings_panel);
    	makeSettingsPanel();
    	
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	if(report_open != -1)
    	{
    		mainPanel.setWidgetLeftWidth( reports.get(report_open), 100.0, PCT, rw, PX);
    		report_open = -1;
    	}
    	settings_panel.setWidth(rw+"px");
    	mainPanel.setWidgetRightWidth( settings_panel, 0, PX, rw, PX);
    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, rw, PX);
    	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback(){
    		public void onLayout(Layer layer, double progress){}
    		public void onAnimationComplete()
    		{mainPanel.forceLayout();}
    	});
    }
    /**
     * Parks the panel back at left 100% and restores hostPanel to full width. bShowSettings is not
     * changed here, so ToggleSettingsPanel is what keeps the flag in step.
     */
    public void HideSettingsPanel()
    {
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	mainPanel.setWidgetLeftWidth( settings_panel, 100.0, PCT, rw, PX);
    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, 0, PX);
    	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback(){
    		public void onLayout(Layer layer, double progress){}
    		public void onAnimationComplete()
    		{mainPanel.forceLayout();}
    	});
    }
    
	// GWT and JS 
	public static native void jsConsoleLog(String s) 
	/*-{
		try
		{
		console.log(s);
		}
		catch(e)
		{
		}
	}-*/;
	
	
	@Override
	public ERTimeStamp getERTimeStamp() {
		return new ERTimeStamp();
	}
	
	public boolean AnythingSelected()
	{
		return m_ERView.numSelected() > 0;
	}
	
	public void Reset()
	{
		m_ERView.Reset();
	}
	
	/**
	 * Tint of tile 0 while something is dragged over the canvas; onDragEnd, onDragLeave and onDrop
	 * restore ERSettings.BACKGROUND_COLOR.
	 */
	final Vector3f  DRAGOVER_BGCOLOR = new Vector3f(0.8f,1,1);
	
	/**
	 * Created only on the startup path that loads studies itself; a paired child leaves it null.
	 */
	public static ERSchedulerST sch;
	
	
	/*****************************\
	*		  GL Context            *
	\*****************************/
	public static WebGLRenderingContext glContext;
	/**
	 * At most one of glContext and context2d is set, by resizeCanvas when the canvas is first
	 * made.
	 */
	public static Context2d context2d;
	
	
	/**
	 * Static so that static entry points such as closeViewer, AddWarning and AddMessage can reach
	 * the view; assigned in onModuleLoad.
	 */
	static ERMobileView m_ERView;

	/**
	 * Re-tiles the view to x columns by y rows, rebinds the study and clears the selection. When
	 * the grid already has that shape it returns at once, so repeated requests keep the current
	 * tile contents.
	 */
	public void doGrid(int x, int y)
	{
		// prevent useless reset
		if(m_ERView.tileCols == x && m_ERView.tileRows == y)
			return;
		
		m_ERView.SetTiles(x,y);
		m_ERView.setStudy();

		// unselect all
		m_ERView.unselectAll();
	}
	
	/**
	 * Sizes the grid from the number of selected tiles, e.g. three selected tiles give
	 * SetTiles(3); with nothing selected it returns without change.
	 */
	public void doGrid()
	{
		int ret = m_ERView.numSelected();
		
		if(ret==0)
			return;
		
		m_ERView.SetTiles(ret);
		m_ERView.setStudy();
		m_ERView.unselectAll();
	}
	
	/**
	 * Document the view draws from. Batch loading builds new_doc beside it and moves the studies
	 * in once the batch completes; a paired child replaces it with the window manager's shared
	 * document.
	 */
	static ERDocClient erdoc = new ERDocClient();

	/**
	 * Canvas size in CSS pixels; both stay 0 until resizeCanvas runs, and the render timer draws
	 * nothing while either is 0.
	 */
	int width = 0;
	int height = 0;

	/**
	 * RPC proxy used for user data, key image limits, study descriptors and image light data.
	 */
	public static final EPVWebServiceAsync commsService = GWT.create(EPVWebService.class);

	@Deprecated
	private ImageResource getImageSource(int index)
	{
		switch(index)
		{
		}
		return null;
	}
	/**
	 * Creates a hidden Image attached to the root panel so the browser fetches it, and points it
	 * at the file for the given texture slot under /EPVWeb/images/. Slot 2 returns null. The slot
	 * number is the texture index later passed to CreateTexture, so the order of these branches
	 * fixes which texture each index means.
	 */
	private Image getImage(int index)
	{
		Image img= new Image();
		img.setVisible(false);
		RootPanel.get().add(img);
		
		String url = "/EPVWeb/images/";
		if(index == 0)	// fonts
		{
			url += "wv_fonttexture.png";
			img.setUrl(url);
		}
		else if (index == 1)	// logo
		{
			url += "eradlogo.png";
			img.setUrl(url);
		}
		else if (index == 2)	// file/study icon
			return null;
		else if (index == 3)	// errorx1
		{
			url += "wv_erring1.png";
			img.setUrl(url);
		}
		else if (index == 4)	// error x2
		{
			url += "wv_erring2.png";
			img.setUrl(url);
		}
		else if (index == 5)	// error x3 
		{
			url += "wv_erring3.png";
			img.setUrl(url);
		}
		else if (index == 6)	// logo banner
		{
			url += "eradlogo_banner.png";
			img.setUrl(url);
		}
		else if (index == 7)	// wv_sh_tl
		{
			url += "wv_sh_tl.png";
			img.setUrl(url);
		}
		else if (index == 8)	// wv_sh_tc
		{
			url += "wv_sh_tc.png";
			img.setUrl(url);
		}
		else if (index == 9)	// wv_sh_tr
		{
			url += "wv_sh_tr.png";
			img.setUrl(url);
		}
		else if (index == 10)	// wv_sh_ml
		{
			url += "wv_sh_ml.png";
			img.setUrl(url);
		}
		else if (index == 11)	// wv_sh_mc
		{
			url += "wv_sh_mc.png";
			img.setUrl(url);
		}
		else if (index == 12)	// wv_sh_mr
		{
			url += "wv_sh_mr.png";
			img.setUrl(url);
		}
		else if (index == 13)	// wv_sh_bcorner
		{
			url += "wv_sh_bcorner.png";
			img.setUrl(url);
		}
		else if (index == 14)	// wv_sh_bc
		{
			url += "wv_sh_bc.png";
			img.setUrl(url);
		}
		else if (index == 15)	// wv_fh
		{
			url += "wv_fh.png";
			img.setUrl(url);
		}
		else if (index == 16)	// button_close_off_128
		{
			url += "button_close_off_128.png";
			img.setUrl(url);
		}
		else if (index == 17)	// button_help_off_128
		{
			url += "button_help_off_128.png";
			img.setUrl(url);
		}
		else if (index == 18)	// button_grid_off_128
		{
			url += "button_grid_off_128.png";
			img.setUrl(url);
		}
		else if (index == 19)	// button_settings_off_128
		{
			url += "button_settings_off_128.png";
			img.setUrl(url);
		}
		else if (index == 20)	// button_layouts_off_128
		{
			url += "button_layouts_off_128.png";
			img.setUrl(url);
		}
		else if (index == 21)	// button_warn_off_128
		{
			url += "button_warn_off_128.png";
			img.setUrl(url);
		}
		else if (index == 22)	// button_full_on_128
		{
			url += "button_full_on_128.png";
			img.setUrl(url);
		}
		else if (index == 23)	// button_full_off_128
		{
			url += "button_full_off_128.png";
			img.setUrl(url);
		}
		else if (index == 24)	// button_ok_off_128
		{
			url += "button_ok_off_128.png";
			img.setUrl(url);
		}
		else if (index == 25)	// button_window
		{
			url += "button_window_128.png";
			img.setUrl(url);
		}
		else if (index == 26)	// button_delete_128.png
		{
			url += "button_delete_128.png";
			img.setUrl(url);
		}
		else if (index == 27)	// button_report_off_128
		{
			url += "button_report_off_128.png";
			img.setUrl(url);
		}
		else if (index == 28)	// button_link_off_128
		{
			url += "button_link_off_128.png";
			img.setUrl(url);
		}
		else if (index == 29)	// button_ann_toggle_128
		{
			url += "button_ann_toggle_128.png";
			img.setUrl(url);
		}
		else if (index == 30)	// button_ann_create_128
		{
			url += "button_ann_create_128.png";
			img.setUrl(url);
		}
		else if (index == 31)	// button_ann_coban_128
		{
			url += "button_ann_coban_128.png";
			img.setUrl(url);
		}
		else if (index == 32)	// button_ann_ruler_128
		{
			url += "button_ann_ruler_128.png";
			img.setUrl(url);
		}
		else if (index == 33)	// button_ann_light_128
		{
			url += "button_ann_light_128.png";
			img.setUrl(url);
		}
		else if (index == 34)	// button_ann_oval_128
		{
			url += "button_ann_oval_128.png";
			img.setUrl(url);
		}
		else if (index == 35)	// button_ann_free_128
		{
			url += "button_ann_free_128.png";
			img.setUrl(url);
		}
		else if (index == 36)	// button_ann_point_128
		{
			url += "button_ann_point_128.png";
			img.setUrl(url);
		}
		else if (index == 37)	// button_down_128
		{
			url += "button_down_128.png";
			img.setUrl(url);
		}
		else if (index == 38)	// button_up_128
		{
			url += "button_up_128.png";
			img.setUrl(url);
		}
		else if (index == 39)	// button_work_128
		{
			url += "button_work_128.png";
			img.setUrl(url);
		}
		
		
		return img;
	}
	/**
	 * Ties one image to its texture slot so the renderer uploads it only once its pixels have
	 * arrived.
	 */
	class ImageLoadHandler implements LoadHandler
	{
		final Image img;
		final int textureIndex;
	    public ImageLoadHandler(Image _img, int _textureIndex) 
	    {
	      img = _img;
	      textureIndex = _textureIndex;
	    }

	    public void onLoad(LoadEvent event) 
	    {
			// Slot 0 and slots 15 and above pass true as the second CreateTexture argument; slots
			// 1 to 14 pass false.
			m_ERView.GetRenderer().CreateTexture(img, textureIndex==0 || textureIndex >= 15, textureIndex);
			
			// count loaded textures so drawing waits until all are in
			RootPanel.get().remove(img);
			texcount++;
	    }
	}

	/**
	 * Finished texture slots; drawScene waits for exactly 40, reached once each slot 0..39 has
	 * either loaded or been skipped as null.
	 */
	int texcount = 0;
	/**
	 * Starts all 40 loads at once and they finish in any order. Slot 2 has no image and is counted
	 * straight away so the total can still reach 40.
	 */
	private void initTextures()
	{
		for(int x=0;x<40;x++)
		{
			Image img = getImage(x);
			if(img == null)
			{
				texcount++;
				continue;
			}
			img.addLoadHandler(new ImageLoadHandler(img, x));
		}
	}

	/**
	 * Set at the end of onModuleLoad for a child; drawScene consumes it on the first frame that
	 * draws, so hanging pairing runs once, after the textures are ready.
	 */
	private boolean m_bChildStartupHanging = false;
	private int IOSHackCount = 0;
	/**
	 * Nothing is drawn until texcount is 40; each skipped frame logs the current count.
	 */
	void drawScene()
	{
		if(texcount != 40)
		{
			jsConsoleLog("texcount:"+texcount);
			return;
		}
		
		m_ERView.UpdateView(erdoc);
		
		if(m_bChildStartupHanging)
		{
			m_ERView.makeHangingPairing();
			m_bChildStartupHanging = false;
		}
		
		m_ERView.UpdateDownloadStatus();
	}
	
	/**
	 * blue is true while a child window is hidden because its document has no studies.
	 */
	private boolean blue=false;
	private int bluecount = 0;
	/**
	 * Called every frame for child windows. With no studies it hides RootLayoutPanel once and logs
	 * the switch; when studies appear it shows it once again. While studies exist it also removes
	 * any HeadPopup element on each frame where one appears, forcing both panels to relayout.
	 */
	private void blueCheck()
	{
		if(erdoc.NumStudies()==0)
		{
			if(!blue)
			{
				clientLog("blue switched ON");
				blue = true;
				// hide the root layout panel
				RootLayoutPanel.get().getElement().getStyle().setDisplay(Display.NONE);
				hostPanel.forceLayout();
				mainPanel.forceLayout();
			}
		}
		else
		{
			if(blue)
			{
				clientLog("blue switched OFF");
				blue = false;
				RootLayoutPanel.get().getElement().getStyle().setDisplay(Display.BLOCK);
				hostPanel.forceLayout();
				mainPanel.forceLayout();
				Element headPopup = DOM.getElementById("HeadPopup");
				if ( headPopup != null)
	        	{
					headPopup.removeFromParent();
	        	}
			}
			
			if(DOM.getElementById("HeadPopup")!=null)
			{
				DOM.getElementById("HeadPopup").removeFromParent();
				hostPanel.forceLayout();
				mainPanel.forceLayout();			
			}
		}	
	}
	/**
	 * Starts the 50 ms loop (1000 / 20 FPS). A parent also services window-manager work on each
	 * tick: closing all windows when removal is flagged and, once monitors are detected, replaying
	 * a pending window request and answering a stored monitor setup callback.
	 */
	private void start()
	{
		Timer timer = new Timer()
		{
			public void run()
			{
				if(!child)
				{
					if(myWM.m_bRemoveNeeded)
						myWM.closeAll();
					if(myWM.m_bMonitorsDetected && myWM.m_bRequestPending)
					{
						jsConsoleLog("There is a Window Request pending");
						myWM.windowRequestPending();
					}
					if(myWM.m_bMonitorsDetected && monitorSetupRequest != null)
					{
						jsConsoleLog("There is a Window Setup Request pending");
						monitorSetupRequest.onSuccess(myWM.makeMonitorSetup());
						// Cleared after answering so the stored callback is called only once.
						monitorSetupRequest = null;
					}
				}
				if(child)
					blueCheck();
				
				// A child draws only once it has studies; a parent draws whenever the canvas has a
				// size.
				if(width > 0 && height > 0 && (!child || erdoc.NumStudies()!=0))
				{
					drawScene();
				}
			}
		};
		final int FPS = 20;
		timer.scheduleRepeating((1000/FPS));
	}
	
	
	/**
	 * Handles the study descriptor returned by commsService for a dropped cStudy: string. The XML
	 * is added to new_doc, which then becomes erdoc, and a report iframe for the last study is
	 * parked past the right edge of mainPanel.
	 */
	class DocCallback implements AsyncCallback<String>
	{

		@Override
		public void onFailure(Throwable caught) 
		{
			Failure(ERStringResource.failed_to_download_study_info());
		}

		@Override
		public void onSuccess(String result) 
		{
			// dud stands in as the source URL for descriptors that come from the service rather
			// than from an HTTP load.
			if(AddStudyXML(result, "dud"))
			{
				erdoc = new_doc;
				
				if(seriesToOpen != null)
				{
					// seriesToOpen is matched against the first study's series UIDs; a negative
					// index leaves the view as it is.
					int seriesIndex = erdoc.GetStudy(0).GetSeriesIndexFromUID(seriesToOpen);
					if(seriesIndex >= 0)
					{
						ToImageView(seriesIndex);
					}
					if(imageToOpen != null && !imageToOpen.isEmpty())
					{
						int nImg = -1;
						try
						{
						nImg = Integer.parseInt(imageToOpen);
						}
						catch(Exception e)
						{
							nImg = -1;
						}
					}
				}
	
				// add report panel
				String reportUrl = serverUrl + "/cases/reportview.jsp?isWebViewer=true&cGr=" 
					+erdoc.GetStudy(erdoc.NumStudies()-1).GetStudyUID()
					+redirectParams;
				
				// The report URL is HTML-escaped before going into the iframe src attribute, so
				// characters such as & and quotes in the UID or redirectParams cannot end the
				// attribute early.
				reportPanel = new HTML("<iframe style=\"width:100%; height:100%;\" src=\""
						+ SafeHtmlUtils.htmlEscape(reportUrl) + "\"></iframe>");

				mainPanel.add(reportPanel);
				reports.add(reportPanel);
				jsConsoleLog(child+"ADDREPORT onSuccess:"+mainPanel.getOffsetWidth()+"|"+ERSettings.REPORT_AREA_WIDTH+"|"+reports.size());
				// Integer width of the report strip: 1000 px at 30 gives 300 px, and the division
				// truncates, so 1015 px at 30 gives 304 px.
				int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
				mainPanel.setWidgetLeftWidth( reportPanel, 100.0, PCT, rw, PX);
				mainPanel.setWidgetTopBottom( reportPanel, 0, PX, 0, PX);
				mainPanel.forceLayout();
				hostPanel.forceLayout();
			}
			else
			{
				Failure(ERStringResource.failed_to_parse_study_info());
			}
		}
		void Failure(String msg)
		{
			Window.alert(msg);
		}
	}

	/**
	 * Adds to new_doc, the batch being built, not to erdoc.
	 */
	public boolean AddStudyXML(String studyXML, String studyURL)
	{
		return AddStudyXML(studyXML, studyURL, new_doc);
	}
	/**
	 * Success is judged only by whether the document's study count grew, so XML that parses but
	 * adds nothing counts as failure and raises an alert. The first study added to an empty
	 * document also takes the loading message out of hostPanel.
	 */
	public boolean AddStudyXML(String studyXML, String studyURL, ERDocClient doc)
	{
		int numstudiesbefore = doc.NumStudies();
		doc.AddDataFromXML(studyXML, studyURL);
		if(doc.NumStudies() > numstudiesbefore)
		{
			// Remove loading message
			if (numstudiesbefore == 0)
			{
				if(loadingPanel != null)
				{
					hostPanel.remove(loadingPanel);
					loadingPanel.removeFromParent();
				}
			}
			return true;
		}
		Window.alert(ERStringResource.failed_to_parse_study_info());
		return false;
	}

	/**
	 * Only the no-argument ToggleReport flips this; the indexed report methods track report_open
	 * instead.
	 */
	static boolean bShowReport = false;
	/**
	 * Slides in the widget held in reportPanel, whichever report was created or handled last, and
	 * narrows hostPanel by the same width.
	 */
	public void ShowReport()
	{
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	mainPanel.setWidgetRightWidth( reportPanel, 0, PX, rw, PX);
    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, rw, PX);
    	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback(){
    		public void onLayout(Layer layer, double progress){}
    		public void onAnimationComplete()
    		{mainPanel.forceLayout();}
    	});
	}
	/**
	 * Shows reports.get(index). An open settings panel is parked again without its own animation,
	 * since the single animate call below moves every changed widget at once. report_open is left
	 * for the caller to set.
	 */
	public void ShowReport(int index)
	{
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	if(bShowSettings)
    	{
    		bShowSettings = false;
    		mainPanel.setWidgetLeftWidth( settings_panel, 100.0, PCT, rw, PX);
    	}
    	jsConsoleLog("showreport call index:"+index+" ro:"+report_open);
    	jsConsoleLog("params:"+redirectParams);
    	mainPanel.setWidgetRightWidth( reports.get(index), 0, PX, rw, PX);
    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, rw, PX);
    	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback(){
    		public void onLayout(Layer layer, double progress){}
    		public void onAnimationComplete()
    		{mainPanel.forceLayout();}
    	});
	}

	/**
	 * Reverse of ShowReport(): parks reportPanel past the right edge and gives hostPanel the full
	 * width again.
	 */
	public void HideReport()
	{
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	mainPanel.setWidgetLeftWidth( reportPanel, 100.0, PCT, rw, PX);
    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, 0, PX);
    	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback(){
    		public void onLayout(Layer layer, double progress){}
    		public void onAnimationComplete()
    		{mainPanel.forceLayout();}
    	});
	}
	
	/**
	 * Parks the indexed report; report_open is not changed here, the caller updates it.
	 */
	public void HideReport(int index)
	{
		jsConsoleLog("hidereport call index:"+index+" ro:"+report_open);
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	mainPanel.setWidgetLeftWidth( reports.get(index), 100.0, PCT, rw, PX);
    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, 0, PX);
    	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback(){
    		public void onLayout(Layer layer, double progress){}
    		public void onAnimationComplete()
    		{mainPanel.forceLayout();}
    	});
	}
	
	/**
	 * Same move as HideReport(int) but applied with a forced layout instead of an animation, and
	 * it resets report_open; used when a new batch load starts so an open report disappears at
	 * once.
	 */
	private void HideReportInstant(int index)
	{
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	mainPanel.setWidgetLeftWidth( reports.get(index), 100.0, PCT, rw, PX);
    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, 0, PX);
    	report_open = -1;
    	mainPanel.forceLayout();
	}
	
	/**
	 * Slides out the report at index, then on completion removes the widget at report_open from
	 * mainPanel and the list and sets report_open to -1. Removal waits for the animation so the
	 * panel stays visible while it slides; dropReport calls this only with index equal to
	 * report_open.
	 */
	public void HideReportDelete(int index)
	{
		jsConsoleLog("hidereport call index:"+index+" ro:"+report_open);
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	mainPanel.setWidgetLeftWidth( reports.get(index), 100.0, PCT, rw, PX);
    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, 0, PX);
    	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback(){
    		public void onLayout(Layer layer, double progress){}
    		public void onAnimationComplete()
    		{
    			mainPanel.forceLayout();
    			mainPanel.remove(reports.get(report_open));
    			reports.remove(report_open);
    			report_open = -1;
    		}
    	});
	}
	
	/**
	 * Takes the open report out of reports at once, so later indices shift before the animation,
	 * but keeps the widget in reportPanel so it can still slide out.
	 */
	public void HideReportDelete()
	{
		jsConsoleLog("hidereportdelete call ro:"+report_open);
		if(report_open == -1)
			return;
		reportPanel = reports.get(report_open);
		reports.remove(report_open);
    	int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	mainPanel.setWidgetLeftWidth( reportPanel, 100.0, PCT, rw, PX);
    	mainPanel.setWidgetLeftRight( hostPanel, 0, PX, 0, PX);
    	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback(){
    		public void onLayout(Layer layer, double progress){}
    		public void onAnimationComplete()
    		{
    			mainPanel.forceLayout();
    			reportPanel = null;
    			report_open = -1;
    			jsConsoleLog("hidereportdelete call animationcomplete");
    		}
    	});
	}
	
	/**
	 * Toggles the first report, setting report_open to 0 or -1 to match.
	 */
	public void ToggleReport()
	{
		bShowReport = !bShowReport;
		if(bShowReport)
		{
			report_open = 0;
			ShowReport();
		}
		else
		{
			report_open = -1;
			HideReport();
		}
	}

	/**
	 * Index into reports of the report currently slid in, or -1 when none is.
	 */
	int report_open = -1;
	/**
	 * Most recently created or handled report widget; several methods reuse this field as scratch.
	 */
	HTML reportPanel;
	
	/**
	 * When a report other than i is open, switches to i: ToggleReport hides the open one and shows
	 * i. Does nothing when none is open or i is already open.
	 */
	private void reportCheck(int i)
	{
		if(report_open != -1 && report_open != i)
			ToggleReport(i);
	}
	/**
	 * -1 is ignored, which lets callers pass report_open unchecked. Toggling the open index hides
	 * it; any other index hides the open one, if any, and shows the new one, so at most one report
	 * is ever shown. Example: report_open 1 and index 3 hide 1, show 3 and leave report_open at 3.
	 */
	public void ToggleReport(int index)
	{
		if(reports == null)
		{
			jsConsoleLog("togglereport call index:"+index+" ro:"+report_open+" size:NULL");
		}
		else
		{
			jsConsoleLog("togglereport call index:"+index+" ro:"+report_open+" size:"+reports.size());
		}
		if(index == -1)
			return;
		
		if(report_open == index)
		{
			HideReport(index);
			report_open = -1;
		}
		else
		{
			if(report_open != -1)
				HideReport(report_open);
			ShowReport(index);
			report_open = index;
		}
	}
	
	
	/**
	 * Relayouts the panel tree now, then lets the canvas panel recompute its size 200 ms later,
	 * once the new layout has settled.
	 */
	public void resizeEvent()
	{
    	hostPanel.forceLayout();
    	Timer t = new Timer()
    	{
			@Override
			public void run()
			{
		    	webglPanel.onResize();
			}
    	};
    	t.schedule(200);
	}
	
	public void fullscreen(boolean state)
	{
		m_ERView.fullscreen(state);
		jsConsoleLog("fullscreen("+state+")");
	}
	
	/**
	 * One report widget per study; load code reads a study's report with
	 * reports.get(study.nOrdinal), so the order must follow the studies in erdoc. Batch loading
	 * builds new_reports in parallel and swaps the lists.
	 */
	ArrayList<HTML> reports =  new ArrayList<HTML>();
	static EPVWebHelp help;
	
	/**
	 * mainPanel holds hostPanel plus the sliding report, settings and layouts panels; hostPanel
	 * holds the canvas panel and overlays and is narrowed when a side panel opens.
	 */
	LayoutPanel mainPanel;
	LayoutPanel hostPanel;
	/**
	 * Created only when this window fetches studies itself; AddStudyXML removes it when the first
	 * study arrives.
	 */
	HTMLPanel loadingPanel = null;
	ERWebGLPanel webglPanel;
        
	/**
	 * Id of the div inside webglPanel that receives the canvas; requestFullScreen also looks the
	 * element up by this id.
	 */
	static final String id = "contentholder";
	
	Canvas html5Canvas;
	Label testLabel;
	/**
	 * 0 with no warnings, 1 after a new warning arrives, -1 once warnings have been shown and
	 * acknowledged; any later warning sets it back to 1.
	 */
	private static int warnstate = 0;	
	/**
	 * base_warn_msg is the starting text of warnstring, so GetWarnings can tell whether any
	 * warning was appended.
	 */
	static private String base_warn_msg = ERStringResource.web_viewer_running_degrade_mode();
	static private String warnstring = ERStringResource.web_viewer_running_degrade_mode();
	/**
	 * Null until the first AddBaseWarning call.
	 */
	static private String base_warning = null; 

	/**
	 * Pixel density handed to ERSettings.PPI and to scaled dynamic help; tw and th are set only by
	 * resizeCanvas_test.
	 */
	float ppi;
	int tw;
	int th;

	/**
	 * Adds msg to the base warning text unless the text already contains it, joining entries with
	 * a newline, and flags the warning icon. Example: adding A, then B, then A again leaves A and
	 * B on separate lines, and the repeat returns before touching the icon.
	 */
	public static void AddBaseWarning(String msg)
	{
		if(base_warning == null)
			base_warning = msg;
		else if(base_warning.contains(msg))
			return;
		else
			base_warning += "\n"+msg;
		
		warnstate = 1;
		m_ERView.UpdateWarnIcon(warnstate);
		
	}
	public static void AddMessage(String msg)
	{
		m_ERView.AddStatusMsg(msg);
	}
	/**
	 * Appends msg as a line starting with "- " unless warnstring already contains it; a repeat
	 * returns before touching warnstate.
	 */
	public static void AddWarning(String msg)
	{
		if(warnstring.contains(msg))
			return;

		warnstring += "\n- "+msg;
	
		warnstate = 1;
		m_ERView.UpdateWarnIcon(warnstate);
	}
	/**
	 * Only a pending state (1) becomes acknowledged (-1); 0 stays 0.
	 */
	public static void AcknowledgeWarnings()
	{
		if(warnstate > 0)
			warnstate = -1;		
	}
	/**
	 * Joins the base warnings with warnstring, but includes warnstring only when something was
	 * appended to its starting text.
	 */
	public static String GetWarnings()
	{
		String ret = "";
		if(base_warning != null)
			ret += base_warning;
		if(!warnstring.equals(base_warn_msg))
			ret += "\n"+warnstring;
		return ret;
	}
	public static int WarningState()
	{
		return warnstate;
	}
	
	/**
	 * Starts from the density reported by ERHostCaps; for one platform string it instead picks one
	 * of two fixed values by whether the client width is exactly 980.
	 */
	void determinePPI()
	{
		ppi = ERHostCaps.GetPPI();
		String platform = Window.Navigator.getPlatform();
		if(platform == "iPad")
		{
			if(Window.getClientWidth() == 980 )
				ppi = 264;
			else
				ppi = 132;
		}
	}
	
	/**
	 * When true, resizeCanvas sets bIE11Mode on the GL renderer and wheel input goes through
	 * addIE11MouseWheel instead of onMouseWheel.
	 */
	public static native boolean isIE11() /*-{
	    return (!!navigator.userAgent.match(/Trident.*rv[ :]*11\./));
	}-*/;
	public static native boolean isIE10() /*-{
	    var nav = window.navigator;
	    return (nav.appName == 'Microsoft Internet Explorer') &&
	            !!(nav.userAgent.match(/MSIE 10..*OS/));
	}-*/;
	/**
	 * Returns false, so pointer stays false, addPointerHandlers is not registered and the GWT
	 * mouse and touch handlers process input.
	 */
	public static native boolean isPointer() /*-{
		return false;
	}-*/;
	private native void exception() /*-{
		alert(asldfasdflkj);
		var x;
		x.y;
	}-*/;
	boolean once = false;
	void resizeCanvas_test(int _width, int _height)
	{
		if(child && !once)
		{
			tw = _width;
			th = _height;
			Timer timer = new Timer()
			{
				public void run()
				{
				}
			};
			timer.schedule(30000);
		}
	}
	private native boolean isiDevice() /*-{
		return ((navigator.userAgent.match(/iPad/i)
				|| navigator.userAgent.match(/iPhone/i)
				|| navigator.userAgent.match(/iPod/i))) ? true : false;
	}-*/;
	private boolean IOSHackCall = false;
	/**
	 * Handles every canvas size change and, on the first call, creates the canvas and its
	 * renderer. A repeat call with the same positive size returns at once; a call with a 0 size is
	 * still stored, which stops drawing until a real size arrives.
	 */
	void resizeCanvas(int _width, int _height)
	{
		if(width == _width && height == _height && width > 0 && height > 0)
			return;
		
		clientLog("resizeCanvas "+_width+" "+_height);
		// store new dimensions
		width = _width;
		height = _height;
		
		determinePPI();

		// Create the 2d canvas and initialise WebGL for it.
		if (html5Canvas == null)
		{
			// createIfSupported returns null without canvas support; the viewer then alerts and
			// closes.
			html5Canvas = Canvas.createIfSupported();
			if ( html5Canvas == null )
			{
				Window.alert(ERStringResource.couldnt_create_html5_canvas());
				closeViewer();
				return;
			}

			// try experimental webgl, otherwise fall back to a 2D canvas
			glContext = null;
			context2d = null;
			// WebGL is tried only when ERHostCaps reports array buffer support; a thrown
			// getContext is treated the same as a null result.
			if(ERHostCaps.SupportArrayBuffer())
			{
				try{	glContext = 
					(WebGLRenderingContext) html5Canvas.getContext("experimental-webgl");
				}	catch (JavaScriptException e) 
					{ glContext = null; }
	
				if( glContext == null )
				{
					AddWarning(ERStringResource.webgl_not_supported());
				}
			}
			if( glContext == null )
			{
				String nonglAllowed = getEnableNonGl();
				// matches needs the whole lowercased value to be false, so False blocks the 2D
				// fallback, while any other value, such as true or falsey, allows it.
				if (nonglAllowed.toLowerCase().matches("false"))
				{
					Window.alert(ERStringResource.your_browser_does_not_support_webgl_now_exit());
					closeViewer();
					return;
				}
				
				// otherwise render with 2d
				context2d = html5Canvas.getContext2d();
				
				// SetRenderer comes before Initialize on both paths.
				ERRendererCanvas canvasview = new ERRendererCanvas(this);
				canvasview.Init2d(context2d);
				m_ERView.SetRenderer(canvasview);
				m_ERView.Initialize();

			}
			else
			{
				ERRendererGL glview = new ERRendererGL(this);
				if(isIE11())
				{
					glview.bIE11Mode = true;
					jsConsoleLog("IE11MODE SET");
				}
				glview.InitGL(glContext, ERMobileView.GEOMETRY_BUFFER_SIZE);
				
				m_ERView.SetRenderer(glview);
				m_ERView.Initialize();
			}
			// Let's load the textures
			initTextures();
			// Textures load only after a renderer exists, since ImageLoadHandler uploads through
			// m_ERView.GetRenderer(). The canvas then replaces whatever webglPanel held and goes
			// into the div with id contentholder.
			webglPanel.clear();
			html5Canvas.setStyleName("mainCanvas");
			webglPanel.add(html5Canvas,id);
		}
        
		
		// CSS size and coordinate space are set to the same pixels, so one canvas unit is one CSS
		// pixel and nothing is stretched; the GL viewport is matched to the same size.
		html5Canvas.setWidth( width+"px" );
        html5Canvas.setCoordinateSpaceWidth(width);
        html5Canvas.setHeight( height + "px" );
        html5Canvas.setCoordinateSpaceHeight(height);
        if(glContext != null)
        	glContext.viewport(0,0,width,height);
       
        ERSettings.DEVICE_TYPE = ERMobileView.EDeviceType.DT_WEB;
        ERSettings.PPI = ppi;
        m_ERView.Resize(0,0, _width, _height);
  
        // only draw once the canvas has a real size
        if(width > 0 && height > 0)
        {
        	// Any element with id EPVColorPickerPopup is removed on each resize to a real size.
        	Element e = Document.get().getElementById("EPVColorPickerPopup");
        	if(e != null)
        	{
            	jsConsoleLog("removing EPVColorPickerPopup");
        		e.getParentNode().removeChild(e);
        	}
        	// A child window where EPVWindowManager.isIE() is false, and that has no reports yet,
        	// copies each report's markup from the window manager into new widgets parked past the
        	// right edge.
        	if(reports.size()==0)
        	{
	        	if(!EPVWindowManager.isIE() && child )
	        	{
	        		ArrayList<HTML> templist = (ArrayList<HTML>) myWM.getReportsJS();
	        		ChannelControl(1234, 0, "got reports, size:"+templist.size());
	        		if(templist != null)
	        		{
		        		for(int i=0; i<templist.size();i++)
		        		{
		        			reportPanel = new HTML();
		        			reportPanel.setHTML(templist.get(i).getHTML());
		        			mainPanel.add(reportPanel);
		        			reports.add(reportPanel);
		        			jsConsoleLog(child+"ADDREPORT resizeCanvas:"+mainPanel.getOffsetWidth()+"|"+ERSettings.REPORT_AREA_WIDTH+"|"+reports.size());
		        			int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
		        			mainPanel.setWidgetLeftWidth( reportPanel, 100.0, PCT, rw, PX);
		        			mainPanel.setWidgetTopBottom( reportPanel, 0, PX, 0, PX);
		        			mainPanel.forceLayout();
		        			hostPanel.forceLayout();
		        		}
	        		}
	        	}
        	}
  
        	// Draws straight away instead of waiting for the next timer tick.
        	drawScene();
        }
	}
	
	public static native int getDoubleClickSpeed()/*-{
		return $wnd.double_click_speed;	
	}-*/;
	public static native String getEnableNonGl()/*-{
		return $wnd.enableNonGl;	
	}-*/;
	
	public static native int getReportAreaSize()/*-{
		return $wnd.report_area_size;	
	}-*/;
	/**
	 * If the enclosing window holds an element with id iFrame, the frame createChild builds, it is
	 * removed and 1 is returned; otherwise the parent's frame count is returned, or the history
	 * length when there is no parent. closeViewer uses the result to choose between going back and
	 * loading goBack.html.
	 */
	public static native int closeFromParent() /*-{
	  if (window.parent != null)
	  {
	    var myIFrame = window.parent.document.getElementById('iFrame');
	    if (myIFrame != null)
	    {
	      // close everything
	      myIFrame.parentNode.removeChild(myIFrame);
	      return 1;
	    }
	    else
	    {
	    	return window.parent.length;
	    }
	  }
	  else
	  {
		return window.history.length;
	  }
	}-*/;
	static String seriesToOpen = null;
	static String imageToOpen = "0";
	/**
	 * Query suffix appended to every report URL. onModuleLoad adds ParentSession and RefererHost,
	 * and a ParentSession response header in LoadStudyHTTP replaces the whole string.
	 */
	static String redirectParams = "";
	String docUID = null;
	/**
	 * 1 after a studyview history token, 0 after an imageview token; closeViewer uses it to decide
	 * whether History.back is enough.
	 */
	static int main_page = 1;
	/**
	 * In window 0 (isChild(0)) a viewer showing anything but a single tile in series select is
	 * only reset, so back first returns to study selection. From that state it closes: a child
	 * closes its own window, an embedded viewer calls the registered close handler, and a
	 * standalone one closes its parent window, removes its frame or navigates away.
	 */
	public static void closeViewer()
	{
		if(m_ERView.isChild(0))
		{
		if(!m_ERView.FIRST && (erdoc.NumStudies() > 0 && 
		(m_ERView.NumActiveTiles() != 1 ||
		((ERTileView)m_ERView.m_wTiles.Get(0)).m_DisplayMode != ERMobileView.EDisplayMode.DMSeriesSelect	))
		)
		{
			m_ERView.Reset();
			return;
		}
		// if child, close its own window
		if(child)
		{
			myWM.byebye();
			return;
		}
		
		// if not, close the screen and the parent
		if(!BASE_EMBEDDED)
			myWM.byebyeParent();
		
		if(BASE_EMBEDDED)
		{
			onClose();
			return;
		}
		
		// n comes from closeFromParent and a negative value stops here. Example: n 3 goes back; n
		// 2 goes back only when main_page is 0; n 2 with main_page 1, or n 1, loads goBack.html
		// instead.
		int n = closeFromParent();
		if(n < 0)
			return;
		// otherwise go back in history, or to the go-back page
		if( n>=2 && (n != 2 || main_page != 1 ))
		{
			History.back();
		}
		else
			Window.Location.assign(serverUrl + "/EPVWeb/goBack.html");
		}
		else
		{
			// Windows other than window 0 just reset their view.
			m_ERView.Reset();
			return;
		}
	}
	
	
	public static native String getUserName()/*-{
		return $wnd.userName;	
	}-*/;
	/**
	 * Created near the end of onModuleLoad; input handlers call Tickle on it on each up, wheel or
	 * touch end.
	 */
	static ERActivity activity = null;
	static String serverUrl = null;
	
	/**
	 * Fills layoutPanel edge to edge with mainPanel.
	 */
	public void AddToLayoutPanel(LayoutPanel layoutPanel) 
	{
		layoutPanel.add(mainPanel);
		layoutPanel.setWidgetLeftRight(mainPanel, 0, PX, 0, PX);
		layoutPanel.setWidgetTopBottom(mainPanel, 0, PX, 0, PX);
	}
	
	/**
	 * Guards onLogout against running twice until loadStudiesHttp clears it.
	 */
	private boolean loggedOut = false;
	private ArrayList<HTML> new_reports;
	/**
	 * Loads the settings named SYSTEM_DEFAULT, clears all studies and reports, and deactivates the
	 * window manager.
	 */
	public void onLogout()
	{
		if(loggedOut)
			return;
		clientLog("epservLogout "+loggedOut);
		ChannelControl(13, 0, "SYSTEM_DEFAULT");
		clearDoc();
		myWM.inactivateJS(true);		
		
		loggedOut = true;
	}
	/**
	 * Keeps each study whose UID appears as a substring of some URL in urls and removes the rest,
	 * together with the report at each removed study's nOrdinal. Matching is by substring, so any
	 * URL that merely contains the UID keeps the study.
	 */
	private void clearDocSelective(List<String> urls)
	{
    	ArrayList<ERStudy> del = new ArrayList<ERStudy>();
		for(int i=0;i<erdoc.NumStudies();i++)
		{
			String sid = erdoc.GetStudy(i).GetStudyUID();
			boolean found = false;
			String url = null;
			for(int j = 0; j<urls.size();j++)
			{
				url = urls.get(j);
				if(url.contains(sid))
				{
					found = true;
					break;
				}
			}
			if(found)
			{
				jsConsoleLog("found a study already in doc");
			}
			else
			{
				del.add(erdoc.GetStudy(i));
			}
		}
		for(int i=0;i<del.size();i++)
		{
			reports.remove(del.get(i).nOrdinal);
			erdoc.RemoveStudy(del.get(i));
			jsConsoleLog("study not found, removing study from doc");
		}
	}
	
	/**
	 * Position in list of the next study to resolve; new_doc collects the batch in URL order until
	 * it replaces erdoc's contents.
	 */
	private int study_index = 0;
	private ERDocClient new_doc = null;
	/**
	 * Loads a new set of study URLs, keeping studies already loaded. Studies found in erdoc by URL
	 * move into new_doc with their reports until the first missing one, which LoadStudyHTTP
	 * fetches; its response continues the same walk. When nothing needs fetching the batch is
	 * swapped in at once. Example: list [A, B, C] with A and B loaded copies A and B, sets
	 * study_index to 2 and requests C.
	 */
	public void loadStudiesHttp(List<String> studyURLs)
	{
		loggedOut = false;
		// hide an open report immediately
		if(report_open != -1)
		{
			HideReportInstant(report_open);
		}

		// The window manager and the local view both return to series selection before the
		// document changes.
		myWM.SeriesSelectorViewJS();
		m_ERView.SeriesSelectorView();
	
		clientLog("loadStudiesHttp(list)  "+studyURLs.size());
		// remove studies that are not in the new list
		clearDocSelective(studyURLs);
		jsConsoleLog("loadStudiesHttp(list) after clear "+studyURLs.size());
		// An empty list only clears; clearDocSelective has already removed every study.
		if(studyURLs.size() == 0)
			return;
		
		myWM.m_bParentClosing = false;

		// store url list
		list = studyURLs;
		
		study_index = 0;
		new_doc = new ERDocClient();
		new_reports = new ArrayList<HTML>();
		
		String studyURL = studyURLs.get(study_index);
		ERStudy study = erdoc.GetStudyUrl(studyURL);
		// reuse already loaded studies; stops on the first one that is not loaded
		while(study != null && study_index <= list.size())
		{
			jsConsoleLog("found a study in the old doc, adding it to the new");
			// add old study
				int old_ord = study.nOrdinal;
			new_doc.AddStudy(study);
			
			// carry its report over
			jsConsoleLog("getting old report index:"+old_ord);
			// The report is taken from the old list by the ordinal the study had in erdoc, read
			// before the study is added to new_doc.
			new_reports.add(reports.get(old_ord)); 
			jsConsoleLog("added old report to index:"+(new_reports.size()-1));
			
			study_index++;
			if(study_index < list.size())
			{
				studyURL = studyURLs.get(study_index);
				study = erdoc.GetStudyUrl(studyURL);
			}
			else
			{
				study = null;
			}
		}
		
		// Every URL was already loaded: erdoc is emptied and refilled from new_doc in list order,
		// new_reports replaces reports, and loading ends without any request.
		if(study_index >= list.size())
		{
			erdoc.GetFingerprint();
		
			while(erdoc.NumStudies() > 0)
			{
				erdoc.RemoveStudyRefOnly(erdoc.GetStudy(0));
			}
			for(int i=0; i<new_doc.NumStudies();i++)
			{
				erdoc.AddStudy(new_doc.GetStudy(i));
			}
			jsConsoleLog("replacing old reportlist with new: "+new_reports.size()+"->"+reports.size());
			reports = new_reports;
			
			m_ERView.Loading(false);
			// Only an embedded parent where EPVWindowManager.isIE() is true hands the batch string
			// to its child windows.
			if(!child && EPVWindowManager.isIE() && BASE_EMBEDDED)
				myWM.loadDocChildren(getEPServBatchUrl());
		}
		else
		{
			jsConsoleLog("loadStudyHttp"+studyURL);
			LoadStudyHTTP(studyURL);
			jsConsoleLog("loadStudyHttpAFTER"+study_index);
		}
	}
	
	
	/**
	 * Entry for a batch handed over by another window, ignored until onModuleLoad has finished.
	 * The batch is split on |: u1|u2|u3 gives three URLs, and a string without | gives one.
	 */
	public void loadStudiesHttpChild(String batchStr)
	{
		if(!moduleLoaded)
		{
			clientLog("don't tell me what to load");
			return;
		}
		// split the '|' separated batch of study urls
		list = new ArrayList<String>();
		while(batchStr.indexOf("|") != -1)
		{
			list.add(batchStr.substring(0,batchStr.indexOf("|")));
			batchStr = batchStr.substring(batchStr.indexOf("|")+1);
		}
		list.add(batchStr);
		
		loadStudiesHttp(list);
	}
	// end of study loading
	List<String> list = null;
	/**
	 * Empties the document: ToggleReport with report_open hides an open report and ignores -1,
	 * then every study is removed, erdoc is marked changed, the reports list is cleared and the
	 * view shows its loading state. A parent where EPVWindowManager.isIE() is true first tells its
	 * child windows to clear.
	 */
	public void clearDoc() 
	{
		// force child closure (for IE)
		if(!child && EPVWindowManager.isIE())
			myWM.clearDocChildren();
		
		jsConsoleLog("clearDoc()");
		// close the open report first
		ToggleReport(report_open);
		
		while(erdoc.NumStudies() > 0)
		{
			String id = erdoc.GetStudy(0).GetStudyUID();
			erdoc.RemoveStudy(erdoc.GetStudy(0));
			jsConsoleLog("removed:"+id);
		}
		erdoc.Changed();
		
		// clear reports
		reports.clear();
	
		//clear tile statuses
		m_ERView.Reset();
		// display Loading...
		m_ERView.Loading(true);
		 
		//Force GC
		System.gc();
	
	}
	public static native String getDynamicHelpEnabled()/*-{
		return $wnd.dynamicHelpEnabled;	
	}-*/;

	public static boolean BASE_EMBEDDED = false;
	
	public boolean pointer;
	
	
	/**
	 * One active pointer: the browser's pointer id, the current x/y, and px/py from before its
	 * last move, which stay 0 until it first moves.
	 */
	public class Pointerdata
	{
		int id;
		int x;
		int y;
		int px;
		int py;
	}
	/**
	 * Active pointers in press order; pdown adds, pmove updates and pup removes by id.
	 */
	static ArrayList<Pointerdata> pointers = new ArrayList<Pointerdata>();
	
	/**
	 * Mouse-style half of a pointer press; while the layouts panel is open the press only closes
	 * it. Buttons 1 and 2 are swapped, so right arrives as 1 and left as 0, the same values
	 * onMouseDown derives from getNativeButton() - 1.
	 */
	public void pdownm(int button, int x, int y)
	{
		if(m_bLoggedOut)
			return;
		
		if(bShowLayouts)
		{
			HideLayoutsPanel();
			return;
		}
		// swap right and middle buttons
		if(button == 2)
			button = 1;
		else if(button == 1)
			button = 2;
		m_ERView.onMouseDown(x,y,button);
	}
	
	/**
	 * Adds the new pointer and sends a touch begin listing every active pointer, not just the new
	 * one; a second finger therefore produces n = 2.
	 */
	public void pdown(int id, int x, int y)
	{
		if(m_bLoggedOut)
			return;
		if(bShowLayouts)
		{
			HideLayoutsPanel();
			return;
		}
		
		
		Pointerdata newp = new Pointerdata();
		newp.id = id;
		newp.x = x;
		newp.y = y;
		pointers.add(newp);
		
		// Transform into ERTileEvent
		ERTouchEvent te = m_ERView.getTouchEvent();
		
		te.n = pointers.size();
		for(int i = 0; i<te.n;i++)
		{
			te.x[i] = pointers.get(i).x;
			te.y[i] = pointers.get(i).y;
		}
		
		// dispatch
		m_ERView.onTouchBegin(te);
	}
	
	/**
	 * During a move, any button other than -1 is first reported as a press at the new point, then
	 * the move itself is sent with the swapped button.
	 */
	public void pmovem(int button, int x, int y)
	{
		if(m_bLoggedOut)
			return;
		if(button == 2)
			button = 1;
		else if(button == 1)
			button = 2;
		if(button != -1)
			m_ERView.onMouseDown(x,y,button);
		m_ERView.onMouseMove(x,y,button);
	}
	/**
	 * Shifts the moving pointer's x/y into px/py before storing the new point, then sends te with
	 * every active pointer's current position and pte with their previous ones. An unknown id
	 * updates nothing, yet both events are still sent.
	 */
	public void pmove(int id, int x, int y)
	{
		if(m_bLoggedOut)
			return;
		for(int i = 0; i<pointers.size();i++)
		{
			if(pointers.get(i).id == id)
			{
				pointers.get(i).px = pointers.get(i).x;
				pointers.get(i).py = pointers.get(i).y;
				pointers.get(i).x = x;
				pointers.get(i).y = y;
				break;
			}
		}
		
		// Transform into ERTileEvent
		ERTouchEvent te = m_ERView.getTouchEvent();
		te.n = pointers.size();
		for(int i = 0; i<te.n;i++)
		{
			te.x[i] = pointers.get(i).x;
			te.y[i] = pointers.get(i).y;
		}
		
		// Transform into ERTileEvent
		ERTouchEvent pte = m_ERView.getTouchEvent();
		pte.n = pointers.size();
		for(int i = 0; i<pte.n;i++)
		{
			pte.x[i] = pointers.get(i).px;
			pte.y[i] = pointers.get(i).py;
		}
		
		
		// dispatch
		m_ERView.onTouchMove(te,pte);
	}
	
	/**
	 * Activity is recorded before the layouts check, so a release counts as activity even when the
	 * open panel swallows it.
	 */
	public void pupm(int button, int x, int y)
	{
		if(m_bLoggedOut)
			return;
		activity.Tickle();
		if(bShowLayouts)
		{
			HideLayoutsPanel();
			return;
		}
		if(button == 2)
			button = 1;
		else if(button == 1)
			button = 2;
		m_ERView.onMouseUp(x,y,button);
		
	}
	
	/**
	 * Removes the pointer by id and sends a one-point touch end at the release position; an
	 * unknown id removes nothing but the end is still sent.
	 */
	public void pup(int id, int x, int y)
	{
		if(m_bLoggedOut)
			return;
		activity.Tickle();
		if(bShowLayouts)
		{
			HideLayoutsPanel();
			return;
		}
		
		// remove from array
		for(int i = 0; i<pointers.size();i++)
		{
			if(pointers.get(i).id == id)
			{
				pointers.remove(i);
				break;
			}
		}
		
		// Transform into ERTouchEvent
		ERTouchEvent te = m_ERView.getTouchEvent();
		te.n = 1;
		te.x[0] = x;
		te.y[0] = y;
		
		// dispatch
		m_ERView.onTouchEnd(te);
		
	}
	
	/**
	 * Receives -deltaY * 10 from addIE11MouseWheel and divides by -40 with integer truncation.
	 * Example: deltaY 100 gives -1000 and then 25; deltaY 3 gives -30 and then 0, so very small
	 * wheel steps are dropped.
	 */
	public void ie_wheel(int delta, int x, int y)
	{
		if(m_bLoggedOut)
			return;
		jsConsoleLog("ie_wheel: delta:"+delta+" x:"+x+" y:"+y);
        activity.Tickle();
		if(bShowLayouts)
			HideLayoutsPanel();
		if(m_ERView!=null)
			m_ERView.onMouseWheel(0, delta/-40,x,y);
	}
	
	/**
	 * Replaces the canvas element's onmousewheel property, forwarding the scaled deltaY and offset
	 * coordinates to ie_wheel.
	 */
	private static native void addIE11MouseWheel( EPVWebViewer me, Element hostCanvas ) /*-{
		hostCanvas.onmousewheel = function ( evt )
		{
			me.@com.calretro.epvweb.client.EPVWebViewer::ie_wheel(III)(-evt.deltaY*10,evt.offsetX,evt.offsetY);
		};
	}-*/;
	/**
	 * Each down, move and up listener, under the standard and the prefixed event names, calls the
	 * mouse-style method and then the pointer-style method and cancels the browser default; plain
	 * mousemove and the cancel events are only cancelled.
	 */
	private static native void addPointerHandlers( EPVWebViewer me, Element hostCanvas ) 
	/*-{
    hostCanvas.addEventListener( "pointerdown", function ( evt )
    {
    	 evt.preventDefault();
    	 evt.stopPropagation();
    	 me.@com.calretro.epvweb.client.EPVWebViewer::pdownm(III)(evt.button, evt.offsetX, evt.offsetY);
    	 me.@com.calretro.epvweb.client.EPVWebViewer::pdown(III)(evt.pointerId, evt.offsetX, evt.offsetY);
    	 return false;                 
    }, false );
    
    hostCanvas.addEventListener( "pointermove", function ( evt )
    {
    	 evt.preventDefault();
    	 evt.stopPropagation();
    	 me.@com.calretro.epvweb.client.EPVWebViewer::pmovem(III)(evt.button,evt.offsetX,evt.offsetY);
    	 me.@com.calretro.epvweb.client.EPVWebViewer::pmove(III)(evt.pointerId, evt.offsetX, evt.offsetY);
    	 return false;                 
    }, false );
    
    hostCanvas.addEventListener( "pointerup", function ( evt )
    {
   	 evt.preventDefault();
   	 evt.stopPropagation();
	 me.@com.calretro.epvweb.client.EPVWebViewer::pupm(III)(evt.button,evt.offsetX,evt.offsetY);
   	 me.@com.calretro.epvweb.client.EPVWebViewer::pup(III)(evt.pointerId, evt.offsetX,evt.offsetY);
	 return false;                 
 	}, false ); 
    
    hostCanvas.addEventListener( "onmspointerdown", function ( evt )
    {
   	 evt.preventDefault();
   	 evt.stopPropagation();
   	 me.@com.calretro.epvweb.client.EPVWebViewer::pdownm(III)(evt.button, evt.offsetX, evt.offsetY);
   	 me.@com.calretro.epvweb.client.EPVWebViewer::pdown(III)(evt.pointerId, evt.offsetX, evt.offsetY);
   	 return false;                 
    }, false );
    
    hostCanvas.addEventListener( "onmspointermove", function ( evt )
    {
   	 evt.preventDefault();
   	 evt.stopPropagation();
   	 me.@com.calretro.epvweb.client.EPVWebViewer::pmovem(III)(evt.button,evt.offsetX,evt.offsetY);
   	 me.@com.calretro.epvweb.client.EPVWebViewer::pmove(III)(evt.pointerId, evt.offsetX, evt.offsetY);
   	 return false;                 
    }, false );
    
    hostCanvas.addEventListener( "onmspointerup", function ( evt )
    {
  	 evt.preventDefault();
  	 evt.stopPropagation();
	 me.@com.calretro.epvweb.client.EPVWebViewer::pupm(III)(evt.button,evt.offsetX,evt.offsetY);
  	 me.@com.calretro.epvweb.client.EPVWebViewer::pup(III)(evt.pointerId, evt.offsetX,evt.offsetY);
	 return false;                 
	}, false ); 
    
    hostCanvas.addEventListener( "mousemove", function ( evt )
    {
    	 evt.preventDefault();
    	 evt.stopPropagation();
    	 return false;                 
   }, false );
    
    hostCanvas.addEventListener( "pointercancel", function ( evt )
    {
   	 evt.preventDefault();
   	 evt.stopPropagation();
   	 return false;                 
    }, false );
    

    hostCanvas.addEventListener("MSPointerDown", function(evt)
    {
        evt.preventDefault();
        evt.stopPropagation();
        me.@com.calretro.epvweb.client.EPVWebViewer::pdownm(III)(evt.button, evt.offsetX, evt.offsetY);
	me.@com.calretro.epvweb.client.EPVWebViewer::pdown(III)(evt.pointerId, evt.offsetX, evt.offsetY);
        return false;
    }, false );
 
   hostCanvas.addEventListener("MSPointerMove", function(evt)
   {
       evt.preventDefault();
       evt.stopPropagation();
       me.@com.calretro.epvweb.client.EPVWebViewer::pmovem(III)(evt.button, evt.offsetX, evt.offsetY);
       me.@com.calretro.epvweb.client.EPVWebViewer::pmove(III)(evt.pointerId, evt.offsetX, evt.offsetY);
       return false;
   }, false );

   hostCanvas.addEventListener("MSPointerUp", function(evt)
   {
       evt.preventDefault();
       evt.stopPropagation();
       me.@com.calretro.epvweb.client.EPVWebViewer::pupm(III)(evt.button, evt.offsetX, evt.offsetY);
       me.@com.calretro.epvweb.client.EPVWebViewer::pup(III)(evt.pointerId, evt.offsetX, evt.offsetY);
       return false;
   }, false );

   hostCanvas.addEventListener("MSPointerCancel", function(evt)
   {
       evt.preventDefault();
       evt.stopPropagation();
       return false;
   }, false );
    
    
}-*/;
	
	/**
	 * True when the page URL carries cChild; set in onModuleLoad and read throughout to split
	 * child and parent behaviour.
	 */
	public static boolean child = false;
	/**
	 * Window manager created in onModuleLoad; most methods call it without a null check.
	 */
	public static EPVWindowManager myWM;
	
	
	public static Object array = null;
	/**
	 * Shows the stored array in an alert before returning it.
	 */
	public Object getArrayJava()
	{
		Window.alert("geting array:"+array+"|");
		return array;
	}
	private native String getArrayString(ArrayBuffer a)/*-{
	return $wnd.getArrayString(a);
	}-*/;
	private native Object createTestArray(EPVWebViewer epv)/*-{
	$wnd.createTestArray(epv);
	}-*/;
	private native void logArray(ArrayBuffer a)/*-{
	$wnd.logArray(a);
	}-*/;
	private native void alertArray(ArrayBuffer a)/*-{
	$wnd.alertArray(a);
	}-*/;
	private native Object getArray()/*-{
	return $wnd.array;
	}-*/;
	/**
	 * Appends an iframe with id iFrame to the body and stores its content window as the window
	 * manager's child_window; closeFromParent later looks for this id.
	 */
	private native void createChild(String url)/*-{
		var x = function (epv,url)
		{
			var my_iFrame = $doc.createElement('iframe');
			my_iFrame.setAttribute("src",url);
			my_iFrame.setAttribute("frameBorder","0");
			my_iFrame.setAttribute("APPLICATION","yes");
		    my_iFrame.setAttribute('id', 'iFrame');
		    my_iFrame.setAttribute('cookie', 'auth');
		    $doc.body.appendChild(my_iFrame);
		    return my_iFrame.contentWindow;
		}(this,url)
		this.myWM.child_window = x;
	}-*/;	
	private String myUrl = null;
	public String getUrl()
	{
		return myUrl;
	}	
	/**
	 * Joins list with |: [a, b, c] gives a|b|c, and a null or empty list gives NONE, which a child
	 * skips when it reads batchUrl. loadStudiesHttpChild splits the same format.
	 */
	public String getEPServBatchUrl()
	{
		if(list == null || list.isEmpty())
			return "NONE";
		String ret = "";
		for(int i = 0; i < list.size(); i++)
		{
			ret += list.get(i);
			if(i != list.size()-1)
				ret += "|";
		}
		return ret;
	}
	/**
	 * Asks the server for the user's settings, layout list, monitor setup and hanging layout in
	 * one call; a failure is ignored and the defaults stay.
	 */
	private void getUserData()
	{
		
		commsService.getUserData(EPVWindowManager.m_sBrowser, new AsyncCallback<EPVUserData>()
		{	
			@Override
			public void onFailure(Throwable caught) 
			{
			}
	
			@Override
			public void onSuccess(EPVUserData result) 
			{
				userDataRecieved(result);
			}
		});
	}
	/**
	 * Applies the reply in order: settings, layout names, monitor setup, then caches the hanging
	 * layout under COMPUTER_DEFAULT in ERSettings.LAYOUTS and hands it to the window manager.
	 */
	private void userDataRecieved(EPVUserData result)
	{
		settingsLoaded(result.settings);
		ERSettings.LAYOUTS_LIST = new ERArray<String>(result.list);
		myWM.setupLoaded(result.monitors);
		ERWebLayoutSetup setup = new ERWebLayoutSetup();
		setup.setLayouts(result.hanging.layouts);
		setup.setLayoutsDescs(result.hanging.layoutsDescs);
		ERSettings.LAYOUTS.put("COMPUTER_DEFAULT", setup);
		myWM.layoutRequest(setup);
	}
	public boolean m_bKeyImageViewMode = false;
	public void onLogin()
	{
		myWM.getLayoutRequest();
		getUserData();
	}
	/**
	 * Registers localized text for each library key; onModuleLoad calls it before the view is
	 * constructed.
	 */
	private void getLibLocalization()
	{
		ERLocalized.addResource(ERLocalized.layout_panel_title,Messages.EPVLIB_LAYOUT_PANEL_TITLE());
		ERLocalized.addResource(ERLocalized.toggle_layout_panel,Messages.EPVLIB_TOGGLE_LAYOUT_PANEL());
		ERLocalized.addResource(ERLocalized.back_close,Messages.EPVLIB_BACK_CLOSE());
		ERLocalized.addResource(ERLocalized.toggle_help,Messages.EPVLIB_TOGGLE_HELP());
		ERLocalized.addResource(ERLocalized.change_window_layout,Messages.EPVLIB_CHANGE_WINDOW_LAYOUT());
		ERLocalized.addResource(ERLocalized.toggle_settings_panel,Messages.EPVLIB_TOGGLE_SETTINGS_PANEL());
		ERLocalized.addResource(ERLocalized.toggle_fullscreen,Messages.EPVLIB_TOGGLE_FULLSCREEN());
		ERLocalized.addResource(ERLocalized.show_warning_messages,Messages.EPVLIB_SHOW_WARNING_MESSAGES());
		ERLocalized.addResource(ERLocalized.toggle_report_panel,Messages.EPVLIB_TOGGLE_REPORT_PANEL());
		ERLocalized.addResource(ERLocalized.create_annotations,Messages.EPVLIB_CREATE_ANNOTATIONS());
		ERLocalized.addResource(ERLocalized.toggle_series_linking,Messages.EPVLIB_TOGGLE_SERIES_LINKING());
		ERLocalized.addResource(ERLocalized.open_image,Messages.EPVLIB_OPEN_IMAGE());
		ERLocalized.addResource(ERLocalized.toggle_annotations,Messages.EPVLIB_TOGGLE_ANNOTATIONS());
		ERLocalized.addResource(ERLocalized.remove_study,Messages.EPVLIB_REMOVE_STUDY());
		ERLocalized.addResource(ERLocalized.open_study,Messages.EPVLIB_OPEN_STUDY());
		ERLocalized.addResource(ERLocalized.open_series,Messages.EPVLIB_OPEN_SERIES());
		ERLocalized.addResource(ERLocalized.remove_annotation,Messages.EPVLIB_REMOVE_ANNOTATION());
		ERLocalized.addResource(ERLocalized.clear,Messages.EPVLIB_CLEAR());
		ERLocalized.addResource(ERLocalized.back,Messages.EPVLIB_BACK());
		ERLocalized.addResource(ERLocalized.create_layout,Messages.EPVLIB_CREATE_LAYOUT());
		ERLocalized.addResource(ERLocalized.toggle_status_bar,Messages.EPVLIB_TOGGLE_STATUS_BAR());
		ERLocalized.addResource(ERLocalized.previous_message,Messages.EPVLIB_PREVIOUS_MESSAGE());
		ERLocalized.addResource(ERLocalized.next_message,Messages.EPVLIB_NEXT_MESSAGE());
		ERLocalized.addResource(ERLocalized.remove_message,Messages.EPVLIB_REMOVE_MESSAGE());
		ERLocalized.addResource(ERLocalized.pointer,Messages.EPVLIB_POINTER());
		ERLocalized.addResource(ERLocalized.free_region,Messages.EPVLIB_FREE_REGION());
		ERLocalized.addResource(ERLocalized.region_of_interest,Messages.EPVLIB_REGION_OF_INTEREST());
		ERLocalized.addResource(ERLocalized.hounsfield_value,Messages.EPVLIB_HOUNSFIELD_VALUE());
		ERLocalized.addResource(ERLocalized.measure_distance,Messages.EPVLIB_MEASURE_DISTANCE());
		ERLocalized.addResource(ERLocalized.measure_angle,Messages.EPVLIB_MEASURE_ANGLE());
		ERLocalized.addResource(ERLocalized.key_image,Messages.EPVLIB_OVERLAY_KEYIMAGE());
		ERLocalized.addResource(ERLocalized.custom,Messages.EPVLIB_OVERLAY_CUSTOM());
	}
	/**
	 * Installs exitFullscreen and requestFullscreen on the document for child windows: each is the
	 * first of the listed browser functions that exists, or else a fallback that flips the
	 * viewer's own full-screen state through setFullScreenStateEPV_JS and resets the zoom level.
	 */
	private native void addFullscreenMethods( EPVWebViewer epv ) /*-{
	$doc.exitFullscreen = (function( epv ) 
	{
	  return this.exitFullscreen ||
	         this.webkitExitFullscreen ||
	      this.mozExitFullscreen ||
	      this.msExitFullscreen ||
	      function(epv)
	      { 
	    	  console.log("request full");
	    	  epv.@com.calretro.epvweb.client.EPVWebViewer::setFullScreenStateEPV_JS(Lcom/calretro/epvweb/client/EPVWebViewer;)(epv);
	    	  @com.calretro.epvweb.client.EPVWebViewer::resetZoomLevel()();
	      };
	}(epv));
	$doc.requestFullscreen = (function(epv) 
	{
	  return this.requestFullscreen ||
	         this.webkitRequestFullscreen ||
	         this.mozRequestFullscreen ||
	         this.msRequestFullscreen ||
	         function(epv)
	         {
	        	 console.log("request full");
		      	 epv.@com.calretro.epvweb.client.EPVWebViewer::setFullScreenStateEPV_JS(Lcom/calretro/epvweb/client/EPVWebViewer;)(epv);
	      	     @com.calretro.epvweb.client.EPVWebViewer::resetZoomLevel()();
	         };
	}(epv));
	
	}-*/;
	/**
	 * Builds a document-level debug helper named omg. Messages are buffered until an element with
	 * id console exists, then appended with the buffer to the element with id debug; showDebug
	 * toggles that element between shown at 500 px and hidden. enabled returns false during setup
	 * and is switched to true at the end.
	 */
	private static native void enableDebug()/*-{
	$doc.omg = {};
    var t=$doc.omg;
    t.enabled=function(){return false};
    t.isShowing = 0;
    t.console = null;
    t.buffer="";
    t.debugImpl=function(msg,obj)
    {
      if (!t.enabled() || msg==null)
      {
        return;
      }
      t.init();
      var debugElt = $doc.getElementById("debug");
      if (t.console==null)
      {
        t.buffer+=msg;
        t.buffer+="<br>\n";
      }
      else
      {
        if ( debugElt != null)
        {
          var text=debugElt.innerHTML;
          if (t.buffer!="")
          {
            text+=t.buffer;
            t.buffer="";
          }
          text+=msg;
          text+="<br>\n";
          debugElt.innerHTML=text;
          if (t.console.scrollIntoView)
          {
            t.console.scrollIntoView();
          }
        }
      }
    };
    t.debug=function(msg)
    {
      t.debugImpl(msg,null);
    };
    t.init=function()
    {
      if ($doc.omg.console != null)
      {
        return;
      }
      $doc.omg.console=$doc.getElementById("console");
      if ($doc.omg.console != null)
      {
        t.buffer="";
      }
    };
    t.showDebug = function()
    {
      if (!t.enabled()) return;
      var debugElt = $doc.getElementById("debug");
      if (debugElt==null) return;
      t.debugImpl("showDebug");
      if ( $doc.omg.isShowing ==0)
      {
        debugElt.style.setProperty("display", "block", "important");
        debugElt.style.setProperty("height", "500px", "important");
        $doc.omg.isShowing = 1;
      }
      else
      {
        debugElt.style.setProperty("display", "none", "important");
        debugElt.style.setProperty("height", "0px", "important");
        $doc.omg.isShowing = 0;
      }
    };
    
    t.enabled=function(){return true};
	}-*/;
	/**
	 * The helper is installed only when the debug cookie equals true.
	 */
	private void checkDebug()
	{
		String d = Cookies.getCookie("debug");
		if ( "true".equals(d))
		{
			enableDebug();
		}
	}
	
	/**
	 * Startup in order: localization and child detection, key image mode, styles, view and window
	 * manager, panel tree, settings, study loading for this window's role, series and image
	 * selection from the URL, then the render loop and input handlers. The handler registration
	 * near the end uses html5Canvas, which resizeCanvas creates.
	 */
	public void onModuleLoad() 
	{	
		checkDebug();
		jsConsoleLog("web viewer starting up");
		
		getLibLocalization();
		// add fullscreen exit/request methods for children
		String sChild = Window.Location.getParameter("cChild");
		
		// A cChild parameter marks this page as a child window.
		if(sChild != null)
		{
			jsConsoleLog("adding fullscreen emthods");
			addFullscreenMethods( this );
			child = true;
		}
		String keyimage = Window.Location.getParameter("cKeyImage");
		if ( keyimage != null ) m_bKeyImageViewMode = true;
		// Key image mode is registered with the server by a parent, or by a child where
		// EPVWindowManager.isIE() is true; a failure falls back to normal mode.
		if(keyimage != null && (!child || EPVWindowManager.isIE())) 
		{
			commsService.setImageLimit(keyimage, 
						new AsyncCallback<Void>()
						{
							public void onFailure(Throwable caught) 
							{
								clientLog("Faliure in setting KeyImageMode "+caught.getMessage()+"\nswitching to normal mode");
								m_bKeyImageViewMode = false;
							}
					
							@Override
							public void onSuccess(Void result) 
							{
								clientLog("KeyImageMode set for image:"+Window.Location.getParameter("cKeyImage"));
							} 
						} );
		}

		
		if(isIE11())
		{
		}

		Resources.INSTANCE.epvwebCss().ensureInjected();
		Resources.INSTANCE.mainCss().ensureInjected();

        pointer = isPointer();
                
        serverUrl = Window.Location.getProtocol() + "//"
			+ Window.Location.getHost();
        
		myUrl = Window.Location.getHref();
		
		// The view is created before the capability test because closeViewer, called when the test
		// fails, reads m_ERView.
		m_ERView = new ERMobileView(this, BASE_EMBEDDED, EPVWindowManager.isHandheld());
	    
        if(!ERHostCaps.TestCaps())
        {
           closeViewer();
           return;
        }
       
        // sets up the window manager and its communications link
        myWM = new EPVWindowManager(this, child);
        // ChannelControl code 1234 logs; in a child it forwards through myWM, so it runs only
        // after myWM exists.
        ChannelControl(1234, 0, "myWM created");
        m_ERView.child = myWM.getID();
        
        if(EPVWindowManager.isHandheld() )
        	AddBaseWarning(ERStringResource.not_intended_for_diagnostic_use());
        
		m_ERView.setDynHelp(ERSettings.DYNAMIC_HELP); 
        
        //add Webgl panel
        webglPanel = new ERWebGLPanel("<div class=\"content\" id=\""+id+"\"></div>", this);
        webglPanel.setStyleName("contentHolder");
        
        // Panel tree: mainPanel fills the root, hostPanel fills mainPanel unless a side panel
        // narrows it, and webglPanel fills hostPanel; testLabel is a small overlay at the bottom
        // left.
        mainPanel = new LayoutPanel();
        mainPanel.getElement().setId("mainPanel");
        mainPanel.setStyleName("contentHolder");
        
        hostPanel = new LayoutPanel();
        hostPanel.getElement().setId("hostPanel");
        hostPanel.setStyleName("contentHolder");
        
        hostPanel.add(webglPanel);
        hostPanel.setWidgetLeftRight( webglPanel, 0, PX, 0, PX);
        hostPanel.setWidgetTopBottom( webglPanel, 0, PX, 0, PX);
        
        mainPanel.add(hostPanel);
        mainPanel.setWidgetLeftRight( hostPanel, 0, PX, 0, PX);
        mainPanel.setWidgetTopBottom( hostPanel, 0, PX, 0, PX);
        
        testLabel = new Label();
        testLabel.setText("");
        testLabel.setStyleName("overlay");
        hostPanel.add(testLabel);
        hostPanel.setWidgetLeftWidth( testLabel, 10, PX, 200, PX);
        hostPanel.setWidgetBottomHeight(testLabel, 10, PX, 60, PX);
        
        // add dynamic help
        help = new EPVWebHelp(this);
        
        // a child gets its settings from the parent
        if(child)
        	ChannelControl(16, 0, null);
        else if (!BASE_EMBEDDED)
        	getUserData();

        // Only windows that fetch studies themselves show the loading message.
        if(!child || EPVWindowManager.isIE())
        {
        loadingPanel = new HTMLPanel( 
        		"<span class=\"white\">" +
        		"<b>Loading study data...</b>" +
        		"</span>" );
        hostPanel.add( loadingPanel );
        hostPanel.setWidgetLeftWidth( loadingPanel, 20, PX, 300, PX);
        hostPanel.setWidgetTopHeight(loadingPanel, 20, PX, 50, PX);
        }
        
        AddToLayoutPanel(RootLayoutPanel.get());
        hostPanel.forceLayout();
        mainPanel.forceLayout();
        
        // Finally create the settings panel
        makeSettingsPanel();
        
        // hide the starting splash image
    	Element splash = Document.get().getElementById("Splash");
    	// The page must contain an element with id Splash.
    	splash.getStyle().setDisplay(Display.NONE);

        // If child, pair with wm
        if(child && !EPVWindowManager.isIE())
        {
			// A paired child shares the window manager's document instead of loading studies, then
			// opens either the layout given by cLayout and cDescs or the position given by
			// cStudyPOS, cSeriesID and cImageID.
			erdoc = (ERDocClient) myWM.getDocJS();
			erdoc.createHashMap(myWM.getID());
			m_ERView.Loading(false);
			String layout = Window.Location.getParameter("cLayout");
			String descs = Window.Location.getParameter("cDescs");
			if(layout != null)
			{
				descs = URL.decodePathSegment(descs);
				m_ERView.makeLayout(layout,descs);
			}
			else
			{
				String studyPOS = Window.Location.getParameter("cStudyPOS");
				String seriesID = Window.Location.getParameter("cSeriesID");
				String imageID = Window.Location.getParameter("cImageID");
				m_ERView.GoTo(studyPOS, seriesID, imageID);
			}
        }
        else
        {
			sch= new ERSchedulerST(10);
	        
	        // extract the study and create the doc
			docUID = Window.Location.getParameter("cStudy");
			if(BASE_EMBEDDED)
			{
				// an IE child loads the batch it was handed by the parent
				if (child && EPVWindowManager.isIE()) {
					// batchUrl uses the | format from getEPServBatchUrl; NONE means there is
					// nothing to load.
					String batchStr = Window.Location.getParameter("batchUrl");
					list = new ArrayList<String>();
					if(!batchStr.equals("NONE"))
					{
						while(batchStr.indexOf("|") != -1)
						{
							list.add(batchStr.substring(0,batchStr.indexOf("|")));
							batchStr = batchStr.substring(batchStr.indexOf("|")+1);
						}
						list.add(batchStr);
						
						loadStudiesHttp(list);
					}
				}
				else if (Window.Location.getParameter("cKI") == null) {
					
					// launched through IFACE with the study urls in the hash
					String url = Window.Location.getHash().substring(11);
					// The hash, minus its first 11 characters, must start with IFACE. Each
					// cStudyUrl= value runs to the next & or the end and is decoded three times
					// before the escapes for : / ? & = are replaced by hand. url is then cut 10
					// characters past the key, the length of cStudyUrl=, so the next search finds
					// the following key.
					if ( url.startsWith("IFACE") )
					{
						jsConsoleLog("handling request from IFACE");
						
						List<String> studyURLs = new ArrayList<String>();
						int s = 0;
						int e = 0;
						String tmp = null;
						while(url.contains("cStudyUrl="))
						{
							s = url.indexOf("cStudyUrl=");
							e = url.substring(s).indexOf("&");
							if(e == -1)
								tmp = url.substring(s+10);
							else
								tmp = url.substring(s+10, s+e);
							tmp = URL.decode(tmp);
							tmp = URL.decode(tmp);
							tmp = URL.decode(tmp);
							tmp = tmp.replaceAll("%3A", ":");
							tmp = tmp.replaceAll("%2F", "/");
							tmp = tmp.replaceAll("%3F", "?");
							tmp = tmp.replaceAll("%26", "&");
							tmp = tmp.replaceAll("%3D", "=");		
							studyURLs.add(tmp);
							
							url = url.substring(s+10);
						}
						// Without any cStudyUrl, the text after IFACE (5 characters) is used as
						// one study URL, but only if it contains cStudy=; otherwise the user is
						// told and sent back.
						if ( studyURLs == null || studyURLs.isEmpty())
						{
							// no cStudyUrl, the hash itself holds the study
							url = url.substring(5);
							if(! url.contains("cStudy="))
							{
								Window.alert("No studies have been specified.");
								History.back();
								return;
							}
							studyURLs.add(url);
						}
						reports.clear();
						loadStudiesHttp(studyURLs);	
					}
				}
				
			}
			else
			{
				// A cStudy parameter becomes one URL on this server; otherwise an earlier list or
				// the cStudyUrl parameters are loaded, and with none the user is told and sent
				// back.
				if(docUID != null && !docUID.isEmpty())
				{
					new_doc = new ERDocClient();
					String studyUrl = serverUrl + "/EPVWeb/epvweb/epv?cStudy="+docUID;
					jsConsoleLog("single study: "+studyUrl);
					List<String> studyURLs = new ArrayList<String>();
					studyURLs.add(studyUrl);
					loadStudiesHttp(studyURLs);
				}
				else
				{
					List<String> studyURLs;
					if(list != null)
					{
						studyURLs = list;
					}
					else
					{
						studyURLs = Window.Location.getParameterMap().get("cStudyUrl");
					}
			
					if ( studyURLs == null || studyURLs.isEmpty())
					{
						Window.alert("No studies have been specified.");
						History.back();
						return;
					}
					// we will nuke the old reports
					reports.clear();
					loadStudiesHttp(studyURLs);
				}
			}
			
			// A child where EPVWindowManager.isIE() is true has loaded its own studies above and
			// now applies the same layout or position parameters a paired child uses.
			if(child && EPVWindowManager.isIE()) 
			{
				String layout = Window.Location.getParameter("cLayout");
				String descs = Window.Location.getParameter("cDescs");
				if(layout != null)
				{
					descs = URL.decodePathSegment(descs);
					m_ERView.makeLayout(layout,descs);
				}
				else
				{
					String studyPOS = Window.Location.getParameter("cStudyPOS");
					String seriesID = Window.Location.getParameter("cSeriesID");
					String imageID = Window.Location.getParameter("cImageID");
					m_ERView.GoTo(studyPOS, seriesID, imageID);
				}
			}

        }
        
        {
        	// series/image to open from the launch parameters
        	String seriesID = Window.Location.getParameter("cSeriesID");
    		// cSeriesID and cImageID take precedence; cSeries and cImageNumber are the fallback
    		// names.
    		String imageID = Window.Location.getParameter("cImageID");
    		if(seriesID == null)
    		{
    			seriesID = Window.Location.getParameter("cSeries");
    			imageID = Window.Location.getParameter("cImageNumber");
    		}
    		
			if(seriesID == null)
			{
				// As a last resort the same keys are read from the hash after its first 11
				// characters, each value running to the next & or the end; cSeries= is 8
				// characters and cImageNumber= 13. Example: ...cSeries=7&cImageNumber=12 gives 7
				// and 12.
				String url = Window.Location.getHash().length() > 11 ? Window.Location.getHash().substring(11) : "";
				if(url.contains("cSeries="))
				{

					int tmp = url.indexOf("&", url.indexOf("cSeries="));
					seriesID = url.substring( url.indexOf("cSeries=") + 8, tmp == -1? url.length(): tmp);
					if(url.contains("cImageNumber="))
					{
						tmp = url.indexOf("&", url.indexOf("cImageNumber="));
						imageID  = url.substring( url.indexOf("cImageNumber=") + 13, tmp == -1? url.length(): tmp);
					}
				}
			}
        	m_ERView.GoTo(seriesID, imageID);
			String parentSession = Window.Location.getParameter("ParentSession");
			if (parentSession != null)
			{
				// These parameters are added to redirectParams and so reach every report URL built
				// later.
				redirectParams += "&ParentSession=";
				redirectParams += parentSession;
			}
			String refererHost = Window.Location.getParameter("RefererHost");
			if (refererHost != null)
			{
				redirectParams += "&RefererHost=";
				redirectParams += refererHost;
			}
        }
        
        if( m_bKeyImageViewMode )
        {
        	m_ERView.GoToKeyImage(keyimage);
        }
        
        activity = new ERActivity(serverUrl, this);
        jsConsoleLog("start() call");
        // start() begins the 50 ms timer; drawing still waits for a size and all 40 textures.
        start();
        // register the canvas input handlers
        html5Canvas.addMouseMoveHandler( this );
        html5Canvas.addMouseDownHandler( this );
        html5Canvas.addMouseUpHandler( this );
        html5Canvas.addMouseWheelHandler( this );
        html5Canvas.addTouchCancelHandler( this );
        html5Canvas.addTouchStartHandler( this );
        html5Canvas.addTouchEndHandler( this );
        html5Canvas.addTouchMoveHandler( this );
        html5Canvas.addDragOverHandler( this );
        html5Canvas.addDropHandler( this );
        html5Canvas.addDragEndHandler( this );
        html5Canvas.addDragLeaveHandler( this );
        html5Canvas.addMouseOutHandler( this );
        
        // new pointer events
        if (pointer)
        	addPointerHandlers(this, html5Canvas.getElement());
        
        // The IE11 wheel goes through the native onmousewheel hook, and onMouseWheel returns early
        // in that case, so each wheel step is handled once.
        if (isIE11())
            addIE11MouseWheel(this, html5Canvas.getElement());
        
        // onContextMenu cancels the browser menu so a right press on the canvas reaches the view.
        html5Canvas.addDomHandler( this, ContextMenuEvent.getType()	);

        // studyview sets main_page 1 and imageview followed by a number sets main_page 0; tokens
        // shorter than 9 characters throw on substring and are ignored by the catch.
        History.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
               String historyToken = event.getValue(); // Get the history token string
               String seriesToken;
               try
               {
	               if( historyToken.substring(0, 9).equals("studyview"))
	               {
	            	   SetStudyHeaderInfo();
	            	   main_page = 1;
	               }
	               if( historyToken.substring(0, 9).equals("imageview"))
	               {
		               seriesToken = historyToken.substring(9);
		               int seriesIndex = Integer.parseInt(seriesToken);
		               main_page = 0;
	               }
               }
               catch(IndexOutOfBoundsException e) 
               {
            	   
               }
           }
        });
		if(child)
		{
			clientLog("Hey, i'm child"+myWM.getID()+" and setting up hanging pairing");
			m_bChildStartupHanging =true;
			
		}
        // Set last, so loadStudiesHttpChild ignores batches that arrive during startup.
        moduleLoaded = true;

	}
	/**
	 * Records the body's initial size and wires a callback that resizes the canvas to the outer
	 * window size minus 16 px, also on orientation change, then calls it once.
	 */
	native void resizeHack() /*-{
		$doc.initialW = $doc.body.clientWidth; // Set initial width
		$doc.initialH = $doc.body.clientHeight; // Set initial height
		var thecallback = function()
				{
					var w = $wnd.outerWidth - 16;
					var h = $wnd.outerHeight;
					alert(w+"w x h"+h);
					this.@com.calretro.epvweb.client.EPVWebViewer::resizeCanvas(II)(w,h);
				};
		$wnd.attachEvent("onresize", thecallback);
		$wnd.addEventListener ("orientationchange", thecallback, false );// for android
		thecallback();// Initial call, to set initial size
	}-*/;
	
	private boolean moduleLoaded = false;
	
	/**
	 * study/image pair built by openKeyImage; imaRecieved reads the image part back out of it.
	 */
	String m_sGetImaCall = null;
	
	/**
	 * Set by openSeries and openKeyImage; the next layout load that misses the cache clears it and
	 * skips the server request.
	 */
	private boolean m_bTechViewCall = false;
	public void closeChildren()
	{
		myWM.closeChildren();
	}
	/**
	 * Opens one series from a URL of the form ...cStudy=S&authtoken...&cSeries=N, where cSeries
	 * must be last. Example: epv?cStudy=S1&authtoken=T&cSeries=9 gives S1 and 9. A study already
	 * in erdoc only switches series; otherwise the document is cleared and the study fetched, and
	 * the series request goes out without waiting for the reply.
	 */
	public void openSeries(String url)
	{
		// cancel a pending layout request
		if(myGetLayoutRequest != null)
		{
			myGetLayoutRequest.cancel();
			myGetLayoutRequest = null;
		}
		m_bTechViewCall = true;
		
		if(list != null)
		{
			// list becomes just this URL, so the load chain ends after one response.
			list.clear();
		}
		else
			list = new ArrayList<String>();
		
		list.add(url);
		clientLog("openSeries call: "+url);
		String studyID = url.substring(url.indexOf("cStudy=") + 7, url.indexOf("&authtoken"));
		String seriesID = url.substring( url.indexOf("cSeries=") + 8);
		
		clientLog("studyID:"+studyID);
		clientLog("imageID:"+seriesID);
		
		if(erdoc.GetStudy(studyID)!= null)
		{
			clientLog("we already have the study");
			myWM.openSeriesJS(seriesID);
		}
		else
		{
			clearDoc();

			new_doc = new ERDocClient();
			new_reports = new ArrayList<HTML>();
			LoadStudyHTTP(url);
			myWM.openSeriesJS(seriesID);
		}
	}
	
	/**
	 * Like openSeries for a key image URL: the study id runs from cStudy= to the first & in the
	 * URL, so cStudy= must come before it, and the image id is all text after cKI=. Example:
	 * epv?cStudy=S1&cKI=A.B stores S1/A.B in m_sGetImaCall and asks the view for B.
	 */
	public void openKeyImage(String url)
	{
		// cancel a pending layout request
		if(myGetLayoutRequest != null)
		{
			myGetLayoutRequest.cancel();
			myGetLayoutRequest = null;
		}
		
		m_bTechViewCall = true;
		
		if(list != null)
		{
			list.clear();
		}
		else
			list = new ArrayList<String>();
		
		list.add(url);
			
		clientLog("KeyImage call: "+url);
		String studyID = url.substring(url.indexOf("cStudy=") + 7, url.indexOf("&"));
		String imageID = url.substring( url.indexOf("cKI=") + 4);
		
		m_sGetImaCall = studyID+"/"+imageID;
		
		// drop the prefix before the first '.'
		imageID = imageID.substring(imageID.indexOf(".")+1);
		
		clientLog("studyID:"+studyID);
		clientLog("imageID:"+imageID);
		
		if(erdoc.GetStudy(studyID)!=null)
		{
			// In key image mode a study already loaded is fetched again with cKC=true appended.
			if ( this.m_bKeyImageViewMode )
			{
				new_doc = new ERDocClient();
				new_reports = new ArrayList<HTML>();
				LoadStudyHTTP(url+"&cKC=true");
			}
			
			myWM.openKeyImageJS(imageID, this.m_bKeyImageViewMode );
		}
		else
		{
			// switch to key image mode
			this.m_bKeyImageViewMode = true;
			
			clearDoc();
			new_doc = new ERDocClient();
			new_reports = new ArrayList<HTML>();
			LoadStudyHTTP(url);
			
			myWM.openKeyImageJS(imageID, this.m_bKeyImageViewMode);
		}
	}
	
	
	/**
	 * URL-decodes each entry, then wraps each ERIma's annotations in its own ERImaLib, in the same
	 * order, for the requesting tile.
	 */
	final void imaRecieved2(ERTileView imaCaller, ArrayList<ERIma> result)
	{
		// decode all annotation comment stuff before send
		for(int i=0;i<result.size();i++)
		    result.get(i).urlDecode();	
		clientLog("EPVWebViewer:imaRecieved size:"+result.size());
		
		ERArray<ERImaLib> ima = new ERArray<ERImaLib>();
		for(int i=0;i<result.size();i++)
		{
			ERImaLib tima = new ERImaLib();
			tima.annotations = new ERArray<>(result.get(i).annotations);
			ima.add(tima);
		}
		clientLog("converted size:"+ima.size());
		imaCaller.parseImaList(ima);

	}
	/**
	 * Same conversion for a key image call; an empty result stops after decoding. The target image
	 * is the part of m_sGetImaCall after the first / and then after the first dot, matching what
	 * openKeyImage gave the view.
	 */
	private void imaRecieved(ArrayList<ERIma> result)
	{
		// decode all annotation comment stuff before send
		for(int i=0;i<result.size();i++)
		    result.get(i).urlDecode();	
		clientLog("EPVWebViewer:imaRecieved size:"+result.size());
		
		if(result.size() < 1)
			return;
		
		ERArray<ERImaLib> ima = new ERArray<ERImaLib>();
		for(int i=0;i<result.size();i++)
		{
			ERImaLib tima = new ERImaLib();
			tima.annotations = new ERArray<>(result.get(i).annotations);
			ima.add(tima);
		}
		clientLog("converted size:"+ima.size());
		String image = m_sGetImaCall.substring(m_sGetImaCall.indexOf("/")+1);
		image = image.substring( image.indexOf(".") +1 );
		
		
		m_ERView.imaRecieved(image, ima);
		
		m_ERView.GoToKeyImage(image);

	}
	private native String fuckgwtagain(Response response)/*-{
		return response.text;
	}-*/;
	// creates and sends the http request to load a study
	void LoadStudyHTTP(String studyURL) {
		LoadStudyHTTP(studyURL, true);
	}

	/**
	 * Fetches one study's XML with GET and, on success, adds it to new_doc, creates its report
	 * iframe and continues down list from study_index: loaded studies are carried over without a
	 * request, the next missing one is fetched recursively, and after the last the batch replaces
	 * erdoc's contents. Callers must have set list, study_index, new_doc and new_reports. Alerts
	 * end in 101 (send failed), 102 (network error), 103 (empty body) or 104 (non-200 status).
	 */
	void LoadStudyHTTP(String studyURL, boolean addParams) {
		try {
			// addParams percent-encodes the URL; redirect targets from TargetURL are sent as
			// received.
			RequestBuilder builder = new RequestBuilder(RequestBuilder.GET,
					addParams ? URL.encode(studyURL) : studyURL);

			builder.sendRequest(null, new RequestCallback() {
				@Override
				public void onError(Request req, Throwable exception) {
					Window.alert(ERStringResource.webviewer_network_error()
							+ " 102" + "\n" + studyURL);
					m_ERView.Loading(false);
				}

				@Override
				public void onResponseReceived(Request req, Response response) {
					if (200 == response.getStatusCode()) // http status OK
					{
						// check for redirect
						String redirUrl = response.getHeader("TargetURL");
						// A TargetURL header naming a different URL is followed instead of using
						// this body; the same URL is not followed, so a self-redirect cannot loop.
						if (redirUrl != null && redirUrl.length() > 0
								&& !redirUrl.equals(studyURL)) {
							LoadStudyHTTP(redirUrl, false);
							return;
						}

						// ThisUrl, when present, replaces the URL recorded with the study and the
						// host used for its report.
						String newURL = response.getHeader("ThisUrl");
						String parentSession = response.getHeader("ParentSession");
						if (parentSession != null)
							redirectParams = "&ParentSession=" + parentSession;

						if(newURL != null)
						jsConsoleLog("newURL: "+ newURL);
						String studyURL2 = newURL != null ? newURL : studyURL;

						String studyXML = response.getText();
						if (studyXML != null && !studyXML.isEmpty()) {
							// A body of keyimagemodeoff ends the load without adding a study or
							// advancing study_index.
							if(studyXML.equals("keyimagemodeoff"))
							{
								return;
							}
							AddStudyXML(studyXML, studyURL2, new_doc);
							clientLog("Added study fromXML");
							String reportUrl = "";
							jsConsoleLog("studyUrl:"+studyURL);
							if(studyURL == "dud")
								reportUrl = serverUrl + "/cases/reportview.jsp?isWebViewer=true&cGr="
									+new_doc.GetStudy(new_doc.NumStudies()-1).GetStudyUID()
									+redirectParams;
							else 
							{
								// report is served from the study's host
								reportUrl = studyURL2.startsWith("https")
										? studyURL2.substring(0,
												studyURL2.indexOf('/', 8))
										: studyURL2.substring(0, studyURL2
												.indexOf('/', 7));
							
								reportUrl +=
									"/cases/reportview.jsp?isWebViewer=true&cGr="
									+new_doc.GetStudy(new_doc.NumStudies()-1).GetStudyUID()
									+redirectParams;
							}
							jsConsoleLog("getting report: "+reportUrl+" new_doc:"+new_doc+" studycount:"+new_doc.NumStudies());
							for(int i=0;i < new_doc.NumStudies();i++)
								jsConsoleLog("study"+i+" id:"+new_doc.GetStudy(i).GetStudyUID());
							reportPanel = new HTML(
									"<iframe style=\"width:100%; height:100%;\" src=\""
											+ SafeHtmlUtils.htmlEscape(reportUrl)
												 + "\"></iframe>");

							// Devices matching EPVWindowManager.isIDevice() get the reportPanel
							// style name.
							if (EPVWindowManager.isIDevice())
								reportPanel.setStyleName("reportPanel");
							mainPanel.add(reportPanel);

							new_reports.add(reportPanel);
							jsConsoleLog("added new report to new_reports index: "+(new_reports.size()-1));
							// Where EPVWindowManager.isIE() is false the report is also handed to
							// the window manager.
							if(!EPVWindowManager.isIE())
								myWM.addReportJS(reportPanel);
							
							jsConsoleLog(child+"ADDREPORT onResponseReceived:"+mainPanel.getOffsetWidth()+"|"+ERSettings.REPORT_AREA_WIDTH+"|"+reports.size());
							int rw = mainPanel.getOffsetWidth()
									* ERSettings.REPORT_AREA_WIDTH / 100;
							mainPanel.setWidgetLeftWidth(reportPanel, 100.0,
									PCT, rw, PX);
							mainPanel.setWidgetTopBottom(reportPanel, 0, PX, 0,
									PX);
							mainPanel.forceLayout();
							hostPanel.forceLayout();
							// continue with the next study of the list
							study_index++;
							
							// Last URL reached: the same swap as in loadStudiesHttp.
							if(study_index >= list.size())
							{
								// replace the old doc content with the new one
								erdoc.GetFingerprint();
						
						    	while(erdoc.NumStudies() > 0)
						    		erdoc.RemoveStudyRefOnly(erdoc.GetStudy(0));
						    	for(int i=0; i<new_doc.NumStudies();i++)
						    		erdoc.AddStudy(new_doc.GetStudy(i));
								jsConsoleLog("replacing old reportlist with new: "+new_reports.size()+"->"+reports.size());
								reports = new_reports;
								// turnoff loading bar
								m_ERView.Loading(false);

								if(!child && EPVWindowManager.isIE() && BASE_EMBEDDED)
									myWM.loadDocChildren(getEPServBatchUrl());
							}
							else
							{
								String studyURL_RO = list.get(study_index);
								ERStudy study = erdoc.GetStudyUrl(studyURL_RO);
								if(study == null)
									jsConsoleLog("didn't find study in old doc "+study_index);
								// Following studies already in erdoc are carried over exactly as
								// loadStudiesHttp does before its first request.
								while(study != null && study_index <= list.size())
								{
									jsConsoleLog("found a study in the old doc, adding it to the new "+study_index);
									// add old study
									int old_ord = study.nOrdinal;
									new_doc.AddStudy(study);
									
									// carry its report over
									jsConsoleLog("getting old report index:"+old_ord);
									new_reports.add(reports.get(old_ord)); 
									jsConsoleLog("added old report to index:"+(new_reports.size()-1));
									
									study_index++;
									if(study_index < list.size())
									{
										studyURL_RO = list.get(study_index);
										study = erdoc.GetStudyUrl(studyURL_RO);
									}
									else
									{
										study = null;
									}
									if(study == null)
										jsConsoleLog("didn't find study in old doc "+study_index);
								}
								
								// Either the carried-over studies finish the list and the batch is
								// swapped in, or the next missing study is requested and its
								// response resumes this walk.
								if(study_index >= list.size())
								{
									// replace the old doc content with the new one
							    	while(erdoc.NumStudies() > 0)
							    		erdoc.RemoveStudyRefOnly(erdoc.GetStudy(0));
							    	for(int i=0; i<new_doc.NumStudies();i++)
							    		erdoc.AddStudy(new_doc.GetStudy(i));
									
									jsConsoleLog("replacing old reportlist with new: "+new_reports.size()+"->"+reports.size());
									reports = new_reports;
									
									// turnoff loading bar
									m_ERView.Loading(false);
									
									if(!child && EPVWindowManager.isIE() && BASE_EMBEDDED)
										myWM.loadDocChildren(getEPServBatchUrl());
								}
								else
								{								
									jsConsoleLog("loadStudyHttp"+studyURL_RO);
									LoadStudyHTTP(studyURL_RO);
									jsConsoleLog("loadStudyHttpAFTER"+study_index);
								}
							}
							
						} else { // empty reply
							Window.alert(ERStringResource
									.webviewer_network_error()
									+ " 103"
									+ "\n"
									+ studyURL);

						}
					}
					else
					{ Window.alert(ERStringResource.webviewer_network_error()+" 104"+"\n"+studyURL); m_ERView.Loading(false);}
				}
			});
		} catch (RequestException e) {
			Window.alert(ERStringResource.webviewer_network_error() + " 101"
					+ "\n" + studyURL);
		}
	}// END STUDY LOAD

	void SetStudyHeaderInfo() {
	}

	/**
	 * Pushes an imageview<n> history token, which the handler in onModuleLoad turns into main_page
	 * 0.
	 */
	static void ToImageView(int nSelection) {
		History.newItem("imageview" + nSelection);
	}
	
	static void ToStudyView() {
		History.back();
	}

	static int dragstate = 0;
	static int[]prevx = {-1,-1};
	static int[]prevy = {-1,-1};
	
	/**
	 * Handlers registered by an embedding host; onClose, onFullScreen and onSessionExpired do
	 * nothing while their handler is unset.
	 */
	private static CloseHandler 	m_closeHandler;
	private static SessionExpiredHandler m_sessionExpiredHandler;
	private static FullScreenHandler    m_fullScreenHandler;
	private static HelpHandler 		m_helpHandler;
	private static String[] buildInfo = new String[8];
	
	// mouse button state
	boolean bLeftMouseDown = false;
	boolean bRightMouseDown = false;
	boolean bMiddleMouseDown = false;
	ERTileView pInteractedTile;
	
	public static void onClose() {
		if(m_closeHandler != null) {
			m_closeHandler.onClose();
		}
	}
	public static void onFullScreen()
	{
		if(m_fullScreenHandler != null) 
		{	
			m_fullScreenHandler.onFullScreenStateChange();
		}
	}
	
	/**
	 * Tries a full-screen request only when isFullScreenSupportEnabled reports true, on the
	 * element with id contentholder rather than elem; otherwise returns false.
	 */
	public native boolean requestFullScreen(Node elem) /*-{
	  var hasFullscreen = this.@com.calretro.epvweb.client.EPVWebViewer::isFullScreenSupportEnabled()();
	  if ( hasFullscreen == true )
	  {
		  var elem = $doc.getElementById("contentholder");
	    var q = [elem.mozRequestFullScreen, elem.webkitRequestFullScreen, elem.msRequestFullscreen, elem.requestFullscreen ];
	    for(var e in q)
	    {
	    	if( e != undefined)
	    	{ e.call( elem, Element.ALLOW_KEYBOARD_INPUT ); return true;}
	    }
	  }
	  return false;
	}-*/;

	public native boolean cancelFullScreen(Node elem) /*-{
	  	var hasFullscreen = this.@com.calretro.epvweb.client.EPVWebViewer::isFullScreenSupportEnabled()();
		var q = [$doc.cancelFullScreen, $doc.webkitCancelFullScreen, $doc.mozCancelFullScreen,$doc.msCancelFullscreen, $doc.exitFullscreen ];
		for(var e in q)
		{
			if( e != undefined)
			{ e.call( $doc);return true;}
		}
		return false;
	}-*/;
	
	/**
	 * Returns false.
	 */
	public native boolean isFullScreenSupportEnabled() /*-{
	  var b = [$doc.cancelFullScreen, $doc.webkitCancelFullScreen, $doc.mozCancelFullScreen, $doc.msCancelFullscreen, $doc.exitFullscreen ];

	  return false;
	}-*/;
	
	/**
	 * Reads the viewer's own full-screen flag from a function on the host page.
	 */
	public native static boolean isFullScreenEPV() /*-{
		return $wnd.isFullScreenEPV();
	}-*/;
	
	/**
	 * Flips the view's full-screen state against the host flag and schedules a resize; takes the
	 * instance explicitly for calls from the fallbacks installed by addFullscreenMethods.
	 */
	public void setFullScreenStateEPV_JS( EPVWebViewer me)
	{
		jsConsoleLog("setFullScreenState()");
		me.fullscreen(!isFullScreenEPV());
		me.fireResizeEvent();
	}
	public void setFullScreenStateEPV()
	{
		jsConsoleLog("setFullScreenState()");
		fullscreen(!isFullScreenEPV());
		fireResizeEvent();
	}
	/**
	 * scheduleFinally runs resizeEvent after the current event handler finishes, so it sees the
	 * layout changes made in that handler.
	 */
	public void fireResizeEvent()
	{
	    Scheduler.get().scheduleFinally(new ScheduledCommand()
	    {
			@Override
			public void execute() 
			{
				resizeEvent();
			}
	    });
	}
	public void toggleFullscreenForChildJS()
	{
		jsConsoleLog("toggleFullscreenForChildJS()");
	}
	
	/**
	 * Falls back to setFullScreenStateEPV whenever the browser cancel or request returns false or
	 * support is reported off; since isFullScreenSupportEnabled returns false, that fallback runs
	 * on every call. A resize is scheduled at the end either way, on top of the one the fallback
	 * schedules.
	 */
	public void toggleFullscreenForChild()
	{
		jsConsoleLog("toggleFullsreenForCHild()"+isFullScreenEPV());
		if (isFullScreenEPV())
		{
			if( !cancelFullScreen(hostPanel.getElement()) || !isFullScreenSupportEnabled()) 
			{	
				setFullScreenStateEPV();
			}
		}
		else
		{
			if( !requestFullScreen(hostPanel.getElement()) || !isFullScreenSupportEnabled() )
			{ 
				setFullScreenStateEPV();
			}
		}
		fireResizeEvent();
	}
	
	public static void onSessionExpired() {
		if(m_sessionExpiredHandler != null) {
			m_sessionExpiredHandler.onSessionExpired();
		}
	}
	
	public static void onHelpCall() {
		m_helpHandler.onHelpCall();	
	}
	
	public static void setOnCloseHandler(CloseHandler closeHandler) {
		m_closeHandler = closeHandler;
	}
	
	public static void setOnSessionExpiredHandler(SessionExpiredHandler sessionExpiredHandler) {
		m_sessionExpiredHandler = sessionExpiredHandler;
	}
	
	public static void setOnFullScreenHandler(FullScreenHandler fsHandler) {
		m_fullScreenHandler = fsHandler;
	}

	
	public static void setHelpHandler(HelpHandler hHandler) {
		m_helpHandler = hHandler;
	}	
	
	// Handler Implementations
	
	// suppress the browser context menu on right click
	@Override
	public void onContextMenu(ContextMenuEvent event) {
		event.preventDefault();
	}

	public void onDoubleClick(DoubleClickEvent event)
	{
		event.preventDefault();
	}
	
	/**
	 * Cancelling dragover is what lets the canvas accept a drop; tile 0 is tinted while the drag
	 * is over it.
	 */
	public void onDragOver(DragOverEvent event)
	{
		if(m_bLoggedOut)
			return;
		m_ERView.tiles[0].setBackground(DRAGOVER_BGCOLOR);
		event.preventDefault();
	}
	public void onDragEnd(DragEndEvent event){
		if(m_bLoggedOut)
			return;
		m_ERView.tiles[0].setBackground(ERSettings.BACKGROUND_COLOR);
		event.preventDefault();
	}
	public void onDragLeave(DragLeaveEvent event)
	{
		if(m_bLoggedOut)
			return;
		m_ERView.tiles[0].setBackground(ERSettings.BACKGROUND_COLOR);
		event.preventDefault();
	}
	/**
	 * Text of the form cStudy:<uid> is resolved by the server into a descriptor handled by
	 * DocCallback; any other text is fetched as a study URL through LoadStudyHTTP, which continues
	 * with the list, new_doc and new_reports left by the last batch load. Where
	 * EPVWindowManager.isIE() is true the URL is also passed on with ChannelControl code 6.
	 */
	public void onDrop(DropEvent event)
	{
		if(m_bLoggedOut)
			return;
		
		event.preventDefault();
		
		m_ERView.tiles[0].setBackground(ERSettings.BACKGROUND_COLOR);
		
		final String draggedTxt = event.getData("Text"); 
		
		if(draggedTxt == null || draggedTxt.isEmpty() || "".equals(draggedTxt))
		{
			return;
		}
		
		// a study uid is resolved through the server, anything else is a study url
		if ( draggedTxt.contains( "cStudy:" ) )
		{	
			commsService.getStudyDescriptor(draggedTxt.replace("cStudy:", ""),
					getUserName(),
					new DocCallback());
		}
		else
		{
			m_ERView.Loading(true);
			jsConsoleLog("DragDroptxt:"+draggedTxt);
			LoadStudyHTTP(draggedTxt);
			if(EPVWindowManager.isIE())
				ChannelControl(6, 0, draggedTxt);
		}
	}
	
	/**
	 * Adapts the library's ERTimer to a GWT Timer: Run executes the runnable at once on the
	 * caller's stack, Schedule fires it once after interval ms, and Cancel stops a pending one.
	 */
	class JSTimer extends ERTimer {
		ERRunnable m_Runnable;
		Timer timer;
		public JSTimer(ERRunnable _runnable)
		{
			m_Runnable = _runnable;
			timer = new Timer()
			{
				public void run()
				{
					m_Runnable.Run();
				}
			};
		}
		@Override
		public void Run() {
			m_Runnable.Run();
		}
		@Override
		public void Cancel()
		{
			timer.cancel();
		}
		@Override
		public void Schedule(int interval) {
			timer.schedule(interval);
		}
	}
	@Override
	public ERTimer getERTimer(ERRunnable _runnable) 
	{
		return new JSTimer(_runnable);
	}

	/**
	 * Command switch the view library calls for app-level actions: nCode picks the action and
	 * nParam and strParam are its arguments. Only code 9 returns a value, the child window count;
	 * every other code, known or not, returns 0.
	 */
	@Override
	public int AppControl(int nCode, int nParam, String strParam) 
	{
		switch (nCode) {
		case 0:
			back();
           break;
		// Toggles report nParam; -1 lets report() choose.
		case 1:
			report(nParam);
           break;
		case 2:
			dyn_help();
			break;
		case 3:
			help();
          break;
		// Full screen: a parent asks the embedding host's handler, a child toggles itself.
		case 4:
			if( !child)
				onFullScreen();
			else
				toggleFullscreenForChild();
			break;			
		// strParam decides the remote flag passed to dropReport, which controls whether other
		// windows are notified.
		case 5:
			jsConsoleLog("appcontrol call index:"+nParam+" ro:"+report_open);
			if(strParam == "local")
				dropReport(nParam, true);
			else
				dropReport(nParam, false);
			break;
		case 6:
			warning();
			break;
		case 7:
			dyn_help_set(nParam, strParam);
			break;
		// The window request goes to the window manager, then key image mode is left through
		// ChannelControl code 26.
		case 8:
			myWM.windowRequest(nParam, strParam);
			ChannelControl(26, 0, null);
			break;
		case 9:
			return myWM.getChildCount();
		case 10:
			myWM.redetect();
			break;
		// Switches to report nParam only if another report is open.
		case 11:
			reportCheck(nParam);
			break;
		case 12:
			SetDrawingCursor();
			break;
		case 13:
			clientLog("Toggle Settings Panel");
			ToggleSettingsPanel();
			break;			
		case 14:
			clientLog("Releasing Headers");
			if(m_ERView != null)
				m_ERView.ReleaseHeaders();
			break;
		case 15:
			clientLog("resizing settings area width");
			ResizeSettingsPanel();
			break;	
		case 16:
			tooltip(strParam);
			break;
		case 17:
			jsConsoleLog("layout panel");
			ToggleLayoutsPanel();
			break;	
		case 18:
			refreshLayoutsPanel();
			break;
		case 19: // layout loaded
			settings_panel.layoutLoaded(strParam);
			break;
		case 20:
			jsConsoleLog("layout panel");
			HideLayoutsPanel();
			break;
		case 21:
			m_ERView.windowOpenChange();
			break;
		case 22:
			help72pdf();
			break;
		case 69:
			fckGWT();
			break;	
		// Clears the document, the same action back takes in a child.
		case 12345:
			clearDoc();
			break;
		case 12346:
			Window.alert(strParam);
			break;
		// Debug dump of the window manager's layouts: for each one, entry 0 flags the format; with
		// flag 1 each later entry prints four numbers, otherwise entry 1 is shown as columns and
		// rows.
		case 12347: // show the layouts
		{
			ArrayList<ArrayList<int[]>> ret = (ArrayList<ArrayList<int[]>>)ChannelControl(18, 0, null);
			String s = "";
			for(int j = 0; j<ret.size();j++)
			{
				ArrayList<int[]> list = ret.get(j);
				s += "COUNT:"+(j+1)+"\n";
				if(list.get(0)[0] == 1)
				{
					s += "V2:\n";
					for(int i = 1; i < list.size();i++)
					{
						s+= list.get(i)[0]+"|"+ list.get(i)[1]+" "+ list.get(i)[2]+"|"+ list.get(i)[3]+"\n";
					}
				}
				else
				{
					s += "V1:\n";
					s += "Cols:"+list.get(1)[0]+"\n";
					s += "Rows:"+list.get(1)[1]+"\n";
				}
			}
			Window.alert(s);
		}
			break;
		case 12348: // PPI	
			Window.alert(ERSettings.PPI+"");
			break;	
		}
		return 0;
	}
	private native void help73(String text) /*-{
		@com.calretro.epvweb.client.EPVWebViewer::AddMessage(Ljava/lang/String;)(text);
	}-*/;
	private native void help72(String text) /*-{
		Help72.viewHelpWB(text);
	}-*/;
	private native void help72pdf() /*-{
		Help72.viewHelpPDFWB();
	}-*/;
	/**
	 * Notifications show only while HELP_STATE is nonzero, except CLEAR, which always passes so a
	 * shown tip can be removed.
	 */
	private void tooltip(String s)
	{
		if(ERSettings.HELP_STATE == 0 && !"CLEAR".equals(s))
		{
			return;
		}
		m_ERView.UpdateNotification(s);
		
	}
	/**
	 * Each holds the in-flight request of its kind so a newer call can cancel it; the callbacks
	 * reset it to null.
	 */
	private Request myImageLightDataRequest =null;
	private Request myGetLayoutRequest = null;
	/**
	 * Second command switch, for cross-window and server actions: most codes forward to the window
	 * manager or to the settings and layouts services. Codes 0, 18, 19 and 20 return values from
	 * the window manager, code 0 as the strings true or false; every other code returns null.
	 */
	@Override
	public Object ChannelControl(int nCode, final int nParam, final Object oParam)
	{
		
		Object ret = null;
		switch (nCode) 
		{
		
		case 0:
		{
			boolean b = myWM.isOtherLocalizerJS(oParam);
			if(b)
				return "true";
			else
				return "false";
		}
         
		case 1:
			myWM.CheckForLocalizerJS(oParam);
			break;
		case 2:
			myWM.preformLinkJS(nParam, oParam);
			break;
		case 3:
			myWM.dropReportJS(nParam);
			break;
		case 4:
			myWM.toggleWindowNumberJS(nParam);
			break;
		// Dropping a study: with EPVWindowManager.isIE() the window manager is told and the report
		// is dropped locally as remote, so no broadcast follows; otherwise this goes through
		// AppControl code 5 with a null strParam.
		case 5:
			jsConsoleLog("dropStudy:"+(String)oParam);
			if(EPVWindowManager.isIE())
			{
				myWM.dropStudyIEJS(oParam);
				
				dropReport(nParam, true);
			}
			else
			{
				AppControl(5, nParam, null);
			}
			break;
		case 6:
			jsConsoleLog("addStudy:"+(String)oParam);
			if(EPVWindowManager.isIE())
			{
				myWM.addStudyIEJS(oParam);
			}
			
			break;
		// oParam is Object[]{ERImage, float[], AnnotationBase}. Any earlier light-data request is
		// cancelled, so only the latest measurement labels its annotation; the label is the two
		// results rounded to 2 decimals joined by |, or ERROR on failure or a null result.
		case 11:
		{
			final ERImage im = (ERImage)((Object[])oParam)[0];
			final float[]ar = (float[])((Object[])oParam)[1];
			final AnnotationBase caller = (AnnotationBase) ((Object[])oParam)[2];
			if(myImageLightDataRequest != null)
				myImageLightDataRequest.cancel();
				
			myImageLightDataRequest = commsService.getImageLightData(im.AssembleFrameRequest(),im.GetParentSeries().GetParentStudy().GetStudyUID(),ar, 
					new AsyncCallback<float[]>() 
					{
						@Override
						public void onSuccess(float[] result) 
						{
							myImageLightDataRequest = null;
							jsConsoleLog("getImageLightData Callback SUCCESS");
							if(result == null)
								caller.setLabel("ERROR");
							else
								caller.setLabel(AnnotationBase.roundFloat(result[0],2)+"|"+AnnotationBase.roundFloat(result[1],2));
							
						}
						public void onFailure(Throwable caught) 
						{
							myImageLightDataRequest = null;
							caught.printStackTrace();
							jsConsoleLog("getImageLightData Callback FAILURE:"+caught);
							caller.setLabel("ERROR");
						}
					});
			
			break;
		}
		// Saves settings built by EPVUserSettingsData(true) under the name in oParam; the outcome
		// is only logged.
		case 12:
		{
			EPVUserSettingsData data = new EPVUserSettingsData(true);
			
			epvUserSettingsService.saveSettings( (String)oParam, data, 
					new AsyncCallback<Void>()
					{

						@Override
						public void onSuccess(Void e) 
						{
							jsConsoleLog("save settings Callback SUCCESS");
						}
						
						public void onFailure(Throwable caught) 
						{
							caught.printStackTrace();
							jsConsoleLog("save settings Callback FAILURE:"+caught);
						}
					});
			break;
		}
		// Loads named settings, applies them, then pushes them to the window manager through code
		// 17.
		case 13:
			epvUserSettingsService.loadSettings( (String)oParam, 
					new AsyncCallback<EPVUserSettingsData>()
					{

						@Override
						public void onSuccess(EPVUserSettingsData result) 
						{
							jsConsoleLog("load settings Callback SUCCESS");
							settingsLoaded(result);
							ChannelControl(17, 0, null);
						}
						
						public void onFailure(Throwable caught) 
						{
							caught.printStackTrace();
							jsConsoleLog("load settings Callback FAILURE:"+caught);
						}
					});
			break;
		case 14:
			epvUserSettingsService.deleteSettings( (String)oParam, 
					new AsyncCallback<Void>()
					{

						@Override
						public void onSuccess(Void e) 
						{
							jsConsoleLog("delete settings Callback SUCCESS");
						}
						
						public void onFailure(Throwable caught) 
						{
							caught.printStackTrace();
							jsConsoleLog("delete settings Callback FAILURE:"+caught);
						}
					});
			break;
		case 15:
			epvUserSettingsService.getSavedSettingsList(  
					new AsyncCallback<ArrayList<String>>()
					{

						@Override
						public void onSuccess(ArrayList<String> result) 
						{
							jsConsoleLog("LIST settings Callback SUCCESS");
							ERSettings.CUSTOMS_LIST = new ERArray<String>(result);
						}
						
						public void onFailure(Throwable caught) 
						{
							caught.printStackTrace();
							jsConsoleLog("LIST settings Callback FAILURE:"+caught);
						}
					});
			break;
		case 16:
		{
			// a child takes its settings from the window manager
			clientLog("child asking for settings");
			// ret2 must not be null here: settingsLoaded tolerates null, but the two list copies
			// below read its fields.
			EPVUserSettingsData ret2 = (EPVUserSettingsData) myWM.getSettingsJS();
			settingsLoaded(ret2);
			ERSettings.CUSTOMS_LIST = new ERArray<String>(ret2.CUSTOMS_LIST);
			ERSettings.LAYOUTS_LIST = new ERArray<String>(ret2.LAYOUTS_LIST);
			break;
		}
		case 17:
		{
			// push the current settings to the window manager
			EPVUserSettingsData send = new EPVUserSettingsData(true);
			send.addLists();
			myWM.updateSettingsJS(send);
			break;
		}
		case 18:
			return myWM.getLayoutsJS();
		case 19:
			return myWM.getMyWindowsJS();
		case 20:
			return myWM.getCurrentWindowJS();
		case 21:
			myWM.shareAnnotationIEJS(oParam);
			break;
		case 22: // getLayoutsList
			epvLayoutsService.getLayoutsList(new AsyncCallback<List<String>>(){

				@Override
				public void onFailure(Throwable caught) 
				{
					clientLog("getLayoutsList Failure:"+caught.getMessage());
				}

				@Override
				public void onSuccess(List<String> result) 
				{					
					clientLog("Recieved LayoutsList");
					ERSettings.LAYOUTS_LIST = new ERArray<String>(result);
				}});
			break;
		// Saving a layout: a child forwards to the window manager. A parent caches its copy in
		// ERSettings.LAYOUTS before the server replies, so a later load of that name is served
		// from the cache even if the save fails.
		case 23:
		{
			if(child)
			{// save through the window manager
				myWM.saveLayoutJS(oParam);
				break;
			}
			
			String layout = (String)oParam;
			EPVWebLayoutSetup setup = new EPVWebLayoutSetup(myWM.getLayoutsJS_copy(),
					myWM.getLayoutsDescsJS_copy());
			
			ERWebLayoutSetup save = new ERWebLayoutSetup(myWM.getLayoutsJS_copy(),
					myWM.getLayoutsDescsJS_copy());
			ERSettings.LAYOUTS.put(layout, save);
			
			
			epvLayoutsService.saveLayout(layout, setup, 
					new AsyncCallback<Void>()
					{

						@Override
						public void onFailure(Throwable caught) 
						{
							clientLog("SaveLayout FAILED:"+caught.getMessage());
						}

						@Override
						public void onSuccess(Void result) 
						{
							clientLog("SaveLayout SUCCESS");

						}});
			break;
		}
		// Loading a layout marks hanging for applyHanging first. A cached layout is applied at
		// once; otherwise, unless m_bTechViewCall is set (it is then cleared and the load
		// dropped), it is fetched, cached under its name and applied. layout_being_loaded is a
		// field, so a second load begun before the reply changes the name the reply is cached
		// under.
		case 24:
		{
			if(child)
			{// load through the window manager
				myWM.loadLayoutJS(oParam);
				break;
			}
			
			layout_being_loaded = (String)oParam;
			ERWebLayoutSetup setup = ERSettings.LAYOUTS.get(layout_being_loaded);
			m_bApplyHanging = true;
			
			// use the cached layout if present
			if(setup != null)
			{
				jsConsoleLog("setup found in loaded map");
				clientLog("GetLayout SUCCESS");
				myWM.layoutRequest(setup);
				applyHanging();
			}
			// not found, request it from the server
			else 
			{
				if(m_bTechViewCall)
				{
					m_bTechViewCall = false;
					break;
				}
				
				clientLog("epvLayoutsService.getLayout("+layout_being_loaded+")");
				
					myGetLayoutRequest = epvLayoutsService.getLayout(
		        		layout_being_loaded, 
							new AsyncCallback<EPVWebLayoutSetup>()
							{
								@Override
								public void onFailure(Throwable caught) 
								{
									myGetLayoutRequest = null;
									clientLog("LoadLayout FAILED:"+caught.getMessage());
								}

								@Override
								public void onSuccess(EPVWebLayoutSetup result) 
								{
									myGetLayoutRequest = null;
									
									ERWebLayoutSetup setup = new ERWebLayoutSetup();
									setup.setLayouts(result.layouts);
									setup.setLayoutsDescs(result.layoutsDescs);
									ERSettings.LAYOUTS.put(layout_being_loaded,setup);
									clientLog("GetLayout SUCCESS");
									myWM.layoutRequest(setup);
									applyHanging();
									
								}});
			}
			break;
		}
			
		// The cache entry is removed before the server call, whether or not the delete succeeds.
		case 25:
		{
			String layout = (String)oParam;
			ERSettings.LAYOUTS.remove(layout);

			
			epvLayoutsService.deleteLayout( 
					layout
			, 
					new AsyncCallback<Void>()
					{

						@Override
						public void onFailure(Throwable caught) 
						{
							clientLog("DeleteLayout FAILED:"+caught.getMessage());
						}

						@Override
						public void onSuccess(Void result) 
						{
							clientLog("DeleteLayout SUCCESS");

						}});
			break;
		}
			
		case 26: // leave key image mode
			if( m_bKeyImageViewMode )
			{
				clientLog("switching of keyimagemode");
				if(!EPVWindowManager.isIE())
					myWM.keyImageOffJS();
				
					m_bKeyImageViewMode = false;
			
					// nParam 1 also calls restoreLayout on the view.
					if(nParam == 1)
						m_ERView.restoreLayout();
					
					// An embedded viewer tells the server by requesting the cKC=true URL; others
					// clear the image limit through the service.
					if(BASE_EMBEDDED)
						LoadStudyHTTP(serverUrl + "/EPVWeb/epvweb/epv?cKC=true");
					else
					{
						commsService.setImageLimit(null, 
								new AsyncCallback<Void>()
								{
									public void onFailure(Throwable caught) 
									{
										clientLog("keyImageViewing cancel ERROR:"+caught.getMessage());
									}
							
									@Override
									public void onSuccess(Void result) 
									{
										clientLog("keyImageViewing cancel success");
									}
						});
					}
			}
			break;
			
		case 27: // setHangingLayout
			myWM.makeLayoutTargetedJS(oParam, nParam);
			break;
			
		case 28:
			return null;
		// Log relay: a parent logs locally, a child sends the text to the parent's window manager,
		// so child logs end up in one console.
		case 1234:
			if(!child)
			{
				clientLog((String)oParam);
			}
			else
				myWM.parentLogJS(oParam);
			break;
		}
		return ret;
	}

	private boolean m_bApplyHanging = false;
	/**
	 * Applies hanging through the window manager only when a layout load asked for it, then clears
	 * the flag so it runs once per load; a null erdoc is only logged.
	 */
	private void applyHanging()
	{
		if( ! m_bApplyHanging )
			return;
		if(erdoc == null)
			jsConsoleLog("can't apply hanging :(\n erdoc is NULL");
	jsConsoleLog("Applying Hanging YAAAAY!");
	myWM.applyHangingJS();
	m_bApplyHanging = false;
	}
	private String layout_being_loaded = null;
	/**
	 * Copies a settings record into ERSettings and pushes the changes into the view; null is
	 * logged and ignored. A changed REPORT_AREA_WIDTH resizes an open settings panel via
	 * AppControl 15, a changed ENABLE_WINDOW_OPEN notifies the view, colours are converted with
	 * ColorMath, an open settings panel is rebuilt, and headers are released last through
	 * AppControl 14.
	 */
	public void settingsLoaded( EPVUserSettingsData data)
	{
		if(data == null)
		{
			clientLog("loaded settings file is NULL!");
			return;
		}
		ERSettings.DOUBLE_CLICK_SPEED = data.DOUBLE_CLICK_SPEED;
		ERSettings.LONG_CLICK_SPEED = data.LONG_CLICK_SPEED;
		ERSettings.POPUP_ANIMATION_SPEED = data.POPUP_ANIMATION_SPEED;
		if( ERSettings.REPORT_AREA_WIDTH != data.REPORT_AREA_WIDTH )
		{
			ERSettings.REPORT_AREA_WIDTH = data.REPORT_AREA_WIDTH;
			AppControl(15, 0, null);
		}
		ERSettings.HELP_STATE = data.HELP_STATE;
		m_ERView.setDynHelp(ERSettings.DYNAMIC_HELP); 
		ERSettings.SHOW_SCANNED_DOCUMENTS = data.SHOW_SCANNED_DOCUMENTS;
		ERSettings.SHOW_ANNOTATIONS = data.SHOW_ANNOTATIONS;
		m_ERView.showAnnotations();
		ERSettings.DEFAULT_LINKING = data.DEFAULT_LINKING;
		m_ERView.SetLinking(ERSettings.DEFAULT_LINKING);

		// LINKING restarts at DEFAULT_LINKING whenever settings load.
		ERSettings.LINKING = data.DEFAULT_LINKING;
		boolean change = ERSettings.ENABLE_WINDOW_OPEN != data.ENABLE_WINDOW_OPEN;
		ERSettings.ENABLE_WINDOW_OPEN = data.ENABLE_WINDOW_OPEN;

		if ( change )
			m_ERView.windowOpenChange();
		ERSettings.BACKGROUND_COLOR.RGB(ColorMath.getRGB(data.BACKGROUND_COLOR));
		ERSettings.MENU_COLOR.RGB(ColorMath.getRGB(data.MENU_COLOR));
		ERSettings.TEXT_COLOR.RGB(ColorMath.getRGB(data.TEXT_COLOR));
		ERSettings.ANNOTATION_DEFAULT_COLOR.RGB(ColorMath.getRGB(data.ANNOTATION_DEFAULT_COLOR));
		ERSettings.ANNOTATION_DEFAULT_SELECTED_COLOR.RGB(ColorMath.getRGB(data.ANNOTATION_DEFAULT_SELECTED_COLOR));
		ERSettings.IMAGE_OVERLAYS_COLOR.RGB(ColorMath.getRGB(data.IMAGE_OVERLAYS_COLOR));
		ERSettings.LAYOUT_GRID_BACKGROUND.RGB(ColorMath.getRGB(data.LAYOUT_GRID_BACKGROUND));
		ERSettings.LAYOUT_GRID_MOVEMENT.RGB(ColorMath.getRGB(data.LAYOUT_GRID_MOVEMENT));
		
		if(bShowSettings)
			settings_panel.remake();
		
		AppControl(14, 0, null);
	}
	
	int retcount = 0;
	
	void SetDrawingCursor()
	{
		SetGLPanelCursor("url(/EPVWeb/images/annsel.gif),pointer");
	}
	
	void SetGLPanelCursor(String in)
	{
		DOM.setStyleAttribute(webglPanel.getElement(), "cursor", in);		
	}
	
	// strParam is "x/y/hotspot/r0/r1/r2/r3"
	void dyn_help_set(int nParam, String strParam)
	{
		// nParam 0 hides help and resets the cursor; 1 sets the pointer cursor and parses the
		// seven numbers in order. Example: 10/20/3/0/0/50/40 gives x 10, y 20, hotspot 3 and ret
		// [0, 0, 50, 40]. Help is drawn only in HELP_STATE 2; a missing field or non-number
		// throws.
		if(nParam==0)
		{
			SetGLPanelCursor("default");
			help.HideDynamicHelp();
		}
		else if(nParam == 1)
		{
			SetGLPanelCursor("pointer");

			int x = Integer.parseInt(strParam.substring(0, strParam.indexOf("/")));
			strParam =strParam.substring(strParam.indexOf("/")+1);
			int y = Integer.parseInt(strParam.substring(0, strParam.indexOf("/")));
			strParam =strParam.substring(strParam.indexOf("/")+1);
			int nHotSpot = Integer.parseInt(strParam.substring(0, strParam.indexOf("/")));
			strParam =strParam.substring(strParam.indexOf("/")+1);
			int[]ret = new int[4];
			ret[0] = Integer.parseInt(strParam.substring(0, strParam.indexOf("/")));
			strParam =strParam.substring(strParam.indexOf("/")+1);
			ret[1] = Integer.parseInt(strParam.substring(0, strParam.indexOf("/")));
			strParam =strParam.substring(strParam.indexOf("/")+1);
			ret[2] = Integer.parseInt(strParam.substring(0, strParam.indexOf("/")));
			strParam =strParam.substring(strParam.indexOf("/")+1);
			ret[3] = Integer.parseInt(strParam);
			if(ERSettings.HELP_STATE == 2)
			{
				help.ShowDynamicHelpScaled(x, y, nHotSpot, ret, ppi);
			}
		}
	}

	/**
	 * In a child, back clears the document; in a parent it runs closeViewer, which may only reset
	 * the view.
	 */
	void back()
	{
		if(child)
			clearDoc();
		else
			closeViewer();	
	}
	/**
	 * -1 means no index was given: with exactly one study report 0 is toggled, otherwise the open
	 * report, if any, is closed.
	 */
	void report(int i)
    {
		if(i == -1)
		{
			if(erdoc.NumStudies() == 1)
			{
				ToggleReport(0);
			}
			else
				ToggleReport(report_open);
		}
		else
			ToggleReport(i);
    }
	void dyn_help()
    {
		clientLog("toggle dynamic help "+ERSettings.HELP_STATE);
		help.ToggleDynamicHelp(ERSettings.HELP_STATE==2);
    }
	void help()
	{
    }
	
	
	/**
	 * Removes report i. The open one slides out and is deleted when the animation ends; any other
	 * is removed at once, and report_open moves down when it was past i. Example: reports 0..3
	 * with 3 open, dropping 1 leaves report_open at 2. Unless remote, other windows are told
	 * through ChannelControl code 3.
	 */
	void dropReport(int i, boolean remote)
    {
		jsConsoleLog("dropReport call "+(this.m_ERView.child==0?"PARENT":"CHILD")+" index:"+i+" remote:"+remote+" ro:"+report_open);
		if ( report_open == i)
			HideReportDelete(i);
		else
		{
			mainPanel.remove(reports.get(i));
			reports.remove(i);
			if ( report_open > i )
				report_open--;
		}
		
		if(!remote)
			ChannelControl(3, i, "");
    }
	// add a report received from another window
	public void addReport( Object report, boolean remote)
	{
		// The markup is copied into a new HTML widget instead of adding the received one, since a
		// GWT widget can have only one parent.
		HTML newrp = (HTML) report;  
		reportPanel = new HTML();
		reportPanel.setHTML(newrp.getHTML());
		mainPanel.add(reportPanel);
		reports.add(reportPanel);
		jsConsoleLog(child+"|"+remote+"ADDREPORT addReport:"+mainPanel.getOffsetWidth()+"|"+ERSettings.REPORT_AREA_WIDTH+"|"+reports.size());
		int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
		mainPanel.setWidgetLeftWidth( reportPanel, 100.0, PCT, rw, PX);
		mainPanel.setWidgetTopBottom( reportPanel, 0, PX, 0, PX);
		mainPanel.forceLayout();
	}
	/**
	 * Shows all warnings, then acknowledges them so the icon state becomes -1 until a new warning
	 * arrives.
	 */
	void warning()
    {
		Window.alert(GetWarnings()); 
		AcknowledgeWarnings();
		m_ERView.UpdateWarnIcon(warnstate);
    }

	@Override
	public void onTouchCancel(TouchCancelEvent event) {
	}

	/**
	 * preventDefault runs before the logged-out and pointer checks, so the browser does not turn
	 * these touches into scrolling, zooming or emulated mouse events even when the viewer ignores
	 * them.
	 */
	@Override
	public void onTouchEnd(TouchEndEvent event) 
	{
		event.stopPropagation();
		event.preventDefault();
		
		if(m_bLoggedOut)
			return;
		
		if(pointer)
			return;
	
		jsConsoleLog("touch End");
		
		activity.Tickle();
		// fall back to the changed touches when no touch is left
		JsArray<Touch> ts;
		// When the last finger lifts no touches remain, so the lifted ones from getChangedTouches
		// are reported instead; otherwise the fingers still down are sent.
		if(event.getTouches().length() >= 1)
			ts = event.getTouches();
		else
			ts = event.getChangedTouches();


		// Transform into ERTileEvent
		ERTouchEvent te = m_ERView.getTouchEvent();
		te.n = ts.length();
		
		for(int i=0;i < te.n;i++)
		{
			Touch t = ts.get(i);
			
			int x = t.getRelativeX(html5Canvas.getElement());
			int y = t.getRelativeY(html5Canvas.getElement());
			te.x[i] = x;
			te.y[i] = y;
		}
		
	
		// dispatch
		m_ERView.onTouchEnd(te);
	}

	/**
	 * te holds every finger on the surface and pte only those changed in this event, so the two
	 * can differ in length.
	 */
	@Override
	public void onTouchMove(TouchMoveEvent event) 
	{
		event.stopPropagation();
		event.preventDefault();

		if(m_bLoggedOut)
			return;
				
		if(pointer)
			return;
		
		// Transform into ERTileEvent
		ERTouchEvent te = m_ERView.getTouchEvent();
		te.n = event.getTouches().length();
		for(int i=0;i < te.n;i++)
		{
			Touch t = event.getTouches().get(i);
			int x = t.getRelativeX(html5Canvas.getElement());
			int y = t.getRelativeY(html5Canvas.getElement());
			te.x[i] = x;
			te.y[i] = y;
		}
		
		// Transform into ERTileEvent
		ERTouchEvent pte = m_ERView.getTouchEvent();
		pte.n = event.getChangedTouches().length();
		for(int i=0;i < pte.n;i++)
		{
			Touch t = event.getChangedTouches().get(i);
			int x = t.getRelativeX(html5Canvas.getElement());
			int y = t.getRelativeY(html5Canvas.getElement());
			pte.x[i] = x;
			pte.y[i] = y;
		}
		
		// dispatch
		m_ERView.onTouchMove(te,pte);
	}

	/**
	 * The layouts panel closes on touch as on mouse down; the touch list includes every finger
	 * already down.
	 */
	@Override
	public void onTouchStart(TouchStartEvent event) 
	{
		event.stopPropagation();
		event.preventDefault();

		if(m_bLoggedOut)
			return;
		
	    // prevents defaulting to a mouse event
		event.preventDefault();

		if(pointer)
			return;
		
		if(bShowLayouts)
		{
			HideLayoutsPanel();
			return;
		}
		
		jsConsoleLog("touch Start");
		
		// Transform into ERTileEvent
		ERTouchEvent te = m_ERView.getTouchEvent();
		te.n = event.getTouches().length();
		for(int i=0;i < te.n;i++)
		{
			Touch t = event.getTouches().get(i);
			int x = t.getRelativeX(html5Canvas.getElement());
			int y = t.getRelativeY(html5Canvas.getElement());
			te.x[i] = x;
			te.y[i] = y;
		}
		
		// dispatch
		m_ERView.onTouchBegin(te);
	}
	
	/**
	 * Uses wheel number 0 and GWT's raw deltaY as direction, at the event's canvas-relative x/y.
	 */
	@Override
	public void onMouseWheel(MouseWheelEvent event) 
	{
		if(m_bLoggedOut)
			return;
		// IE11 wheel is handled by ie_wheel
        if(isIE11())
        {
            return;
        }
		activity.Tickle();
		
		if(bShowLayouts)
			HideLayoutsPanel();

		event.preventDefault();
		int nWheelNumber = 0;
		int x = event.getX();
		int y = event.getY();
		int nDirection = event.getDeltaY();

		if(m_ERView != null)
			m_ERView.onMouseWheel(nWheelNumber, nDirection,x,y);		
	}

	
	/**
	 * getNativeButton() - 1 turns GWT's left (1) and right (2) into 0 and 1.
	 */
	@Override
	public void onMouseUp(MouseUpEvent event) 
	{
		if(m_bLoggedOut)
			return;
		
		if(pointer)
			return;
		
		activity.Tickle();
		
		event.preventDefault();
		int x = event.getX();
		int y = event.getY();
		int button = event.getNativeButton() -1;
		if(m_ERView != null)
			m_ERView.onMouseUp(x,y,button);
	}
	
	@Override
	public void onMouseDown(MouseDownEvent event) 
	{
		if(m_bLoggedOut)
			return;
		
		if(pointer)
			return;
		// hide the layouts panel on any mouse down
		if(bShowLayouts)
		{
			HideLayoutsPanel();
			return;
		}
		
		event.preventDefault();
		int x = event.getX();
		int y = event.getY();
		int button = event.getNativeButton() -1;
		if(m_ERView != null)
			m_ERView.onMouseDown(x,y,button);
	}

	/**
	 * Unlike down and up, the native button value is passed through without the - 1.
	 */
	@Override
	public void onMouseMove(MouseMoveEvent event) 
	{
		if(m_bLoggedOut)
			return;
		
		if(pointer)
			return;

		event.preventDefault();
		int x = event.getX();
		int y = event.getY();
		
		if(m_ERView != null)
			m_ERView.onMouseMove(x,y,event.getNativeButton());

	}
	public void onMouseOut(MouseOutEvent e)
	{
		if(m_bLoggedOut)
			return;
		m_ERView.MouseLeft();
	}
	
	 /**
	  * RPC proxies created once at class load and shared by every instance.
	  */
	 private static final EPVWebMonitorServiceAsync epvMonitorService = GWT.create(EPVWebMonitorService.class);
	 private static final EPVUserSettingsServiceAsync epvUserSettingsService = GWT.create(EPVUserSettingsService.class);
	 private static final EPVWebLayoutServiceAsync epvLayoutsService = GWT.create(EPVWebLayoutService.class);
	 public static EPVWebMonitorServiceAsync getMonitorService() {
	        return epvMonitorService;
	 }
	 public static EPVWebLayoutServiceAsync getLayoutsService() {
	        return epvLayoutsService;
	 }
	/**
	 * A local change goes to the window manager's toggleLoginJS, a remote one to the ERActivity
	 * instance.
	 */
	public void toggleLogin(boolean login, boolean remote)
	{
		if(!remote)
			myWM.toggleLoginJS(login);
		else
			activity.toggleLogin(login);
	}
	
	public void tickle(boolean remote)
	{
		if(remote)
			activity.TickleRemote();
		else
			myWM.tickleJS();
	}
	/**
	 * Forgets a study's URL. Standalone, the cStudyUrl parameter holding sid is cut out of myUrl,
	 * from the &cStudyUrl before it to the next &cStudyUrl, or to the # when it is last. Example:
	 * ...?a=1&cStudyUrl=X1&cStudyUrl=X2#h with sid X1 becomes ...?a=1&cStudyUrl=X2#h. Embedded,
	 * the first list entry containing sid is removed.
	 */
	void dropStudy( String sid)
	{
		if(!BASE_EMBEDDED)
		{
			// cut the study's cStudyUrl parameter out of the page url
			jsConsoleLog("urlBEFORE: "+myUrl);
			int idindex = myUrl.indexOf(sid);
			int pbindex = myUrl.substring(0,idindex).lastIndexOf("&cStudyUrl");
			int paindex = myUrl.substring(idindex).indexOf("&cStudyUrl");
			if(paindex == -1)
				paindex = myUrl.substring(idindex).indexOf("#");
			paindex += idindex;			
			jsConsoleLog("urlINDEXES: "+pbindex+"|"+idindex+"|"+paindex);
			
			myUrl = myUrl.substring(0,pbindex).concat(myUrl.substring(paindex));
			jsConsoleLog("urlAFTER: "+ myUrl);
			return;
		}
		else
		{
			if(list==null)
				return;
			if(list.size()==0)
				return;
			for(int i=0;i<list.size(); i++)
			{
				if(list.get(i).indexOf(sid) != -1)
				{
					list.remove(i);
					break;
				}
			}
		}
	}
	/**
	 * A child also forwards each line to the parent through ChannelControl code 1234.
	 */
	@Override
	public void clientLog(String s) 
	{
		jsConsoleLog(s);
		if(child)
			ChannelControl(1234, 0, s);
	}
	@Override
	public void alert(String s) 
	{
		Window.alert(s);
	}
	public static void testAlert(String s)
	{
		Window.alert(s);
	}
	
	
	/**
	 * Single pending monitor setup callback; a second call before detection replaces the first.
	 * The start() timer answers it once monitors are detected.
	 */
	private Callback<EPVWebMonitorSetup, Void> monitorSetupRequest = null;
	public void addMonitor()
	{
		myWM.addMonitor();
	}
	public void removeMonitor(MyMonitor m)
	{
	}
	/**
	 * Answers at once when monitors are already detected; otherwise stores the callback and starts
	 * detection.
	 */
	public void getMonitorSetup(Callback<EPVWebMonitorSetup, Void> obj)
	{
		clientLog("getMonitorSetup call from EPSERV");
		
		if(myWM.m_bMonitorsDetected)
		{
			clientLog("monitors detected, sending setup");
			obj.onSuccess(myWM.makeMonitorSetup());
		}
		else
		{
			clientLog("monitors not detected, starting detection");
			monitorSetupRequest = obj;
			myWM.getSetupEPSERV();
		}
	}
	/**
	 * Monitors are identified by their left/top position; the change is saved through the window
	 * manager.
	 */
	public void disableMonitor(MyMonitor m, boolean b)
	{
		clientLog("monitor useage for "+m.left+"|"+m.top+" set to:"+b);
		m_ERView.disableMonitor(m.left, m.top, b);
		myWM.saveSetup();
	}
	
	/**
	 * Every input handler returns early while this is true.
	 */
	public boolean m_bLoggedOut = false;

	@Override
	public boolean isHandheld() {
		return EPVWindowManager.isHandheld();
	}

	@Override
	public boolean GetKeywordLists(String xmlpIn, CKeywordGlobals globals,
			Map<String, CKeywordListData> kwdata) {
		return CSeriesDescriptorXmlReader.GetKeywordLists(xmlpIn, globals, kwdata);
	}

	@Override
	public boolean HasLocalXml() {
		return CSeriesDescriptorXmlReader.HasLocalXml();
	}
	@Override
	public String GetDefault() {
		return CSeriesDescriptorXmlReader.GetDefault();
	}
	
	
	private EPVLayoutsPanel layoutsPanel = null;
	
	/**
	 * While true, the next mouse down, touch start or pointer press only closes the layouts panel,
	 * and wheel input closes it before scrolling.
	 */
	private boolean bShowLayouts = false;
	
	/**
	 * Only opens; closing goes through HideLayoutsPanel, called from the input handlers and from
	 * AppControl code 20.
	 */
	void ToggleLayoutsPanel()
	{
		if(!bShowLayouts)
		{
			jsConsoleLog("show layouts");
			ShowLayoutsPanel();
		}
	}
	/**
	 * Rebuilds the panel parked above the top edge, then animates its top from minus its height to
	 * 0.
	 */
	void ShowLayoutsPanel()
	{
		bShowLayouts = true;
		makeLayoutsPanel();
		mainPanel.setWidgetTopHeight( layoutsPanel, 0, PX, layoutsPanel.getOffsetHeight(), PX);
		mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback(){
			public void onLayout(Layer layer, double progress){}
			public void onAnimationComplete()
			{
				mainPanel.forceLayout();
				}
		});
	}
	/**
	 * Animates the panel back to a top of minus its height; the widget stays in mainPanel until
	 * the next rebuild replaces it.
	 */
	void HideLayoutsPanel()
	{
		bShowLayouts = false;
		mainPanel.setWidgetTopHeight( layoutsPanel, -layoutsPanel.getOffsetHeight(), PX, layoutsPanel.getOffsetHeight(), PX);
    	mainPanel.animate(ERSettings.POPUP_ANIMATION_SPEED, new AnimationCallback(){
    		public void onLayout(Layer layer, double progress){}
    		public void onAnimationComplete()
    		{
    			mainPanel.forceLayout();
    			}});
	}
	/**
	 * Replaces any old panel. The first forceLayout gives the new panel real sizes so
	 * calculateSize and getOffsetHeight can measure it; it is then right-aligned at the
	 * report-area width and parked its own height above the top edge.
	 */
	void makeLayoutsPanel()
	{
		if(layoutsPanel != null)
			mainPanel.remove(layoutsPanel);
		
		layoutsPanel = new EPVLayoutsPanel(this);
		mainPanel.add(layoutsPanel);
		mainPanel.forceLayout();
		layoutsPanel.calculateSize();
       
		int rw = mainPanel.getOffsetWidth()*ERSettings.REPORT_AREA_WIDTH/100;
    	
		mainPanel.setWidgetRightWidth( layoutsPanel, 0, PX, rw, PX);
		// start hidden above the top edge
		mainPanel.setWidgetTopHeight( layoutsPanel, -layoutsPanel.getOffsetHeight(), PX, layoutsPanel.getOffsetHeight(), PX);
		mainPanel.forceLayout();
	}
	void refreshLayoutsPanel()
	{
		jsConsoleLog("refreshLayoutsPanel");
	}
	
	public void fckGWT()
	{
		ToggleLayoutsPanel();
		makeLayoutsPanel();
	}

	/// Public method to accept build information.
	public static void setBuildInfo(String[] buildInfo) {
		EPVWebViewer.buildInfo  = buildInfo;
	}	

	/**
	 * Returns the stored array itself, not a copy; it holds 8 null entries until setBuildInfo is
	 * called.
	 */
	@Override
	public String[] GetBuildInfo() {
		return buildInfo;
	}
}
