/*
 * Maps worklist field ids to study-table columns, in the order they are defined, which a
 * LinkedHashMap keeps for staticGetColids; getTable names the table and subclasses may change it.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

import java.util.Collection;
import java.util.LinkedHashMap;

/** The worklist fields: field id -> column of the study table. */
public class IMBaseFieldManager
{
	private static final LinkedHashMap<String, String> DB_NAMES = new LinkedHashMap<String, String>();

	static
	{
		// Pairs of field id then column, read two at a time, so the array must keep an even
		// length.
		String[] f = { "SYUI", "STYIUID", "SSUI", "SRCSTUDY", "PANM", "PNAME", "PDOB", "PBIRTHDATE", "PSEX", "PSEX",
			"PAGE", "PAGE", "DATE", "STYDATE", "ACCN", "ACCNUMBER", "DSCR", "STYDESCR", "MODA", "MODALITY" };
		for (int i = 0; i < f.length; i += 2)
			DB_NAMES.put(f[i], f[i + 1]);
	}

	public static String staticGetDbName(String colid)
	{
		return DB_NAMES.get(colid);
	}

	public static Collection<String> staticGetColids()
	{
		return DB_NAMES.keySet();
	}

	public static boolean isDateField(String colid)
	{
		return "DATE".equals(colid) || "PDOB".equals(colid);
	}

	/** the table the worklist reads */
	String getTable()
	{
		return IMEnvBase.getEnv("STUDYTBL");
	}
}
