// Stand-in for the PACS device link (com.calretro.rmisubstitute): thrown by a call that must be redone on another device.
package com.calretro.rmisubstitute;

public class RedirectCallException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String proxyID;

	public RedirectCallException(String proxyID)
	{
		super("redirect to " + proxyID);
		this.proxyID = proxyID;
	}

	public String getProxyID()
	{
		return proxyID;
	}
}
