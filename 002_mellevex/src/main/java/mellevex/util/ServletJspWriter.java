package mellevex.util;

import java.io.PrintWriter;

/** The response writer handed to an IMSession. */
public class ServletJspWriter {

	public final PrintWriter out;

	public ServletJspWriter(PrintWriter out) {
		this.out = out;
	}

}
