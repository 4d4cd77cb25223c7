/*
 * Gathers the fields of one operation log line in an EnumMap, so they print in FIELD declaration
 * order, and writes the level, the operation and the map's text to a Syslog.
 */
package mellevex.util;

import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;

import java.util.EnumMap;
import java.util.Properties;

/** A line of the operation log: what was done, on which study, by whom. */
public class OperLogEntry
{
	public enum LEVEL { STUDY }

	public enum FIELD { STYIUID, PNAME, MODALITY, FNAME, CHANGES, MESSAGE, USER }

	private final LEVEL level;
	private final String operation;
	private final EnumMap<FIELD, String> fields = new EnumMap<FIELD, String>(FIELD.class);

	public OperLogEntry(LEVEL level, String operation)
	{
		this.level = level;
		this.operation = operation;
	}

	public void setBasicStudyFields(IMSession session, String styiuid)
	{
		Properties p = StudyToolbox.getStudyDataForLogs(styiuid);
		setField(FIELD.STYIUID, styiuid);
		setField(FIELD.PNAME, p.getProperty("PNAME"));
		setField(FIELD.MODALITY, p.getProperty("MODALITY"));
		if (session != null)
			setField(FIELD.USER, session.regID);
	}

	public void setField(FIELD field, String value)
	{
		// Null values are skipped, so a missing patient name or modality leaves its field out
		// rather than printing null.
		if (value != null)
			fields.put(field, value);
	}

	public void log(Syslog syslog, int severity)
	{
		syslog.log(severity, level + " " + operation + " " + fields);
	}
}
