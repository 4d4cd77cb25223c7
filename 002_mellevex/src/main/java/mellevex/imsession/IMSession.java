package mellevex.imsession;

import mellevex.util.ServletJspWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The PACS session of a request. The user is the one the sign-in page put in the "sessionid" cookie,
 * or the one a "ParentSession" parameter carries (requests from another origin have no cookies).
 */
public class IMSession {

	private static final ThreadLocal<IMSession> current = new ThreadLocal<IMSession>();

	public String regID;
	public HttpServletRequest imRequest;

	public IMSession(HttpServletRequest request, HttpServletResponse response, ServletJspWriter out) {
		imRequest = request;
		regID = request.getParameter("ParentSession");
		if (request.getCookies() != null)
			for (Cookie c : request.getCookies())
				if (regID == null && "sessionid".equals(c.getName()))
					regID = c.getValue();
		current.set(this);
	}

	public static IMSession getSession() {
		return current.get();
	}

	public boolean regOK() {
		return regID != null && regID.length() > 0;
	}

	public String getRegID() {
		return regID;
	}

}
