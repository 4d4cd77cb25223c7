/*
 * Stores and loads a client's monitor layout as a property file named after its remote address,
 * under a per-user, per-browser directory in USERS_DATA. A browser string that starts with NATIVE
 * takes the user name from the rest of the string and uses the Native directory. Before saveSetup
 * creates a new file, it deletes the file with the oldest timestamp once 10 or more exist. Both
 * getSetup and saveSetup rewrite the timestamp, so it tracks the last use.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.server.ima.ERImaParser;
import com.calretro.epvweb.shared.EPVWebMonitorService;
import com.calretro.epvweb.shared.EPVWebMonitorSetup;
import com.calretro.epvweb.shared.MyMonitor;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Date;

public class EPVMonitorServiceImpl extends EPVUserSettingsServiceImpl implements EPVWebMonitorService {


	/**
	 * Returns false both for a missing file and when the check throws.
	 */
	private boolean isSetupExists(String text) {
		try {
			File file=new File(text);
			if (!file.exists())
				return false;
			return true;
		}

		catch (Exception error) {
			Helper.ERRORLOG("isSetupExists exception happened:"+error.getLocalizedMessage());
			error.printStackTrace();
		}
		return false;
	}

	// Deletes the oldest stored setup once the directory holds 10 or more files
	private void organizeSetups(String browser) {
		String dir=null;
		// The NATIVE prefix is six characters long and the rest names the user, so NATIVEbob maps
		// to bob/monitorsetups/Native.
		if (browser.startsWith("NATIVE"))
			dir=getSetupsDirectoryName(browser.substring(6), "Native");
		else
			dir=getSetupsDirectoryName(getCurrentUserId(), browser);
		Helper.DEBUG("ZORAN:DIR:"+dir);
		int count = new File(dir).list().length ;
		Helper.DEBUG("ZORAN: filecount:"+count);
		if (count < 10)
			return;

		IMProperties props=new IMProperties();
		File[] files = new File(dir).listFiles();
		props.recRead(files[0].getAbsolutePath());
		// A missing timestamp counts as 0, which makes that file the oldest.
		long min = Long.parseLong(props.getProperty("timestamp", "0"));
		for (int i = 1; i < files.length; i++) {
			props.recRead(files[i].getAbsolutePath());
			if ( Long.parseLong(props.getProperty("timestamp", "0")) < min)
				min =  Long.parseLong(props.getProperty("timestamp", "0"));
		}
		// This second pass deletes only the first file whose timestamp equals the minimum, so a
		// tie removes a single file.
		for (int i = 0; i < files.length; i++) {
			props.recRead(files[i].getAbsolutePath());
			if (Long.parseLong(props.getProperty("timestamp", "0")) == min) {
				files[i].delete();
				break;
			}

		}
	}

	@Override
	public EPVWebMonitorSetup getSetup(String browser) {
		IMProperties props=new IMProperties();
		String file = null;
		// The file name is the remote address plus .rec, so each client address keeps one setup
		// per user and browser.
		if (browser.startsWith("NATIVE"))
			file=getSetupsDirectoryName( browser.substring(6), "Native") + "/" + getThreadLocalRequest().getRemoteAddr() + ".rec";
		else
			file=getSetupsDirectoryName(getCurrentUserId(), browser) + "/" + getThreadLocalRequest().getRemoteAddr() + ".rec";
		if (!isSetupExists(file)) {
			Helper.DEBUG("ZORAN:loading file does not exist");
			return null;
		}
		props.recRead(file);
		String temp = props.getProperty("count", "0");
		// A missing or zero count means there is no stored layout.
		if ("0".equals(temp))
			return null;
		EPVWebMonitorSetup ret = new EPVWebMonitorSetup();
		if (browser.startsWith("NATIVE"))
			ret.user = browser.substring(6);
		else
			ret.user = getCurrentUserId();
		int count = Integer.parseInt(temp);
		for (int i = 0; i < count; i++) {
			int px=Integer.parseInt(props.getProperty(i+"left", "0"));
			int py=Integer.parseInt(props.getProperty(i+"top", "0"));
			int sx=Integer.parseInt(props.getProperty(i+"width", "0"));
			int sy=Integer.parseInt(props.getProperty(i+"height", "0"));
			// content has no default, so every index below count needs a content entry, or
			// Integer.parseInt throws.
			int c=Integer.parseInt(props.getProperty(i+"content"));
			// A stored content of 1 is returned as -1; other values pass through unchanged.
			if (c == 1)
				c = -1;
			ret.monitors.add(new MyMonitor(px,py,sx,sy,c));
		}
		Date date = new Date();
		// Loading rewrites the file with a fresh timestamp, so pruning treats this setup as
		// recently used.
		props.setProperty("timestamp",""+date.getTime());
		props.recWrite(file);
		return ret;
	}


	@Override
	public void saveSetup(String browser, EPVWebMonitorSetup setup) {
		Helper.DEBUG("ZORAN:savingstart");
		IMProperties props=new IMProperties();
		String file = null;
		if (browser.startsWith("NATIVE"))
			file=getSetupsDirectoryName(browser.substring(6), "Native") + "/" + getThreadLocalRequest().getRemoteAddr() + ".rec";
		else
			file=getSetupsDirectoryName(getCurrentUserId(), browser) + "/" +  getThreadLocalRequest().getRemoteAddr() + ".rec";
		// Pruning runs only when this client's file does not exist yet, so overwriting an existing
		// setup never deletes another one.
		if (!isSetupExists(file))
			organizeSetups(browser);
		else
			Helper.DEBUG("ZORAN:saving file exists");

		// Existing properties are read first, so entries at indexes beyond the new count stay in
		// the file; getSetup ignores them because it reads only up to count.
		props.recRead(file);
		props.setProperty("count",String.valueOf(setup.monitors.size()));


		for (int i = 0; i < setup.monitors.size(); i++) {
			MyMonitor temp  = setup.monitors.get(i);
			props.setProperty(i+"left", ""+temp.left);
			props.setProperty(i+"top", ""+temp.top);
			props.setProperty(i+"width", ""+temp.width);
			props.setProperty(i+"height", ""+temp.height);
			props.setProperty(i+"content", ""+temp.content);
		}
		Date date = new Date();
		props.setProperty("timestamp",""+date.getTime());
		props.recWrite(file);
		Helper.DEBUG("ZORAN:savingEND");
	}

	private String getSetupsDirectoryName(String username, String browser) {
		String returnName = IMEnvBase.getEnv("USERS_DATA") + "/"
				+ username + "/monitorsetups/" + browser;
		// Throws before any directory is created unless ERImaParser.isInside accepts the path as
		// lying within the current user's own monitorsetups directory.
		if (!ERImaParser.isInside(new File(IMEnvBase.getEnv("USERS_DATA") + "/" + getCurrentUserId() + "/monitorsetups"), new File(returnName)))
			throw new IllegalArgumentException("Monitor setups outside of the user's own: " + username + " " + browser);
		// Creates the directory when needed, so callers can list it or write into it directly.
		new File(returnName).mkdirs();
		return returnName;
	}

}
