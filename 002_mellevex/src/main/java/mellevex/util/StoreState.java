package mellevex.util;

import mellevex.exception.IMException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** A study's stored state: <study DATA folder>/.info/storestate (SourceStudy, OwnerDevice, ...). */
public class StoreState
{
	private final String styiuid;
	private final Properties state = new Properties();

	public StoreState(String styiuid)
	{
		this.styiuid = styiuid;
	}

	public void load() throws IMException
	{
		String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, styiuid);
		if (dir == null)
			throw new IMException("no study folder for " + styiuid);
		try (InputStream in = new FileInputStream(dir + "/.info/storestate"))
		{
			state.load(in);
		}
		catch (IOException e)
		{
			Helper.DEBUG("StoreState", e.getMessage());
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
}
