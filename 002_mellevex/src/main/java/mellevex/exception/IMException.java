/*
 * The checked exception the PACS code throws with a message.
 */
package mellevex.exception;

public class IMException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IMException(String message)
	{
		super(message);
	}
}
