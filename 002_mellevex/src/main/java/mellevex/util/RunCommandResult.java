/*
 * Holds a command's exit code, standard output and error text in final fields that only the
 * constructor sets.
 */
package mellevex.util;

public class RunCommandResult
{
	private final int exitCode;
	private final String output, error;

	public RunCommandResult(int exitCode, String output, String error)
	{
		this.exitCode = exitCode;
		this.output = output;
		this.error = error;
	}

	public int getExitCode()
	{
		return exitCode;
	}

	/** standard output, trailing white space removed */
	public String getOutput()
	{
		return output;
	}

	public String getError()
	{
		return error;
	}

	@Override
	public String toString()
	{
		// Exit 1 with empty output and error gives "exit 1 [] []".
		return "exit " + exitCode + " [" + output + "] [" + error + "]";
	}
}
