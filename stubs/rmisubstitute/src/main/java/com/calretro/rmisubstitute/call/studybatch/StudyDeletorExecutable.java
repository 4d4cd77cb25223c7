// Stand-in for the PACS device link (com.calretro.rmisubstitute): deletes studies on the device that owns them (a device
// that holds its studies) as StudyToolbox.deleteStudies does there: mellevex.jsputil.StudyToolbox.deleteStudy for each
// (called by name: this module does not depend on mellevex).
package com.calretro.rmisubstitute.call.studybatch;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

public class StudyDeletorExecutable implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String user;
	private final boolean removeStudy, noBackup;
	private final String[] partialObjects;

	public StudyDeletorExecutable(String user, boolean removeStudy, String[] partialObjects, boolean noBackup)
	{
		this.user = user;
		this.removeStudy = removeStudy;
		this.partialObjects = partialObjects;
		this.noBackup = noBackup;
	}

	public void execute(String[] styiuids) throws Exception
	{
		Method deleteStudy = Class.forName("mellevex.jsputil.StudyToolbox")
			.getDeclaredMethod("deleteStudy", String.class, String.class, boolean.class, Collection.class, boolean.class);
		deleteStudy.setAccessible(true);
		try
		{
			for (String styiuid : styiuids)
				deleteStudy.invoke(null, styiuid, user, removeStudy, partialObjects == null ? null : Arrays.asList(partialObjects), noBackup);
		}
		catch (InvocationTargetException e)
		{
			throw (Exception)e.getCause();
		}
	}
}
