/*
 * Wraps the Properties that IMPropsConfigReader read; getProperties returns that same object, not
 * a copy.
 */
package mellevex.util;

import java.util.Properties;

public class IMPropsConfiguration
{
	private final Properties properties;

	IMPropsConfiguration(Properties properties)
	{
		this.properties = properties;
	}

	public Properties getProperties()
	{
		return properties;
	}
}
