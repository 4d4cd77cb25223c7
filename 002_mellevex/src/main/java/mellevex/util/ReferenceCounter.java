package mellevex.util;

import java.util.HashMap;

/** Who holds what (an object file, a study folder, a registration) in this process. */
public class ReferenceCounter
{
	private static final HashMap<String, Integer> COUNTS = new HashMap<String, Integer>();

	public static synchronized boolean addReference(String kind, String key, String holder)
	{
		COUNTS.merge(kind + "|" + key + "|" + holder, 1, Integer::sum);
		return true;
	}

	public static synchronized void removeReference(String kind, String key, String holder)
	{
		COUNTS.computeIfPresent(kind + "|" + key + "|" + holder, (k, n) -> n > 1 ? n - 1 : null);
	}
}
