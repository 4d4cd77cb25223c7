package mellevex.jsputil;

import java.net.InetAddress;
import java.net.URI;

public class LocalIp
{
	/** true when the URI's host is on this machine or in a private network */
	public static boolean isLocal(String currentURI)
	{
		try
		{
			InetAddress a = InetAddress.getByName(new URI(currentURI).getHost());
			return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
