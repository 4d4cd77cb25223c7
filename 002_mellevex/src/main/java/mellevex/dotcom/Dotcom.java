package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.sql.SQLException;

public class Dotcom
{
	/** The device that serves the study, or null when it is this one (always, on a single device). */
	public static String getProxyID(IMSession session, String styiuid, boolean b) throws SQLException, IMException
	{
		return null;
	}
}
