/*
 * Writes configuration files for the DATA repository and related settings, then checks the HTML of
 * RepositoryValidator.validateAll and the flags of RepositoryHandler.getRepositoryStatus. FILES
 * lists all the tests may write, deleted after each test.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** The repository validation report on a data repository made here: two mounts (one missing), limits, bad values. */
public class RepositoryValidatorTest
{
	static final String DATA = IMEnvBase.getEnv("REPOSITORY_DICOM_DATA");
	/**
	 * m1's repositorypart.cfg comes before m1 itself, since File.delete removes only an empty
	 * folder.
	 */
	static final File[] FILES = { new File(DATA, "repository.cfg"), new File(DATA, "m1/repositorypart.cfg"), new File(DATA, "m1"),
		new File(IMEnvBase.getEnv("CONF"), "limit.conf"), new File(IMEnvBase.getEnv("DISK_FULL_FLAG_FILE")),
		new File(IMEnvBase.getEnv("ARCHIVE_VAR"), "archive.cfg") };

	static void write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	@After
	public void remove()
	{
		for (File f : FILES)
			f.delete();
	}

	@Test
	public void validateAll() throws Exception
	{
		// every limit at 0: the data repository is full
		write(FILES[0], "mountPoints=m1\\m2\nremindLimit=0\nwarnLimit=0\nwarn2Limit=0\nwarn3Limit=0\nswitchLimit=0\nfullLimit=0\n"
			+ "cleanLimit=0\nmoveLimit=0\nwarnLimt=5\n");
		// Writing this file makes m1; m2 is never made, hence the incomplete status and the
		// missing-folder error.
		write(FILES[1], "switchLimit=high\ntype=fast\n");
		write(FILES[3], "NO_DELETE=false\nSAFETY_FREE_LIMIT=12\n");
		// An empty flag file is enough for the DISK_FULL warning.
		write(FILES[4], "");
		String html = new RepositoryValidator().validateAll();
		for (String s : new String[] { "Safety free limit: 12%", "WARNING: The DISK_FULL flag is actually on", "Base directory: " + DATA,
			"ERROR: Repository status: Full and incomplete", "WARNING:  unknown property in repository.cfg (may be misspelling!):'warnLimt'",
			"ERROR: fullLimit is not greater than switchLimit", "Mount: " + DATA + "/m1", "&nbsp;&nbsp;&nbsp;type = fast",
			"WARNING: couldn't parse value for switchLimit :high", "Mount: " + DATA + "/m2</FONT></B><BR><BR><B><FONT color=red>ERROR: "
				+ "the folder of this mount doesn't exist!" })
			assertTrue(s, html.contains(s));
		assertFalse(html.contains("disk_info"));
		// a server that deletes nothing, with an archive
		write(FILES[3], "NO_DELETE=true\n");
		write(FILES[5], "Archive=yes\n");
		assertTrue(new RepositoryValidator().validateAll().contains("WARNING: NO_DELETE is set for this server, though it has internal archive."));
	}

	@Test
	public void repositoryStatus() throws Exception
	{
		// No repository folder: MISSING, 256, and nothing else.
		assertEquals(256, new RepositoryHandler(DATA + "/none").getRepositoryStatus());
		// full, switch, cannot move, warn 3, 2, 1, remind, incomplete
		write(FILES[0], "mountPoints=m1\\m2\nremindLimit=0\nwarnLimit=0\nwarn2Limit=0\nwarn3Limit=0\nswitchLimit=0\nfullLimit=0\nmoveLimit=0\n");
		write(FILES[1], "switchLimit=x\n");
		// m1's 'x' falls back to the repository's switchLimit 0, so any percent used meets every
		// limit: m2 gives INCOMPLETE, m1 at moveLimit with no mount under its switchLimit gives
		// CANNOTMOVE, 1 + 2 + ... + 128 = 255.
		assertEquals(255, new RepositoryHandler(DATA).getRepositoryStatus());
		// the mount's own limits count first
		write(FILES[1], "switchLimit=100\nfullLimit=100\n");
		// With m1 below 100% used, FULL and SWITCH clear and m1 is switchable, so CANNOTMOVE goes
		// too; the warnings read only repository.cfg and stay: 143.
		assertEquals(128 | 8 | 4 | 2 | 1, new RepositoryHandler(DATA).getRepositoryStatus());
	}
}
