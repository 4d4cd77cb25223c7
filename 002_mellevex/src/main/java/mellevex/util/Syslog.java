package mellevex.util;

/** The system log of one program (ident) in a facility; here the lines go to the program's log. */
public class Syslog
{
	private final String ident, facility;

	public Syslog(String ident, int option, String facility)
	{
		this.ident = ident;
		this.facility = facility;
	}

	public void log(int severity, String message)
	{
		Helper.INFOLOG(facility + " " + ident + "[" + severity + "]: " + message);
	}
}
