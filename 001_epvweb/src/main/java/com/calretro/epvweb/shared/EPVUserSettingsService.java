/*
 * Declares the synchronous GWT RPC contract for saving, loading, deleting and listing stored user
 * settings. Each operation has a user-only form and a form that also takes a file name.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;

/**
 * GWT resolves this path against the module base URL to reach the servlet.
 */
@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVUserSettingsService extends RemoteService {
	public void saveSettings(String userName, EPVUserSettingsData usedata);
	public void saveSettings(String fileName, String userName, EPVUserSettingsData usedata);
	public EPVUserSettingsData loadSettings(String userName);
	public EPVUserSettingsData loadSettings(String fileName, String userName);
	public void deleteSettings(String userName);
	public void deleteSettings(String fileName, String userName);
	public ArrayList<String> getSavedSettingsList();
	public ArrayList<String> getSavedSettingsList(String userName);
}
