/*
 * Holds a worklist table's settings for one user: the fields shown, the default filters and the
 * calcOnDemand flag, which setCalcOnDemand only ever sets; the request constructor reads nothing
 * from the request.
 */
package mellevex.imtables;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class WorklistTableParams
{
	final String regID;
	String[] defaultFields = new String[0];
	/** field id -> ';'-separated values, one of which the field must equal */
	Properties defaultFilters = new Properties();
	boolean calcOnDemand;

	public WorklistTableParams(String regID)
	{
		this.regID = regID;
	}

	public WorklistTableParams(HttpServletRequest request, String regID)
	{
		this(regID);
	}

	public void setDefaultFields(String[] colids)
	{
		defaultFields = colids;
	}

	public void setDefaultFilters(Properties filters)
	{
		defaultFilters = filters;
	}

	public void setCalcOnDemand()
	{
		calcOnDemand = true;
	}
}
