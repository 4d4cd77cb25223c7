package com.calretro.epvweb.client;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.user.client.Window;

// what the browser can do
public class ERHostCaps
{
	// pixels per inch of the canvas (CSS pixels)
	public static float GetPPI()
	{
		return 96;
	}

	public static native boolean SupportArrayBuffer() /*-{
		return typeof $wnd.ArrayBuffer != "undefined";
	}-*/;

	public static native boolean SupportWebsocket() /*-{
		return "WebSocket" in $wnd;
	}-*/;

	static native int DocumentMode() /*-{
		return $doc.documentMode || 99;
	}-*/;

	// false (after telling why) when the viewer cannot run in this browser; without websockets it streams over HTTP
	public static boolean TestCaps()
	{
		String err = null;
		if (DocumentMode() < 9)
			err = ERStringResource.error_ie_compatibility_mode();
		else if (!Canvas.isSupported())
			err = ERStringResource.browser_doesnt_support_html5_canvas();
		else if (!SupportArrayBuffer())
			err = DocumentMode() == 9 ? ERStringResource.array_buffers_not_supported_ie9() : ERStringResource.browser_doesnt_support_array_buffers();
		if (err != null) {
			Window.alert(err);
			return false;
		}
		if (!SupportWebsocket())
			EPVWebViewer.AddWarning(ERStringResource.websockets_not_supported());
		return true;
	}
}
