/*
 * GWT RPC interface that reads and stores one EPVWebMonitorSetup, keyed by a browser string the
 * caller supplies.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVWebMonitorService extends RemoteService {
	public EPVWebMonitorSetup getSetup(String browser);
	public void saveSetup(String browser, EPVWebMonitorSetup setup);
}
