package mellevex.jsputil;

/** How the StorescpReg task registers an object; the option is its command-line flag. */
public enum ReindexMode
{
	OPT_NONE("");

	private final String option;

	ReindexMode(String option)
	{
		this.option = option;
	}

	public String getOption()
	{
		return option;
	}
}
