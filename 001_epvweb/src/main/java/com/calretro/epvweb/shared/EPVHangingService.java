/*
 * Synchronous GWT RPC interface with one call, getXml, which returns a String.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVHangingService extends RemoteService {
	public String getXml();
}
