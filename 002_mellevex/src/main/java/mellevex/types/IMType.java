package mellevex.types;

import mellevex.imtables.IMBaseFieldManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Values of worklist fields. */
public class IMType
{
	/** the column's value, "" for SQL NULL */
	public static String getValueFromRS(ResultSet rs, String dbColumn) throws SQLException
	{
		String v = rs.getString(dbColumn);
		return v == null ? "" : v;
	}

	/** the field's value as shown: dates (DICOM YYYYMMDD) as YYYY-MM-DD */
	public static String getValueDispFromRS(ResultSet rs, String colid) throws SQLException
	{
		String v = getValueFromRS(rs, IMBaseFieldManager.staticGetDbName(colid));
		if (IMBaseFieldManager.isDateField(colid) && v.length() == 8)
			return v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6);
		return v;
	}
}
