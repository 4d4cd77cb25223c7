package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;

/**
 * The cluster configuration: this program is one device that holds its studies and its database, or, with the setting
 * DB_ONLY=true, only the database. Its child devices are this program too: a call sent to another device runs as a child.
 */
public class DotcomConfig
{
	private static final ThreadLocal<Boolean> ON_CHILD = new ThreadLocal<Boolean>();

	public static DotcomDevice selfDevice()
	{
		return new DotcomDevice(ON_CHILD.get() == null && "true".equals(IMEnvBase.getEnv("DB_ONLY")));
	}

	/** whether this thread runs a call sent to a child device */
	public static void setOnChild(boolean onChild)
	{
		if (onChild)
			ON_CHILD.set(Boolean.TRUE);
		else
			ON_CHILD.remove();
	}
}
