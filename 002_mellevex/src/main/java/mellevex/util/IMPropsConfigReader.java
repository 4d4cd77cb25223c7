/*
 * Caches a properties file, using the fallback file when the main one does not exist. checkAndLoad
 * must run before getConfiguration returns any file's values, and it reloads only when the chosen
 * path or its modification time has changed.
 */
package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** A properties file, read again when it changes; the fallback file when the file does not exist. */
public class IMPropsConfigReader
{
	private final String file, fallbackFile;
	private String readFile;
	private long readTime;
	private IMPropsConfiguration configuration = new IMPropsConfiguration(new Properties());

	public IMPropsConfigReader(String file, String fallbackFile)
	{
		this.file = file;
		this.fallbackFile = fallbackFile;
	}

	public synchronized void checkAndLoad()
	{
		File f = new File(file).exists() ? new File(file) : new File(fallbackFile);
		if (f.getPath().equals(readFile) && f.lastModified() == readTime)
			return;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		catch (IOException e)
		{
			Helper.DEBUG("IMPropsConfigReader", e.getMessage());
		}
		// A failed read still installs whatever was read, possibly nothing, and is not retried
		// until the file's time changes.
		configuration = new IMPropsConfiguration(p);
		readFile = f.getPath();
		readTime = f.lastModified();
	}

	public IMPropsConfiguration getConfiguration()
	{
		return configuration;
	}
}
