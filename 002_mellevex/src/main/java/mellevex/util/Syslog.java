package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;

/** The system log of one program (ident) in a facility: the lines go to LOG_HOME/<facility>.log. */
public class Syslog
{
	private final String ident, facility;

	public Syslog(String ident, int option, String facility)
	{
		this.ident = ident;
		this.facility = facility;
	}

	/** severity as in syslog: 3 error, 4 warning, 6 info, 7 debug */
	public void log(int severity, String message)
	{
		File file = new File(IMEnvBase.getEnv("LOG_HOME"), facility + ".log");
		file.getParentFile().mkdirs();
		synchronized (Syslog.class)
		{
			try (Writer w = new FileWriter(file, true))
			{
				w.write(LocalDateTime.now() + " " + ident + "[" + severity + "]: " + message + "\n");
			}
			catch (IOException e)
			{
				Helper.ERRORLOG("Syslog " + file, e.getMessage());
			}
		}
	}
}
