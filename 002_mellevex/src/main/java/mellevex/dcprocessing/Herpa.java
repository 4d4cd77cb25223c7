package mellevex.dcprocessing;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;

/** The blue-line data of a study's objects, the input of createBlueLineSR. Its logic comes with issue [D]. */
public class Herpa
{
	private final String styiuid;
	private final Collection<String> objectNames;

	public Herpa(String styiuid, Collection<String> objectNames, boolean b) throws IOException, SQLException
	{
		this.styiuid = styiuid;
		this.objectNames = objectNames;
	}

	public void applyChangesFrom(File oldBlueLine, File newBlueLine)
	{
		throw new UnsupportedOperationException("issue [D]");
	}

	public void writeTo(OutputStream out, boolean b) throws IOException
	{
		throw new UnsupportedOperationException("issue [D]");
	}

	public void cleanupTempDir()
	{
		throw new UnsupportedOperationException("issue [D]");
	}
}
