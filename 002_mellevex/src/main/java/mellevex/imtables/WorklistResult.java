package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The studies of a worklist that the session's user may see: a signed-in user sees every study that passes the filters. */
public class WorklistResult
{
	private final IMSession session;
	private final TableDescriptor td;
	private boolean global;
	private PreparedStatement pst;
	private ResultSet rs;

	public WorklistResult(IMSession session, TableDescriptor td)
	{
		this.session = session;
		this.td = td;
	}

	public WorklistResult(IMSession session, TableDescriptor td, boolean b1, boolean b2)
	{
		this(session, td);
	}

	public void setGlobal(boolean global)
	{
		this.global = global;
	}

	public boolean next()
	{
		// Without a session, or with one not signed in, there are no rows.
		if (session == null || !session.regOK())
			return false;
		try
		{
			// The query is built and run on the first call only; later calls move through the same
			// rows.
			if (pst == null)
			{
				IMBaseFieldManager fm = td.getFieldManager();
				// "1=1" lets every filter start with " and ".
				StringBuilder sql = new StringBuilder("select * from " + fm.getTable() + " where 1=1");
				List<String> values = new ArrayList<String>();
				// Each default filter's values are split at ';', so "CT;MR" gives "in (?,?)" bound
				// to CT and MR. Only column names go into the SQL text.
				for (String colid : td.getTableParams().defaultFilters.stringPropertyNames())
				{
					String[] v = td.getTableParams().defaultFilters.getProperty(colid).split(";");
					sql.append(" and ").append(IMBaseFieldManager.staticGetDbName(colid)).append(" in (?");
					for (int i = 1; i < v.length; i++)
						sql.append(",?");
					sql.append(")");
					values.addAll(Arrays.asList(v));
				}
				pst = IMEnv.getDB().prepareStatement(sql.toString());
				for (int i = 0; i < values.size(); i++)
					pst.setString(i + 1, values.get(i));
				rs = pst.executeQuery();
			}
			if (rs.next())
				return true;
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("WorklistResult", e.getMessage());
		}
		// At the end or on an error the statement is closed, and later calls give false.
		close();
		return false;
	}

	public void close()
	{
		try
		{
			if (pst != null)
				pst.close();
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("WorklistResult", e.getMessage());
		}
	}

	/** the value of a field in the current row; any field of the table, requested or not */
	public String getValue(String colid)
	{
		try
		{
			// This is valid only after next() has returned true.
			return rs.getString(IMBaseFieldManager.staticGetDbName(colid));
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	public static boolean isInAccessList(IMSession session, String styiuid, String tmpPath)
	{
		TableDescriptor td = new TableDescriptor();
		WorklistTableParams params = new WorklistTableParams(session == null ? null : session.regID);
		params.defaultFilters.setProperty("SYUI", styiuid);
		td.setTableParams(params);
		WorklistResult result = new WorklistResult(session, td);
		result.setGlobal(true);
		// One row is enough.
		boolean found = result.next();
		result.close();
		return found;
	}
}
