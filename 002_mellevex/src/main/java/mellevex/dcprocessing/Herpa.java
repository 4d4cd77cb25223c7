package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The blue-line data of some of a study's objects, the input of createBlueLineSR: each object's UIDs and the copy of its
 * DICOM file that the SR references (in a temporary folder), and the blue lines added and removed between two versions
 * of a blue-line file. A blue-line file has a blue line a line: "<object file> <the line's data>".
 */
public class Herpa
{
	private final String styiuid;
	private final File tempDir;
	/** object file -> "<SOP instance UID> <SOP class UID>" */
	private final Map<String, String> objects = new TreeMap<String, String>();
	private final TreeSet<String> added = new TreeSet<String>(), removed = new TreeSet<String>();

	/** copyObjects: the objects' files are copied for the SR */
	public Herpa(String styiuid, Collection<String> objectNames, boolean copyObjects) throws IOException, SQLException
	{
		this.styiuid = styiuid;
		tempDir = Files.createTempDirectory(Paths.get(IMEnvBase.getEnv("TMP")), "herpa").toFile();
		String dir = RepositoryHandler.createDirectory(RepositoryHandler.DATA, styiuid, false);
		try (PreparedStatement pst = IMEnv.getDB().prepareStatement(
			"select SOPIUID, SOPCLUID from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? and FNAME=?"))
		{
			for (String fname : objectNames)
			{
				pst.setString(1, styiuid);
				pst.setString(2, fname);
				try (ResultSet rs = pst.executeQuery())
				{
					if (!rs.next())
						continue;
					objects.put(fname, rs.getString(1) + " " + rs.getString(2));
				}
				if (copyObjects)
					Files.copy(Paths.get(dir, fname), tempDir.toPath().resolve(fname));
			}
		}
	}

	/** the lines of the objects that are in newBlueLine and not in oldBlueLine are added, the others removed; a missing file has none */
	public void applyChangesFrom(File oldBlueLine, File newBlueLine)
	{
		List<String> old = lines(oldBlueLine), now = lines(newBlueLine);
		for (String line : now)
			if (!old.contains(line))
				added.add(line);
		for (String line : old)
			if (!now.contains(line))
				removed.add(line);
	}

	private List<String> lines(File f)
	{
		List<String> result = new ArrayList<String>();
		try
		{
			if (f != null && f.exists())
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
					if (objects.containsKey(line.trim().split("\\s+")[0]))
						result.add(line.trim());
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("Herpa", f + ": " + e.getMessage());
		}
		return result;
	}

	/**
	 * "STUDY <UID>", then for each object "OBJECT <file> <SOP instance UID> <SOP class UID> <copy>" followed by its
	 * "ADDED <line>" and "REMOVED <line>" lines; changedOnly leaves out the objects without changes.
	 */
	public void writeTo(OutputStream out, boolean changedOnly) throws IOException
	{
		PrintWriter w = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		w.print("STUDY " + styiuid + "\n");
		for (Map.Entry<String, String> o : objects.entrySet())
		{
			String changes = changes("ADDED", added, o.getKey()) + changes("REMOVED", removed, o.getKey());
			if (changedOnly && changes.length() == 0)
				continue;
			w.print("OBJECT " + o.getKey() + " " + o.getValue() + " " + new File(tempDir, o.getKey()) + "\n" + changes);
		}
		w.flush();
	}

	private static String changes(String kind, Collection<String> lines, String object)
	{
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			if (line.split("\\s+")[0].equals(object))
				sb.append(kind).append(' ').append(line).append('\n');
		return sb.toString();
	}

	public void cleanupTempDir()
	{
		File[] files = tempDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		tempDir.delete();
	}
}
