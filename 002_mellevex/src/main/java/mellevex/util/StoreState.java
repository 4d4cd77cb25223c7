package mellevex.util;

import mellevex.exception.IMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** A study's stored state: <study DATA folder>/.info/storestate (SourceStudy, OwnerDevice, ...), written by its registration. */
public class StoreState
{
	private final String styiuid;
	private final Properties state = new Properties();
	private String file;

	public StoreState(String styiuid)
	{
		this.styiuid = styiuid;
	}

	public void load() throws IMException
	{
		String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, styiuid);
		if (dir == null)
			throw new IMException("no study folder for " + styiuid);
		file = dir + "/.info/storestate";
		try (InputStream in = new FileInputStream(file))
		{
			state.load(in);
		}
		catch (IOException e)
		{
			Helper.DEBUG("StoreState", e.getMessage());
		}
	}

	/** writes the loaded state with the attributes set since */
	public void save() throws IMException
	{
		new File(file).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			state.store(out, null);
		}
		catch (IOException e)
		{
			throw new IMException("cannot write " + file + ": " + e.getMessage());
		}
	}

	/** the study this one was made from; itself when selfIfNone and none is stored */
	public String getSourceStudy(boolean selfIfNone)
	{
		return state.getProperty("SourceStudy", selfIfNone ? styiuid : null);
	}

	public String getAttribute(String key, String def)
	{
		return state.getProperty(key, def);
	}

	public void setAttribute(String key, String value)
	{
		state.setProperty(key, value);
	}
}
