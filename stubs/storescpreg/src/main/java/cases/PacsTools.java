// Stand-in for the PACS programs that StudyToolbox runs: each is a script in stubs/pacs-tools/bin that runs this class with
// its own name and arguments: processorder.sh (the order processor), listReportObjects and createBlueLineSR (the SR tools),
// saveUploaded (stores an uploaded DICOM file), createORUMessage.sh and createORMMessage.sh (the HL7 interface to the RIS).
// What the RIS interface and the SR maker are given goes to the file PACS_TOOLS_LOG.
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

public class PacsTools
{
	public static void main(String[] args)
	{
		try
		{
			run(args[0], Arrays.asList(args).subList(1, args.length));
		}
		catch (Exception e)
		{
			System.err.println(args[0] + ": " + e);
			System.exit(1);
		}
		System.exit(0);
	}

	static void run(String tool, List<String> a) throws Exception
	{
		switch (tool)
		{
			case "processorder.sh":
				// -f <tag file> -u <user>: the file names the order by its study UID only: the order is cancelled
				String order = null;
				for (String line : Files.readAllLines(Paths.get(option(a, "-f"))))
					if (line.contains("(0020,000d)") && line.contains("-v \""))
						order = line.substring(line.indexOf("-v \"") + 4, line.lastIndexOf('"'));
				if (!StudyToolbox.isOrder(order))
					throw new Exception("no order " + order);
				StudyRemover.removeStudy(null, order, null, option(a, "-u"), true);
				break;
			case "listReportObjects":
				// -S <study>: the files of its reports
				try (PreparedStatement pst = IMEnv.getDB().prepareStatement("select FNAME from " + IMEnvBase.getEnv("REPORTTBL")
					+ " natural join " + IMEnvBase.getEnv("OBJECTTBL") + " where SRCSTUDY=? order by FNAME"))
				{
					pst.setString(1, option(a, "-S"));
					ResultSet rs = pst.executeQuery();
					while (rs.next())
						System.out.println(rs.getString(1));
				}
				break;
			case "saveUploaded":
				// <file>: registered in its study; its UIDs as properties
				DicomParser parser = new DicomParser(a.get(0));
				parser.parse();
				DicomItem ds = parser.getDataset();
				String stored = StorescpReg.register(a.get(0), null);
				String[] keys = { "SOPInstanceUID", "SOPClassUID", "PBAcquisitionDate", "PBAcquisitionTime" };
				int[] tags = { 0x00080018, 0x00080016, 0x00080022, 0x00080032 };
				for (int i = 0; i < keys.length; i++)
				{
					String v = StorescpReg.value(ds, tags[i] >>> 16, tags[i] & 0xffff);
					if (v != null)
						System.out.println(keys[i] + "=" + v);
				}
				System.out.println("IsImage=" + (ds.getElement(0x7fe0, 0x0010) != null));
				System.out.println("FileName=" + stored.substring(stored.indexOf('/') + 1));
				break;
			case "createORUMessage.sh":
			case "createORMMessage.sh":
				// -s -S <study> [-f <report file>] -m REPORT|ORDER -e <event>: sent to the RIS
				if (option(a, "-f") != null && !new File(option(a, "-f")).isFile())
					throw new Exception("no report file " + option(a, "-f"));
				log(tool + " " + String.join(" ", a));
				break;
			case "createBlueLineSR":
				// +f <input file> -s <study> <blue-line data file>: the SRs are made from the data
				if (!new File(option(a, "+f")).isFile())
					throw new Exception("no input file " + option(a, "+f"));
				log(tool + " " + String.join(" ", a) + "\n" + new String(Files.readAllBytes(Paths.get(a.get(a.size() - 1))), StandardCharsets.UTF_8));
				break;
			default:
				throw new Exception("unknown tool");
		}
	}

	private static String option(List<String> a, String name)
	{
		int i = a.indexOf(name);
		return i >= 0 && i + 1 < a.size() ? a.get(i + 1) : null;
	}

	private static void log(String text) throws Exception
	{
		File f = new File(IMEnvBase.getEnv("PACS_TOOLS_LOG"));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (text.endsWith("\n") ? text : text + "\n").getBytes(StandardCharsets.UTF_8),
			StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
