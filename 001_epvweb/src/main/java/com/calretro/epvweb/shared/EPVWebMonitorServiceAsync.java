/*
 * Async mirror of EPVWebMonitorService: the callback gets the setup from getSetup and a Void from
 * saveSetup.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface EPVWebMonitorServiceAsync {
	public void getSetup(String browser, AsyncCallback<EPVWebMonitorSetup> callback);
	public void saveSetup(String browser, EPVWebMonitorSetup setup, AsyncCallback<Void> callback);
}
