/*
 * Runs one rules file under ROOT through StudyToolbox's read, add and log methods in sequence,
 * deleting it at the end even on failure.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Rules files of object rules: read, added to, and written for the log. */
public class RulesFileTest
{
	@Test
	public void rulesFile() throws Exception
	{
		File f = new File(IMEnvBase.getEnv("ROOT"), "rules" + System.nanoTime());
		f.getParentFile().mkdirs();
		try
		{
			// A file that does not exist yet reads as null.
			assertNull(StudyToolbox.readRulesFromFile(f.getPath()));
			Files.write(f.toPath(), "# kept objects\n\n report \n!report\n".getBytes());
			// Comment and blank lines drop out, spaces are trimmed, and '!report' comes before
			// 'report', not in file order.
			assertEquals("[!report, report]", StudyToolbox.readRulesFromFile(f.getPath()).toString());
			StudyToolbox.addRulesToFile(f.getPath(), Arrays.asList("x"));
			// rules2log writes '!report' as 'non-report' and joins the rules with commas.
			assertEquals("non-report,report,x", StudyToolbox.rules2log(StudyToolbox.readRulesFromFile(f.getPath())));
			// "study" takes every object: it is the only rule left
			StudyToolbox.addRulesToFile(f.getPath(), null);
			assertEquals("study\n", new String(Files.readAllBytes(f.toPath())));
			assertEquals("-", StudyToolbox.rules2log(StudyToolbox.readRulesFromFile(f.getPath())));
			assertEquals("-", StudyToolbox.rules2log(Collections.<String>emptyList()));
		}
		finally
		{
			f.delete();
		}
	}
}
