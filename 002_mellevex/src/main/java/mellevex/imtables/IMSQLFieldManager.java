package mellevex.imtables;

/** The worklist fields over the given tables (the first: the study table the worklist reads); the field definitions are the built-in ones. */
public class IMSQLFieldManager extends IMBaseFieldManager
{
	private final String[] tables;

	public IMSQLFieldManager(String fieldsTable, String typesTable, String[] tables)
	{
		this.tables = tables;
	}

	@Override
	String getTable()
	{
		return tables[0];
	}
}
