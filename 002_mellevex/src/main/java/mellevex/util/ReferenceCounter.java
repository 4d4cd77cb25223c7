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
		Integer n = COUNTS.get(k);
		COUNTS.put(k, n == null ? 1 : n + 1);
		return true;
	}

	public static synchronized void removeReference(String kind, String key, String holder)
	{
		String k = kind + "|" + key + "|" + holder;
		Integer n = COUNTS.get(k);
		if (n != null && n > 1)
			COUNTS.put(k, n - 1);
		else
			COUNTS.remove(k);
	}
}
