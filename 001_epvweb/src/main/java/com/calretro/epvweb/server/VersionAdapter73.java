/*
 * Checks the request's session and returns its registration ID when regOK holds, otherwise null.
 */
package com.calretro.epvweb.server;

import mellevex.imsession.IMSession;
import mellevex.util.ServletJspWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionAdapter73 implements VersionAdapter
{

	@Override
	public String checkSession(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		// The session is built with a writer that wraps the response's own writer.
		ServletJspWriter out = new ServletJspWriter(
				response.getWriter());
		
		// check the session
        IMSession is = new IMSession(request, response, out);
        if (is.regOK())
        {
        	return is.getRegID();
        }
		
		return null;
	}

}
