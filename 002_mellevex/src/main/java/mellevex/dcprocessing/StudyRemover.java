package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

/** Removes studies and objects: their files in the DATA, PROCESSED and CACHE repositories and their rows. */
public class StudyRemover
{
	/**
	 * Marks the study invalid in its stored state (InvalidatedBy=user): no copy of it is to be kept. There is no archive
	 * on this device, so nothing else keeps one.
	 */
	public static void invalidate(IMSession session, String styiuid, String s1, String s2, String user) throws IMException, SQLException
	{
		if (RepositoryHandler.getLocation(RepositoryHandler.DATA, styiuid) == null)
			return;
		StoreState state = new StoreState(styiuid);
		state.load();
		state.setAttribute("InvalidatedBy", String.valueOf(user));
		state.save();
	}

	public static void partialDelete(IMSession session, String styiuid, String user, Collection<String> objectFileNames)
		throws IMException, SQLException
	{
		for (String fname : objectFileNames)
		{
			new File(RepositoryHandler.createDirectory(RepositoryHandler.DATA, styiuid, false), fname).delete();
			for (String repository : new String[] { RepositoryHandler.PROCESSED, IMEnvBase.getEnv("REPOSITORY_CACHE") })
			{
				File[] files = new File(RepositoryHandler.createDirectory(repository, styiuid, false)).listFiles();
				for (int i = 0; files != null && i < files.length; i++)
					if (files[i].getName().startsWith(fname + ".") || files[i].getName().startsWith(fname + "_"))
						files[i].delete();
			}
			deleteObjects("STYIUID=? and FNAME=?", styiuid, fname);
		}
	}

	/** removeStudy false keeps the study's row */
	public static void removeStudy(IMSession session, String styiuid, String s1, String user, boolean removeStudy)
		throws IMException, SQLException
	{
		for (String repository : new String[] { RepositoryHandler.DATA, RepositoryHandler.PROCESSED, IMEnvBase.getEnv("REPOSITORY_CACHE") })
			delete(new File(RepositoryHandler.createDirectory(repository, styiuid, false)));
		deleteObjects("STYIUID=?", styiuid);
		if (removeStudy)
			execute("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?", styiuid);
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	/** the object rows that match where, with their report rows */
	private static void deleteObjects(String where, String... args) throws SQLException
	{
		String objects = IMEnvBase.getEnv("OBJECTTBL") + " where " + where;
		execute("delete from " + IMEnvBase.getEnv("REPORTTBL") + " where SOPIUID in (select SOPIUID from " + objects + ")", args);
		execute("delete from " + objects, args);
	}

	private static void execute(String sql, String... args) throws SQLException
	{
		try (PreparedStatement pst = IMEnv.getDB().prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				pst.setString(i + 1, args[i]);
			pst.executeUpdate();
		}
	}
}
