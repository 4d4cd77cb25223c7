package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

public class FilterNames implements FilenameFilter
{
	private final String pattern;
	private final int mode;

	/** mode 1: names that start with the pattern; otherwise names equal to it */
	public FilterNames(String pattern, int mode)
	{
		this.pattern = pattern;
		this.mode = mode;
	}

	@Override
	public boolean accept(File dir, String name)
	{
		return mode == 1 ? name.startsWith(pattern) : name.equals(pattern);
	}
}
