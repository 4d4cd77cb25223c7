package mellevex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Logger;


public class Helper {

	private static final Logger LOG = Logger.getLogger("mellevex");

	public static void ERRORLOG(String msg) {
		LOG.severe(msg);
	}

	public static void ERRORLOG(String where, String msg) {
		LOG.severe(where + ": " + msg);
	}

	public static void DEBUG(String msg) {
		LOG.fine(msg);
	}

	public static String URLDecode(String s, String charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			ERRORLOG("URLDecode", e.getMessage());
			return s;
		}
	}

}
