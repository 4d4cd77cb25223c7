package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/** Web viewer layouts as the PACS administration sees them; one device, so there is nothing to replicate. */
public class IMAdminToolbox {

	public static void createWebViewerLayout(String recFile) {
		Helper.DEBUG("web viewer layout saved: " + recFile);
	}

	public static void deleteWebViewerLayout(String recFile, IMSession session) {
		Helper.DEBUG("web viewer layout deleted by " + (session == null ? null : session.regID) + ": " + recFile);
	}

}
