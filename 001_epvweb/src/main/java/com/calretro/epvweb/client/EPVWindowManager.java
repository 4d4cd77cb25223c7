package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.annotation.AnnotationBase;
import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.epvlib.erbase.ERWebLayoutSetup;
import com.calretro.epvweb.epvlib.view.ERMobileView;
import com.calretro.epvweb.epvlib.view.MyWindow;
import com.calretro.epvweb.shared.EPVUserSettingsData;
import com.calretro.epvweb.shared.EPVWebLayoutSetup;
import com.calretro.epvweb.shared.EPVWebMonitorSetup;
import com.calretro.epvweb.shared.MyMonitor;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArrayInteger;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;

import java.util.ArrayList;
import java.util.List;

/**
 * One per window of the viewer. The main window (id 0) knows the monitors, opens the other windows (id 1, 2, ... from the
 * "cChild" parameter) on them and links them. All windows run the same compiled module, so they hand Java objects to each
 * other: each window exports $wnd.epvwm(code, n, o, from), which runs a request in that window (Remote); a child reaches the
 * main window through $wnd.opener, the main window its children through the windows it opened. Requests below ASK go to
 * all the other windows (a child's through the main window), the others to one window.
 */
public class EPVWindowManager
{
	/**
	 * Computed once, when the class loads. It is the key for the monitor setup saved on the server
	 * and loaded back from it.
	 */
	static String m_sBrowser = Browser();

	/**
	 * Codes below ASK are broadcasts that run in every other window and return nothing. Codes from
	 * ASK up are a question or command for one window. DOC shares ASK's value, so it is the first
	 * one-window code.
	 */
	static final int LOGIN = 0, TICKLE = 1, INACTIVE = 2, SELECTOR = 3, ADDREPORT = 4, DROPREPORT = 5, WINNUM = 6, SETTINGS = 7,
			KEYOFF = 8, HANGING = 9, CLEARDOC = 10, LOADDOC = 11, DROPSTUDY = 12, ADDSTUDY = 13, LINK = 14, INVIEW = 15,
			ANNOTATION = 16, ASK = 100, DOC = 100,
			REPORTS = 101, GETSETTINGS = 102, LAYOUTS = 103, WINDOWS = 104, CURRENT = 105, COUNT = 106, WINDOWREQ = 107,
			REDETECT = 108, SAVELAYOUT = 109, LOADLAYOUT = 110, LOG = 111, BYE = 112, LAYOUTREQ = 113, APPLYHANGING = 114,
			SHOWN = 115, TARGETED = 116;

	EPVWebViewer app;
	boolean child;
	int id;
	/**
	 * m_bRequestPending marks a window request that waits until the monitors are known.
	 * pendingMonitor and pendingParams keep its arguments.
	 */
	boolean m_bMonitorsDetected, m_bRequestPending, m_bRemoveNeeded, m_bParentClosing;
	boolean setup_failed, epserv_startup_getsetup;
	Object child_window;
	// main window: the monitors, the windows opened by id (0 = none) and the hanging layouts (one per window)
	ArrayList<MyWindow> windows = new ArrayList<MyWindow>();
	ArrayList<JavaScriptObject> kids = new ArrayList<JavaScriptObject>();
	ERWebLayoutSetup layouts;
	// this window's layout from a hanging request
	List<int[]> applied;
	List<String> appliedDescs;
	int pendingMonitor;
	String pendingParams;

	public EPVWindowManager(EPVWebViewer app, boolean child)
	{
		this.app = app;
		this.child = child;
		// A child's id comes from cChild. A missing or non-numeric value throws
		// NumberFormatException here.
		id = child ? Integer.parseInt(Window.Location.getParameter("cChild")) : 0;
		// Slot 0 stands for the main window itself. So a child's id is its index in kids, and
		// Relay can start at 1.
		kids.add(null);
		// Exported in the constructor so that other windows' calls reach this instance. Until
		// then, Call returns null.
		Export();
		CSeriesDescriptorXmlReader.Load();
		if (!child)
			EPVWebViewer.setOnFullScreenHandler(new FullScreenHandler()
			{
				public void onFullScreenStateChange()
				{
					app.fullscreen(FullScreen());
				}
			});
	}

