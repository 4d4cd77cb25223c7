/*
 * Callback-based mirror of EPVWebLayoutService for GWT clients: each result comes back through the
 * AsyncCallback instead of as a return value. Only the getLayout overloads return the Request, so
 * only a pending fetch can be cancelled by its caller; save, delete and list return nothing.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.http.client.Request;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface EPVWebLayoutServiceAsync {
	public Request getLayout(String layout_name, AsyncCallback<EPVWebLayoutSetup> callback);
	public Request getLayout(String user_id, String layout_name, AsyncCallback<EPVWebLayoutSetup> callback);
	public void saveLayout(String layout_name, EPVWebLayoutSetup setup, AsyncCallback<Void> callback);
	public void saveLayout(String user_id, String layout_name, EPVWebLayoutSetup setup, AsyncCallback<Void> callback);
	public void deleteLayout(String layout_name, AsyncCallback<Void> callback);
	public void deleteLayout(String user_id, String layout_name, AsyncCallback<Void> callback);
	public void getLayoutsList(AsyncCallback<List<String>> callback);
	public void getLayoutsList(String user_id, AsyncCallback<List<String>> callback);
}
