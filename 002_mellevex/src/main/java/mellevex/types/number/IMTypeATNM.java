package mellevex.types.number;

/** The attachment number of an object: set (above 0) for attachments such as scanned documents. */
public class IMTypeATNM
{
	public static String isAttachmentClause()
	{
		return "(ATTACHNUM IS NOT NULL AND ATTACHNUM > 0)";
	}
}
