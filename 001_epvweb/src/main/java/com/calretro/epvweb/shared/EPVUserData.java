/*
 * Holds one user's settings, monitor setup, string list and layout setup together so GWT RPC can
 * send them as one object.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class EPVUserData implements IsSerializable {
	public EPVUserSettingsData settings;
	public EPVWebMonitorSetup monitors;
	public List<String> list;
	public EPVWebLayoutSetup hanging;
}
