package mellevex.types.string;

/** DICOM person names (PN). */
public class IMTypePN
{
	/** "Doe^John^^Dr" -> "Doe John Dr": the alphabetic group, its components separated by spaces */
	public static String displayOrdinaryText(String pn)
	{
		StringBuilder sb = new StringBuilder();
		for (String c : pn.split("=", -1)[0].split("\\^"))
			if (c.trim().length() > 0)
				sb.append(sb.length() > 0 ? " " : "").append(c.trim());
		return sb.toString();
	}
}