	public static native boolean isHandheld() /*-{
		return /Android|iPhone|iPad|iPod|Mobile|Tablet/i.test($wnd.navigator.userAgent);
	}-*/;

	public static native boolean isIE() /*-{
		return /MSIE |Trident\//.test($wnd.navigator.userAgent);
	}-*/;

	public static native boolean isIDevice() /*-{
		return /iPad|iPhone|iPod/.test($wnd.navigator.userAgent);
	}-*/;

	// the browser's name: the server keeps the monitor setups per user and browser
	static native String Browser() /*-{
		var u = $wnd.navigator.userAgent;
		if (/Edg\//.test(u))
			return "Edge";
		if (/MSIE |Trident\//.test(u))
			return "IE";
		if (/Firefox\//.test(u))
			return "Firefox";
		if (/Chrome\//.test(u))
			return "Chrome";
		if (/Safari\//.test(u))
			return "Safari";
		return "Other";
	}-*/;

	// the main window's full-screen button when no host handles it: the browser's full screen (the canvas follows the resize)
	static native boolean FullScreen() /*-{
		if ($doc.fullscreenElement) {
			$doc.exitFullscreen();
			return false;
		}
		var p = $doc.documentElement.requestFullscreen();
		if (p)
			p["catch"](function() {});
		return true;
	}-*/;

	/**
	 * $entry passes calls from other windows through GWT's entry-point handling.
	 */
	private native void Export() /*-{
		var wm = this;
		$wnd.epvwm = $entry(function(code, n, o, from) {
			return wm.@com.calretro.epvweb.client.EPVWindowManager::Remote(IILjava/lang/Object;I)(code, n, o, from);
		});
	}-*/;

	// runs a request in window w; null when w is gone or not started yet
	static native Object Call(JavaScriptObject w, int code, int n, Object o, int from) /*-{
		return w && !w.closed && w.epvwm ? w.epvwm(code, n, o, from) : null;
	}-*/;

	static native boolean IsOpen(JavaScriptObject w) /*-{
		return !!w && !w.closed;
	}-*/;

	static native JavaScriptObject Opener() /*-{
		return $wnd.opener;
	}-*/;

	static native void Close(JavaScriptObject w) /*-{
		if (w && !w.closed)
			w.close();
	}-*/;

	static native JavaScriptObject Open(String url, String name, String features) /*-{
		return features == null ? $wnd.open(url, name) : $wnd.open(url, name, features);
	}-*/;

	static native int ScreenX() /*-{
		return $wnd.screenX || 0;
	}-*/;

	static native int ScreenY() /*-{
		return $wnd.screenY || 0;
	}-*/;

	// a request to the main window
	Object Ask(int code, int n, Object o)
	{
		return Call(Opener(), code, n, o, id);
	}

	// a request to all the other windows
	void Others(int code, int n, Object o)
	{
		if (child)
			Ask(code, n, o);
		else
			Relay(code, n, o, 0);
	}

	void Relay(int code, int n, Object o, int from)
	{
		// Starts at 1 to skip the main window's slot, and skips the sender so it does not run its
		// own request twice. A from of 0 sends to every child.
		for (int i = 1; i < kids.size(); i++)
			if (i != from)
				Call(kids.get(i), code, n, o, 0);
	}

