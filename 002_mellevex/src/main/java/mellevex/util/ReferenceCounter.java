package mellevex.util;

import java.util.HashMap;

/**
 * Who holds what (an object file, a study folder, a registration) in this process. A STORESCPREG reference (an object
 * stored and waiting for its registration) is held once: a second one for the same object is refused.
 */
public class ReferenceCounter
{
	private static final HashMap<String, Integer> COUNTS = new HashMap<String, Integer>();

	public static synchronized boolean addReference(String kind, String key, String holder)
	{
		String k = kind + "|" + key + "|" + holder;
		if ("STORESCPREG".equals(kind) && COUNTS.containsKey(k))
			return false;
		COUNTS.merge(k, 1, Integer::sum);
		return true;
	}

	public static synchronized void removeReference(String kind, String key, String holder)
	{
		COUNTS.computeIfPresent(kind + "|" + key + "|" + holder, (k, n) -> n > 1 ? n - 1 : null);
	}
}
