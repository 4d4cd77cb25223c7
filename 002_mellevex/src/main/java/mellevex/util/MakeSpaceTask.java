package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The task that makes space in the repositories; here only its reading of the disks. */
public class MakeSpaceTask
{
	/**
	 * The partitions (their mount points, from df) of the DATA and CACHE repositories' mounts, in KB:
	 * "DATA" -> partition -> TOTAL, FREE; "CACHE" -> partition -> TOTAL, MYUSED (used by the cache's own files).
	 */
	public static Map<String, HashMap<String, Properties>> parseDiskInfo() throws IMException
	{
		Map<String, HashMap<String, Properties>> info = new HashMap<String, HashMap<String, Properties>>();
		String[][] repositories = { { "DATA", IMEnvBase.getEnv("REPOSITORY_DICOM_DATA") }, { "CACHE", IMEnvBase.getEnv("REPOSITORY_CACHE") } };
		for (String[] r : repositories)
		{
			HashMap<String, Properties> partitions = new HashMap<String, Properties>();
			info.put(r[0], partitions);
			for (String mount : new RepositoryHandler(r[1]).getMounts())
			{
				if (!new File(mount).isDirectory())
					continue;
				// Filesystem 1024-blocks Used Available Capacity Mounted-on
				String[] df = lastLine(new String[] { "df", "-P", "-k", mount }).split("\\s+");
				Properties p = partitions.computeIfAbsent(df[5], k -> new Properties());
				p.setProperty("TOTAL", df[1]);
				if (r[0].equals("DATA"))
					p.setProperty("FREE", df[3]);
				else
					p.setProperty("MYUSED", "" + (Long.parseLong(p.getProperty("MYUSED", "0"))
						+ Long.parseLong(lastLine(new String[] { "du", "-s", "-k", mount }).split("\\s+")[0])));
			}
		}
		return info;
	}

	private static String lastLine(String[] cmd) throws IMException
	{
		RunCommandResult r = Helper.runCommandEx(cmd, null);
		if (r.getExitCode() != 0 || r.getOutput().length() == 0)
			throw new IMException(Helper.toString(cmd) + ": " + r);
		return r.getOutput().substring(r.getOutput().lastIndexOf('\n') + 1).trim();
	}
}