	// a request from window "from", run in this window
	@SuppressWarnings("unchecked")
	Object Remote(int code, int n, Object o, int from)
	{
		// A child's broadcast reaches only the main window, which passes it on to the other
		// children before running it itself.
		if (!child && from > 0 && code < ASK)
			Relay(code, n, o, from);
		ERMobileView v = EPVWebViewer.m_ERView;
		switch (code) {
		case LOGIN: app.toggleLogin(n == 1, true); break;
		case TICKLE: app.tickle(true); break;
		case INACTIVE: app.m_bLoggedOut = n == 1; break;
		case SELECTOR: v.SeriesSelectorView(); break;
		case ADDREPORT: app.addReport(o, true); break;
		case DROPREPORT: app.dropReport(n, true); break;
		case WINNUM: v.ShowWindowNumber(n > 0 ? id + 1 : -1); break;
		case SETTINGS:
			app.settingsLoaded((EPVUserSettingsData) o);
			ERSettings.CUSTOMS_LIST = new ERArray<String>(((EPVUserSettingsData) o).CUSTOMS_LIST);
			ERSettings.LAYOUTS_LIST = new ERArray<String>(((EPVUserSettingsData) o).LAYOUTS_LIST);
			break;
		case KEYOFF:
			app.m_bKeyImageViewMode = false;
			v.restoreLayout();
			break;
		case HANGING: Hanging((ERWebLayoutSetup) o); break;
		case CLEARDOC: app.clearDoc(); break;
		case LOADDOC: app.loadStudiesHttpChild((String) o); break;
		case DROPSTUDY:
			ERStudy s = EPVWebViewer.erdoc.GetStudy((String) o);
			if (s != null)
				EPVWebViewer.erdoc.RemoveStudy(s);
			break;
		case ADDSTUDY: app.LoadStudyHTTP((String) o); break;
		case LINK: v.LinkScroll(null, n); break;
		case INVIEW: v.OtherImages(n, (ERArray<ERImage>) o); break;
		case ANNOTATION: v.SharedAnnotation((AnnotationBase) o); break;
		// One-window codes return their answer. Broadcasts fall through to null.
		case DOC: return EPVWebViewer.erdoc;
		case REPORTS: return app.reports;
		case GETSETTINGS: return getSettingsJS();
		case LAYOUTS: return getLayoutsJS();
		case WINDOWS: return windows;
		case CURRENT: return Current(from);
		case COUNT: return getChildCount();
		case WINDOWREQ: windowRequest(n, (String) o); break;
		case REDETECT: redetect(); break;
		case SAVELAYOUT: app.ChannelControl(23, 0, o); break;
		case LOADLAYOUT: app.ChannelControl(24, 0, o); break;
		case LOG: EPVWebViewer.jsConsoleLog("window " + from + ": " + o); break;
		case BYE: Forget(from); break;
		case LAYOUTREQ: layoutRequest((ERWebLayoutSetup) o); break;
		case APPLYHANGING: applyHangingJS(); break;
		case SHOWN: return Shown();
		case TARGETED: makeLayoutTargetedJS(o, n); break;
		}
		return null;
	}

	public int getID()
	{
		return id;
	}

	//-------------- windows and monitors (main window) --------------
	// opens window n (or the one on the given monitor) at this page with "cChild=n&" + params, on a free monitor if there is one
	public void windowRequest(int monitor, String params)
	{
		if (child) {
			Ask(WINDOWREQ, monitor, params);
			return;
		}
		// Until the monitors are known, the request is parked and detection starts.
		// windowRequestPending replays it.
		if (!m_bMonitorsDetected) {
			pendingMonitor = monitor;
			pendingParams = params;
			m_bRequestPending = true;
			Detect(false);
			return;
		}
		// Monitors whose window was closed become free again before one is picked.
		for (MyWindow w : windows)
			if (w.index > 0 && !IsOpen(w.index < kids.size() ? kids.get(w.index) : null))
				Free(w);
		// An index in range is taken as asked, whether free or not. Otherwise the first free
		// monitor that is not forbidden is used. If there is none, the window gets no position.
		MyWindow w = monitor >= 0 && monitor < windows.size() ? windows.get(monitor) : null;
		for (int i = 0; w == null && i < windows.size(); i++)
			if (windows.get(i).free && !windows.get(i).forbidden)
				w = windows.get(i);
		// n is the lowest id whose slot is empty or closed, or a new one at the end.
		int n = 1;
		while (n < kids.size() && IsOpen(kids.get(n)))
			n++;
		// A monitor that already has a window gives its id, so open() with the same name reuses
		// that browser window.
		if (w != null && w.index > 0)
			n = w.index;
		if (isIE() && EPVWebViewer.BASE_EMBEDDED)
			params += "&batchUrl=" + URL.encodeQueryString(app.getEPServBatchUrl());
		// IE children load the app's URL with its query. Other browsers load this page's protocol,
		// host and path, without the query.
		String url = isIE() ? app.getUrl() + (app.getUrl().contains("?") ? "&" : "?")
				: Window.Location.getProtocol() + "//" + Window.Location.getHost() + Window.Location.getPath() + "?";
		JavaScriptObject win = Open(url + "cChild=" + n + "&" + params, "epvwindow" + n,
				w == null ? null : "left=" + w.px + ",top=" + w.py + ",width=" + w.sx + ",height=" + w.sy);
		if (n == kids.size())
			kids.add(win);
		else
			kids.set(n, win);
		child_window = win;
		// The main window's monitor keeps index 0 and is never given to a child's id.
		if (w != null && !w.current) {
			w.index = n;
			w.free = false;
		}
	}

