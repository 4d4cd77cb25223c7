/*
 * Client-side async twin of EPVHangingService; getXml's String arrives through the callback.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface EPVHangingServiceAsync {
	public void getXml(AsyncCallback<String> callback);
}
