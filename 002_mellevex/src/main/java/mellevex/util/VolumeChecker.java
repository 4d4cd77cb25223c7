package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

/** How fast the DATA repository fills. */
public class VolumeChecker
{
	private static final long MONTH = 30L * 24 * 3600 * 1000;

	/** bytes a year: what the DATA repository's mounts received in the last 30 days, for a year */
	public static double predictAnnualVolume()
	{
		long since = System.currentTimeMillis() - MONTH, bytes = 0;
		for (String mount : new RepositoryHandler(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA")).getMounts())
		{
			if (!Files.isDirectory(Paths.get(mount)))
				continue;
			try (Stream<Path> files = Files.walk(Paths.get(mount)))
			{
				long sum = 0; // a walk that fails half-way counts nothing
				Iterator<Path> i = files.iterator();
				while (i.hasNext())
				{
					File f = i.next().toFile();
					if (f.isFile() && f.lastModified() > since)
						sum += f.length();
				}
				bytes += sum;
			}
			catch (IOException | UncheckedIOException e)
			{
				Helper.ERRORLOG("predictAnnualVolume " + mount, e.toString());
			}
		}
		return bytes * 365.0 / 30;
	}
}