	public void windowRequestPending()
	{
		m_bRequestPending = false;
		windowRequest(pendingMonitor, pendingParams);
	}

	public int getChildCount()
	{
		if (child) {
			Object count = Ask(COUNT, 0, null);
			// Null when the main window is gone or not started yet, which counts as 0.
			return count == null ? 0 : (Integer) count;
		}
		int n = 0;
		for (int i = 1; i < kids.size(); i++)
			if (IsOpen(kids.get(i)))
				n++;
		return n;
	}

	void Free(MyWindow w)
	{
		w.index = -1;
		w.free = true;
	}

	// a child has closed itself
	void Forget(int from)
	{
		// Ids past the list are ignored. The slot stays in place so later ids keep their
		// positions.
		if (from < kids.size())
			kids.set(from, null);
		for (MyWindow w : windows)
			if (w.index == from)
				Free(w);
	}

	public void closeChildren()
	{
		for (int i = 1; i < kids.size(); i++)
			Close(kids.get(i));
		// Back to just slot 0, so the next window opened gets id 1.
		kids.clear();
		kids.add(null);
		// Only monitors holding a child (index > 0) are freed. The main window's monitor keeps
		// index 0.
		for (MyWindow w : windows)
			if (w.index > 0)
				Free(w);
	}

	public void closeAll()
	{
		m_bRemoveNeeded = false;
		closeChildren();
	}

	public void byebyeParent()
	{
		m_bParentClosing = true;
		closeChildren();
	}

	// a child closes its own window
	public void byebye()
	{
		// The main window is told first so it frees the slot and the monitor. Then this window
		// closes.
		Ask(BYE, 0, null);
		Close(Self());
	}

	static native JavaScriptObject Self() /*-{
		return $wnd;
	}-*/;

	// the monitors: every screen where the browser tells them (Window Management API; ask = may ask the user), else the
	// screen of this window
	native void Detect(boolean ask) /*-{
		var wm = this, s = $wnd.screen;
		var done = $entry(function(a) {
			wm.@com.calretro.epvweb.client.EPVWindowManager::Detected(Lcom/google/gwt/core/client/JsArrayInteger;Z)(a, ask);
		});
		var one = function() {
			done([ s.availLeft || 0, s.availTop || 0, s.availWidth, s.availHeight ]);
		};
		var all = function() {
			$wnd.getScreenDetails().then(function(d) {
				var a = [];
				for (var i = 0; i < d.screens.length; i++)
					a.push(d.screens[i].availLeft, d.screens[i].availTop, d.screens[i].availWidth, d.screens[i].availHeight);
				done(a);
			}, one);
		};
		if (!$wnd.getScreenDetails || !$wnd.navigator.permissions)
			one();
		else if (ask)
			all();
		else
			$wnd.navigator.permissions.query({ name : "window-management" }).then(function(p) {
				p.state == "granted" ? all() : one();
			}, one);
	}-*/;

	// screens as left, top, width, height, ...; a setup found by asking the user is kept on the server
	void Detected(JsArrayInteger a, boolean save)
	{
		// Each monitor takes four numbers, and a trailing incomplete group is dropped. For
		// example, [0,0,1920,1040, 1920,0,1920,1040] gives two monitors side by side.
		windows.clear();
		for (int i = 0; i + 3 < a.length(); i += 4)
			windows.add(new MyWindow(a.get(i + 2), a.get(i + 3), a.get(i), a.get(i + 1)));
		Monitors();
		// Only a detection that could ask the user is saved, because ask is passed through as
		// save.
		if (save)
			saveSetup();
	}

	// the monitor of this window is window 0's
	void Monitors()
	{
		// Monitor 0 is the fallback when no monitor contains this window's top-left corner.
		MyWindow cur = windows.isEmpty() ? null : windows.get(0);
		int x = ScreenX(), y = ScreenY();
		// Walking backwards means the first monitor in the list that contains the corner wins
		// where monitors overlap.
		for (int i = windows.size() - 1; i >= 0; i--) {
			MyWindow w = windows.get(i);
			if (x >= w.px && x < w.px + w.sx && y >= w.py && y < w.py + w.sy)
				cur = w;
		}
		if (cur != null) {
			cur.current = true;
			cur.free = false;
			cur.index = 0;
		}
		// Set even when the list is empty, so a pending request then opens without a position.
		m_bMonitorsDetected = true;
	}

