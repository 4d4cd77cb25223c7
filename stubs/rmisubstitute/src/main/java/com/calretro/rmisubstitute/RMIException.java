// Stand-in for the PACS device link's failure (com.calretro.rmisubstitute).
package com.calretro.rmisubstitute;

public class RMIException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RMIException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
