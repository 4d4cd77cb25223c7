/*
 * GWT RPC interface for named layouts: fetch, save or delete one, or list the names. Each call has
 * two overloads, with and without a user id, and EPVWebLayoutServiceAsync has to keep the same set
 * of methods.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVWebLayoutService extends RemoteService {
	public EPVWebLayoutSetup getLayout(String layout_name);
	public EPVWebLayoutSetup getLayout(String user_id, String layout_name);
	public void saveLayout(String layout_name, EPVWebLayoutSetup setup);
	public void saveLayout(String user_id, String layout_name, EPVWebLayoutSetup setup);
	public void deleteLayout(String layout_name);
	public void deleteLayout(String user_id, String layout_name);
	public List<String> getLayoutsList();
	public List<String> getLayoutsList(String user_id);
}
