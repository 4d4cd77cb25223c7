package mellevex.jsputil;

import mellevex.imtables.IMBaseFieldManager;

import java.util.Collection;

public class EditToolbox
{
	/** the ids of all fields kept in the database */
	public static Collection<String> allDbColids = IMBaseFieldManager.staticGetColids();
}
