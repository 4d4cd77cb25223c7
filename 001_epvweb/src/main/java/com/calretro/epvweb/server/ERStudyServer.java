/*
 * Study subclass for server documents. It adds only a deprecated helper that passes the study to
 * ERPSgParser.getPSgForStudy.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.server.psg.ERPSgParser;

public class ERStudyServer extends ERStudy {

	public ERStudyServer(ERDoc pDoc, String url){
		super(pDoc, url);
	}


	@Deprecated
	void getPSgs(){
		ERPSgParser.getPSgForStudy(this);
	}
}
