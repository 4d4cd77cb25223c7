// Stand-in for the PACS device link's call context (com.calretro.rmisubstitute): it carries the caller's session.
package com.calretro.rmisubstitute;

public class RMIContext
{
	private final Object session;

	public RMIContext(Object session)
	{
		this.session = session;
	}

	public Object getSession()
	{
		return session;
	}
}
