package mellevex.util;

import java.io.PrintWriter;

/** The response writer handed to an IMSession; the session writes nothing to it. */
public class ServletJspWriter {

	public ServletJspWriter(PrintWriter out) {
	}

}
