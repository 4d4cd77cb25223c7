// Stand-in for the PACS device link (com.calretro.rmisubstitute): a file on a device (deviceToward null: this one).
package com.calretro.rmisubstitute.param;

import java.io.File;
import java.io.Serializable;

public class FileResource implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final File absolute;
	private final String deviceToward;

	public FileResource(File absolute, String deviceToward)
	{
		this.absolute = absolute;
		this.deviceToward = deviceToward;
	}

	public String getDeviceToward()
	{
		return deviceToward;
	}

	public File getAbsolute()
	{
		return absolute;
	}

	public String getFileName()
	{
		return absolute.getName();
	}
}
