package mellevex.dotcom;

/** A device of the PACS cluster. */
public class DotcomDevice
{
	private final boolean dbOnly;

	DotcomDevice(boolean dbOnly)
	{
		this.dbOnly = dbOnly;
	}

	/** holds only the database, the studies live on its child devices */
	public boolean isDbOnly()
	{
		return dbOnly;
	}

	public boolean hasMultipleClusters()
	{
		return false;
	}
}