	// the setup kept on the server for this browser (forbidden monitors have content != 0); none: detect
	public void setupLoaded(EPVWebMonitorSetup setup)
	{
		if (setup == null || setup.monitors == null || setup.monitors.isEmpty()) {
			Detect(false);
			return;
		}
		windows.clear();
		for (MyMonitor m : setup.monitors) {
			MyWindow w = new MyWindow(m.width, m.height, m.left, m.top);
			// makeMonitorSetup writes forbidden back as 1, so the setup survives a round trip.
			w.forbidden = m.content != 0;
			windows.add(w);
		}
		Monitors();
	}

	// the answer to getSetupEPSERV (MonitorSetupCallback)
	void getSetup(EPVWebMonitorSetup setup)
	{
		setupLoaded(setup);
	}

	void getWindows()
	{
		Detect(false);
	}

	// a host asks for the monitors: the server's setup, else detection; EPVWebViewer's timer answers once detected
	public void getSetupEPSERV()
	{
		epserv_startup_getsetup = true;
		// This flag lets a failed answer fall back to detection.
		EPVWebViewer.getMonitorService().getSetup(m_sBrowser, new MonitorSetupCallback(this));
	}

	//receives the monitor setup
	static class MonitorSetupCallback implements AsyncCallback<EPVWebMonitorSetup> {
		final EPVWindowManager manager;
		MonitorSetupCallback(EPVWindowManager manager)
		{
			super();
			this.manager = manager;
		}
		@Override
		public void onSuccess(EPVWebMonitorSetup result) {
			EPVWebViewer.jsConsoleLog("getSetup Callback SUCCESS");
			manager.getSetup(result);
		}
		@Override
		public void onFailure(Throwable caught) {
			caught.printStackTrace();
			EPVWebViewer.jsConsoleLog("getSetup Callback FAILURE:"+caught);
			manager.setup_failed = true;
			// Only the startup request falls back to detection, and only once.
			if (manager.epserv_startup_getsetup)
			{
				manager.epserv_startup_getsetup = false;
				manager.getWindows();
			}
		}
	}

	public EPVWebMonitorSetup makeMonitorSetup()
	{
		EPVWebMonitorSetup s = new EPVWebMonitorSetup();
		for (MyWindow w : windows)
			s.monitors.add(new MyMonitor(w.px, w.py, w.sx, w.sy, w.forbidden ? 1 : 0));
		return s;
	}

	public void saveSetup()
	{
		EPVWebViewer.getMonitorService().saveSetup(m_sBrowser, makeMonitorSetup(), new AsyncCallback<Void>()
		{
			public void onFailure(Throwable caught)
			{
				EPVWebViewer.jsConsoleLog("saveSetup FAILURE:" + caught);
			}

			public void onSuccess(Void result)
			{
			}
		});
	}

	// one more monitor, right of the last one
	public void addMonitor()
	{
		if (windows.isEmpty())
			return;
		MyWindow last = windows.get(windows.size() - 1);
		// Same size as the last monitor, placed to its right. A last monitor at left 1920 with
		// width 1920 gives left 3840.
		windows.add(new MyWindow(last.sx, last.sy, last.px + last.sx, last.py));
		saveSetup();
	}

	// detect the monitors again (asking the user if need be); the windows on the old ones are closed
	public void redetect()
	{
		if (child) {
			Ask(REDETECT, 0, null);
			return;
		}
		// Marks the windows on the old monitors for closing. closeAll clears it.
		m_bRemoveNeeded = true;
		m_bMonitorsDetected = false;
		// True means the user may be asked, and the result is saved.
		Detect(true);
	}

	public Object getMyWindowsJS()
	{
		return child ? Ask(WINDOWS, 0, null) : windows;
	}

	// this window's monitor window, else its id
	public Object getCurrentWindowJS()
	{
		return child ? Ask(CURRENT, 0, null) : Current(0);
	}

