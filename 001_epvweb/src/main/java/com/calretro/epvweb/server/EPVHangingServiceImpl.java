/*
 * Serves the contents of Hanging.xml from the USERS_DATA directory as one string over RPC, and
 * inherits the monitor and user settings services. A missing or unreadable file, or a read
 * failure, is logged and yields null.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.EPVHangingService;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class EPVHangingServiceImpl extends EPVMonitorServiceImpl implements
		EPVHangingService {

	@Override
	public String getXml() {
		String fname = getXmlDirectoryName() + "/Hanging.xml";
		File file = new File(fname);
		if (!file.exists()) {
			Helper.ERRORLOG("Hanging.xml does not exist");
			return null;
		}

		if (!file.canRead()) {
			Helper.ERRORLOG("Can not read Hanging.xml");
			return null;
		}

		// Each line is appended with a trailing newline, so the result ends in a newline, and an
		// empty file gives an empty string rather than null.
		String xml = "";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			Helper.ERRORLOG("Hanging.xml does not exist "
					+ e.getLocalizedMessage());
			return null;
		}
		try {
			String line;
			while ((line = br.readLine()) != null) {
				xml = xml.concat(line + "\n");
			}
		} catch (IOException e) {
			Helper.ERRORLOG("Can not read Hanging.xml "
					+ e.getLocalizedMessage());
			// The reader is closed on this error path too, before null is returned.
			try {
				br.close();
			} catch (IOException e1) {
				Helper.ERRORLOG("Could not close reader for Hanging.xml "
						+ e1.getLocalizedMessage());
			}
			return null;
		}
		try {
			br.close();
		} catch (IOException e1) {
			Helper.ERRORLOG("Could not close reader for Hanging.xml "
					+ e1.getLocalizedMessage());
		}
		// Logged through the error log even on success.
		Helper.ERRORLOG("Returning xml for client");
		return xml;

	}

	private String getXmlDirectoryName() {
		return IMEnvBase.getEnv("USERS_DATA");
	}

}
