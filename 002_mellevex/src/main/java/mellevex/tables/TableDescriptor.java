/*
 * Pairs a worklist's field manager with its table parameters; the manager starts as a plain
 * IMBaseFieldManager, while the parameters stay null until set.
 */
package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistTableParams;

public class TableDescriptor
{
	private IMBaseFieldManager fieldManager = new IMBaseFieldManager();
	private WorklistTableParams tableParams;

	public void setFieldManager(IMBaseFieldManager fieldManager)
	{
		this.fieldManager = fieldManager;
	}

	public IMBaseFieldManager getFieldManager()
	{
		return fieldManager;
	}

	public void setTableParams(WorklistTableParams tableParams)
	{
		this.tableParams = tableParams;
	}

	public WorklistTableParams getTableParams()
	{
		return tableParams;
	}
}