	Object Current(int n)
	{
		for (MyWindow w : windows)
			if (w.index == n)
				return w;
		// With no monitor at that index, the id itself is returned as an Integer, so callers get
		// either type.
		return Integer.valueOf(n);
	}

	//-------------- doc, reports, settings between windows --------------
	public Object getDocJS()
	{
		return child ? Ask(DOC, 0, null) : EPVWebViewer.erdoc;
	}

	public Object getReportsJS()
	{
		return child ? Ask(REPORTS, 0, null) : app.reports;
	}

	public void addReportJS(HTML report)
	{
		Others(ADDREPORT, 0, report);
	}

	public void dropReportJS(int i)
	{
		Others(DROPREPORT, i, null);
	}

	// the main window's settings with the lists of saved settings and layouts
	public Object getSettingsJS()
	{
		if (child)
			return Ask(GETSETTINGS, 0, null);
		EPVUserSettingsData d = new EPVUserSettingsData(true);
		d.addLists();
		return d;
	}

	public void updateSettingsJS(EPVUserSettingsData data)
	{
		Others(SETTINGS, 0, data);
	}

	public void toggleLoginJS(boolean login)
	{
		Others(LOGIN, login ? 1 : 0, null);
	}

	public void tickleJS()
	{
		Others(TICKLE, 0, null);
	}

	// the other windows take no input while signed out
	public void inactivateJS(boolean b)
	{
		Others(INACTIVE, b ? 1 : 0, null);
	}

	public void SeriesSelectorViewJS()
	{
		Others(SELECTOR, 0, null);
	}

	public void keyImageOffJS()
	{
		Others(KEYOFF, 0, null);
	}

	public void toggleWindowNumberJS(int n)
	{
		// Runs here first. Remote does not relay it, because either this is a child or from is 0.
		Remote(WINNUM, n, null, id);
		Others(WINNUM, n, null);
	}

	public void parentLogJS(Object s)
	{
		Ask(LOG, 0, s);
	}

	// IE windows have a doc each
	public void clearDocChildren()
	{
		// Relaying from 0 reaches every child. The main window's own doc is not touched.
		Relay(CLEARDOC, 0, null, 0);
	}

	public void loadDocChildren(String batch)
	{
		Relay(LOADDOC, 0, batch, 0);
	}

	public void dropStudyIEJS(Object studyUID)
	{
		Others(DROPSTUDY, 0, studyUID);
	}

	public void addStudyIEJS(Object url)
	{
		Others(ADDSTUDY, 0, url);
	}

	// the view asks no localizer question (ChannelControl 0)
	public boolean isOtherLocalizerJS(Object o)
	{
		return false;
	}

	// this window's images in view, for the other windows' scouts
	public void CheckForLocalizerJS(Object o)
	{
		Others(INVIEW, id, o);
	}

	public void preformLinkJS(int n, Object o)
	{
		Others(LINK, n, o);
	}

	public void shareAnnotationIEJS(Object o)
	{
		Others(ANNOTATION, 0, o);
	}

	public void openSeriesJS(String seriesUID)
	{
		EPVWebViewer.m_ERView.GoTo(seriesUID, null);
	}

	public void openKeyImageJS(String imageID, boolean kiMode)
	{
		EPVWebViewer.m_ERView.GoToKeyImage(imageID);
	}

	//-------------- hanging layouts --------------
	// the layouts to hang: layout i for window i (kept by the main window)
	public void layoutRequest(ERWebLayoutSetup setup)
	{
		if (child)
			Ask(LAYOUTREQ, 0, setup);
		else
			layouts = setup;
	}

	// the user's layout for this computer
	public void getLayoutRequest()
	{
		EPVWebViewer.getLayoutsService().getLayout("COMPUTER_DEFAULT", new AsyncCallback<EPVWebLayoutSetup>()
		{
			public void onFailure(Throwable caught)
			{
				EPVWebViewer.jsConsoleLog("getLayoutRequest FAILURE:" + caught);
			}

			public void onSuccess(EPVWebLayoutSetup result)
			{
				if (result == null)
					return;
				ERWebLayoutSetup setup = new ERWebLayoutSetup();
				setup.setLayouts(result.layouts);
				setup.setLayoutsDescs(result.layoutsDescs);
				layoutRequest(setup);
			}
		});
	}

