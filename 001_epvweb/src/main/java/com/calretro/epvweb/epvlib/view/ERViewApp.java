/*
 * Declares what the view engine needs from the application that hosts it: time stamps and timers
 * built around an ERRunnable, numeric control requests to the app and to a channel, logging and
 * alerts, whether the device is handheld, keyword lists parsed from XML into a caller's globals
 * and map, and defaults and build information.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERRunnable;
import com.calretro.epvweb.epvlib.erbase.ERTimeStamp;
import com.calretro.epvweb.epvlib.erbase.ERTimer;
import com.calretro.epvweb.epvlib.hanging.CKeywordGlobals;
import com.calretro.epvweb.epvlib.hanging.CKeywordListData;

import java.util.Map;

// what the view engine asks of its host application (EPVWebViewer)
public interface ERViewApp
{
	ERTimeStamp getERTimeStamp();
	ERTimer getERTimer(ERRunnable r);
	int AppControl(int nCode, int nParam, String strParam);
	Object ChannelControl(int nCode, int nParam, Object oParam);
	void clientLog(String s);
	void alert(String s);
	boolean isHandheld();
	boolean GetKeywordLists(String xml, CKeywordGlobals globals, Map<String, CKeywordListData> kwdata);
	boolean HasLocalXml();
	String GetDefault();
	String[] GetBuildInfo();
}
