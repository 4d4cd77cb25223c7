/*
 * Runs the calls between devices inside this process. A DescribeStudyCall runs
 * StudyToolbox.getStudyDescriptionXML directly, and when that throws RedirectCallException,
 * invokeThere finds the same method by reflection and runs it. invokeThere marks the thread as a
 * child device through DotcomConfig.setOnChild while the method runs, which changes what
 * DotcomConfig.selfDevice reports. It also unwraps the called method's exceptions.
 */
package mellevex.http;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.call.singlestudy.DescribeStudyCall;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;

/** Calls between the devices of the PACS. This device is the only one: every call runs here. */
public class RMISubstitute
{
	public static RMIContext getContext(IMSession session) throws IMException
	{
		return new RMIContext(session);
	}

	public static Object invoke(RMIContext context, DescribeStudyCall call)
		throws IMException, SQLException, IOException, ClassNotFoundException, InterruptedException, RMIException
	{
		try
		{
			return StudyToolbox.getStudyDescriptionXML(context, call.getStyiuid(), call.getCurrentURI(), call.getTmpPath());
		}
		catch (RedirectCallException e)
		{
			return invokeThere(context, e.getProxyID(), StudyToolbox.class, "getStudyDescriptionXML",
				new Object[] { call.getStyiuid(), call.getCurrentURI(), call.getTmpPath() });
		}
	}

	/** Runs the static cls.methodName(RMIContext, args...) on device deviceID, a child device of this one. */
	public static Object invokeThere(RMIContext context, String deviceID, Class<?> cls, String methodName, Object[] args)
		throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
	{
		// The context goes first because only methods whose first parameter is RMIContext are
		// matched; three args give a four-element array.
		Object[] all = new Object[args.length + 1];
		all[0] = context;
		System.arraycopy(args, 0, all, 1, args.length);
		for (Method m : cls.getMethods())
		{
			// Methods are matched only by name, being static, parameter count and first parameter
			// type; the first one getMethods returns that passes is run.
			if (!m.getName().equals(methodName) || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != all.length
				|| m.getParameterTypes()[0] != RMIContext.class)
				continue;
			DotcomConfig.setOnChild(true);
			try
			{
				return m.invoke(null, all);
			}
			catch (InvocationTargetException e)
			{
				// Checked exceptions this method declares are rethrown as they are; anything else,
				// runtime errors included, is wrapped in an RMIException naming the method and
				// device.
				Throwable t = e.getCause();
				if (t instanceof IMException) throw (IMException)t;
				if (t instanceof SQLException) throw (SQLException)t;
				if (t instanceof IOException) throw (IOException)t;
				if (t instanceof ClassNotFoundException) throw (ClassNotFoundException)t;
				if (t instanceof RMIException) throw (RMIException)t;
				throw new RMIException(methodName + " failed on " + deviceID, t);
			}
			catch (IllegalAccessException e)
			{
				throw new RMIException(methodName + " not callable", e);
			}
			finally
			{
				DotcomConfig.setOnChild(false);
			}
		}
		throw new RMIException("no method " + cls.getName() + "." + methodName + "(RMIContext, " + args.length + " arguments)", null);
	}
}
