package com.calretro.epvweb.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementations may write to the response and may throw. They define what the returned string
 * means.
 */
public interface VersionAdapter {

	/**
	 * Checks the session of an incoming request.
	 * 
	 * @param req - The Http Request
	 * @param rsp - The Http Response
	 */
	public String checkSession(HttpServletRequest req, HttpServletResponse rsp) throws Exception;
}
