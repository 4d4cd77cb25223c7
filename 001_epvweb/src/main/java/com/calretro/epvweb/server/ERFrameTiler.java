package com.calretro.epvweb.server;

import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;

/** The raw pixels of a frame's rectangle, zero past the frame's edges, as the PACS study toolbox reads them. */
public class ERFrameTiler {

	/** null when the frame cannot be read */
	public static byte[] GetBytes(String frameRequest, int x, int y, int w, int h) {
		try {
			return StudyToolbox.GetBytes(frameRequest, x, y, w, h);
		} catch (RuntimeException e) {
			Helper.ERRORLOG("ERFrameTiler", frameRequest + ": " + e);
			return null;
		}
	}

}
