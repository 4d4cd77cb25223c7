package mellevex.dotcom;

/** The cluster configuration: this program runs as one device that holds its studies and its database. */
public class DotcomConfig
{
	private static final DotcomDevice SELF = new DotcomDevice();

	public static DotcomDevice selfDevice()
	{
		return SELF;
	}
}
