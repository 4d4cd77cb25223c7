// Stand-in for the PACS device link (com.calretro.rmisubstitute): one device owns every study, so the call runs here.
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;

public class BatchStudyCaller
{
	public static void makeCall(RMIContext context, String[] styiuids, StudyDeletorExecutable executable) throws Exception
	{
		executable.execute(styiuids);
	}
}
