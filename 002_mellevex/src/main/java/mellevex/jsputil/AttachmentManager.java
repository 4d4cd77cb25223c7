package mellevex.jsputil;

/** Who may see attachments (scanned documents) where. */
public class AttachmentManager
{
	public enum LOCATION { WEBVIEWER }

	public enum ACCESS { NO, READ }

	/** a signed-in user may read every kind of attachment */
	public static ACCESS getAccess(String docType, String regID, LOCATION where)
	{
		return regID == null ? ACCESS.NO : ACCESS.READ;
	}
}