	// every open window takes its layout of the hanging layouts
	public void applyHangingJS()
	{
		if (child) {
			Ask(APPLYHANGING, 0, null);
			return;
		}
		Hanging(layouts);
		// The main window first, then every child with the same setup. Each window picks its own
		// entry by id.
		Relay(HANGING, 0, layouts, 0);
	}

	void Hanging(ERWebLayoutSetup s)
	{
		// A window with no entry in the setup keeps its current layout. There may be fewer
		// descriptions than layouts.
		if (s == null || id >= s.l_size())
			return;
		applied = s.getLayout(id);
		appliedDescs = id < s.layoutsDescs.size() ? s.getLayoutDescs(id) : null;
		EPVWebViewer.m_ERView.makeLayout(applied, appliedDescs);
	}

	// window n shows layout o
	@SuppressWarnings("unchecked")
	public void makeLayoutTargetedJS(Object o, int n)
	{
		// A child forwards to the main window, which forwards to child n. An n with no slot is
		// ignored.
		if (n == id) {
			applied = (List<int[]>) o;
			appliedDescs = null;
			EPVWebViewer.m_ERView.makeLayout(applied, null);
		} else if (child)
			Ask(TARGETED, n, o);
		else if (n < kids.size())
			Call(kids.get(n), TARGETED, n, o, 0);
	}

	public Object getLayoutsJS()
	{
		if (child)
			return Ask(LAYOUTS, 0, null);
		ArrayList<ArrayList<int[]>> r = new ArrayList<ArrayList<int[]>>();
		// With no hanging setup yet, the result is an empty list.
		for (int i = 0; layouts != null && i < layouts.l_size(); i++)
			r.add(layouts.getLayout(i));
		return r;
	}

	public void saveLayoutJS(Object name)
	{
		Ask(SAVELAYOUT, 0, name);
	}

	public void loadLayoutJS(Object name)
	{
		Ask(LOADLAYOUT, 0, name);
	}

	// what this window shows: {layout, descriptions}; the hanging layout while its tiles are up, else the grid
	Object[] Shown()
	{
		ERMobileView v = EPVWebViewer.m_ERView;
		boolean up = false;
		// A layout whose first entry is {1} lists its tiles after it, and is up when the count of
		// active tiles matches. Otherwise entry 1 holds {cols, rows}, and the grid must match.
		if (applied != null && applied.size() > 1 && applied.get(0)[0] == 1)
			up = v.NumActiveTiles() == applied.size() - 1;
		else if (applied != null && applied.size() > 1)
			up = applied.get(1)[0] == v.tileCols && applied.get(1)[1] == v.tileRows;
		if (up)
			return new Object[] { applied, appliedDescs };
		// The grid form: a header of {0}, then {cols, rows}, with no descriptions.
		ERArray<int[]> l = new ERArray<int[]>();
		l.add(new int[] { 0 });
		l.add(new int[] { v.tileCols, v.tileRows });
		return new Object[] { l, null };
	}

	// the layouts (k = 0) or descriptions (k = 1) the open windows show, main window first, copied into this window
	@SuppressWarnings({ "unchecked", "rawtypes" })
	ERArray Copy(int k)
	{
		ERArray r = new ERArray();
		for (int i = 0; i < kids.size(); i++) {
			Object[] s = (Object[]) (i == 0 ? Shown() : Call(kids.get(i), SHOWN, 0, null, 0));
			// A window that does not answer is skipped, so entry i is not always window i.
			if (s == null)
				continue;
			List l = (List) s[k];
			ERArray c = new ERArray();
			for (int j = 0; l != null && j < l.size(); j++) {
				Object e = l.get(j);
				if (k == 0) {
					// The int arrays are copied element by element, so the result holds arrays
					// created in this window.
					int[] a = (int[]) e, b = new int[a.length];
					for (int m = 0; m < a.length; m++)
						b[m] = a[m];
					e = b;
				}
				c.add(e);
			}
			r.add(c);
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	public ERArray<ERArray<int[]>> getLayoutsJS_copy()
	{
		return Copy(0);
	}

	@SuppressWarnings("unchecked")
	public ERArray<ERArray<String>> getLayoutsDescsJS_copy()
	{
		return Copy(1);
	}
}
