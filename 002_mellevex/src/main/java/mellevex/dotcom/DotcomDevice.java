package mellevex.dotcom;

/** A device of the PACS cluster. */
public class DotcomDevice
{
	/** holds only the database, the studies live on its child devices */
	public boolean isDbOnly()
	{
		return false;
	}

	public boolean hasMultipleClusters()
	{
		return false;
	}
}
