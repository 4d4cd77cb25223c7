/*
 * GWT-serializable payload that pairs a user string with a list of MyMonitor entries.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class EPVWebMonitorSetup implements IsSerializable {
	public String user;
	public ArrayList<MyMonitor> monitors = new ArrayList<MyMonitor>();

	public EPVWebMonitorSetup() {}
}
