/*
 * Gives the client-side asynchronous counterpart of EPVUserSettingsService. Each method takes the
 * same arguments as its synchronous twin, plus an AsyncCallback. The callback receives the result
 * in onSuccess or the error in onFailure.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;

@RemoteServiceRelativePath("epv")
public interface EPVUserSettingsServiceAsync {
	/**
	 * Void callbacks get null in onSuccess, which only signals that the call finished.
	 */
	public void saveSettings(String userName, EPVUserSettingsData usedata, AsyncCallback<Void> callback);
	public void loadSettings(String userName, AsyncCallback<EPVUserSettingsData> callback);
	public void deleteSettings(String userName, AsyncCallback<Void> callback);
	public void getSavedSettingsList(AsyncCallback<ArrayList<String>> callback);
	/**
	 * These overloads carry the extra file-name argument of the two-argument service methods.
	 */
	public void loadSettings(String fileName, String userName, AsyncCallback<EPVUserSettingsData> callback);
	public void getSavedSettingsList(String userName, AsyncCallback<ArrayList<String>> callback);
	public void saveSettings(String fileName, String userName, EPVUserSettingsData usedata, AsyncCallback<Void> callback);
	public void deleteSettings(String fileName, String userName, AsyncCallback<Void> callback);
}
