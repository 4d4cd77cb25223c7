package mellevex.taskd;

import mellevex.util.Helper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts tasks of the task daemon; a task of kind "class" is the main() of a class, run here in its own thread. */
public class IMScriptContext
{
	public boolean createChildTask(String taskName, String commandLine, String kind, String user)
	{
		List<String> words = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(commandLine);
		while (m.find())
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		try
		{
			final Method main = Class.forName(words.get(0)).getMethod("main", String[].class);
			final String[] args = words.subList(1, words.size()).toArray(new String[0]);
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						main.invoke(null, (Object)args);
					}
					catch (Exception e)
					{
						Helper.ERRORLOG(taskName, Helper.toString(e));
					}
				}
			}, taskName);
			t.start();
			return true;
		}
		catch (Exception e)
		{
			Helper.ERRORLOG(taskName, "cannot start " + commandLine + ": " + e);
			return false;
		}
	}
}
