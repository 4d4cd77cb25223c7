// Stand-in for the PACS device link (com.calretro.rmisubstitute): the call "describe a study", run by mellevex.http.RMISubstitute.
package com.calretro.rmisubstitute.call.singlestudy;

import java.io.Serializable;

public class DescribeStudyCall implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String styiuid, currentURI, tmpPath;

	public DescribeStudyCall(String styiuid, String currentURI, String tmpPath)
	{
		this.styiuid = styiuid;
		this.currentURI = currentURI;
		this.tmpPath = tmpPath;
	}

	public String getStyiuid()
	{
		return styiuid;
	}

	public String getCurrentURI()
	{
		return currentURI;
	}

	public String getTmpPath()
	{
		return tmpPath;
	}
}
