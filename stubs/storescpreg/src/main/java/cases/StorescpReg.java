// Stand-in for the PACS DICOM registration task StorescpReg (task STORESCP_REG, a PACS program outside this tree):
// it stores a DICOM file in the repository's study folder, writes its study and object rows (and report row for an SR)
// and the study's stored state.
package cases;

import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;

public class StorescpReg
{
	/**
	 * StorescpReg [option] -f <DICOM file> [-s <study UID>] [-i <image id>]. A file named without a folder, given with -s,
	 * is one already in that study's folder; another file is copied there as <SOP instance UID> (PSg.<UID> for a
	 * presentation state). Prints "<study UID>/<object file>".
	 */
	public static void main(String[] args) throws Exception
	{
		String file = null, styiuid = null;
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals("-f"))
				file = args[++i];
			else if (args[i].equals("-s"))
				styiuid = args[++i];
		try
		{
			System.out.println(register(file, styiuid));
		}
		finally
		{
			// the references StudyToolbox.startStorescpRegTask took for this task
			ReferenceCounter.removeReference("OBJECTFILE", styiuid + "/" + file, "storescp_reg");
			ReferenceCounter.removeReference("STUDYDIR", styiuid, "storescp_reg");
			ReferenceCounter.removeReference("STORESCPREG", styiuid + "_" + file, "stored");
		}
	}

	/** registers the file (styiuid: null, or its study when the file is in the study's folder); "<study UID>/<object file>" */
	static String register(String file, String styiuid) throws Exception
	{
		File src = new File(file);
		if (styiuid != null && src.getParent() == null)
			src = new File(RepositoryHandler.createDirectory(RepositoryHandler.DATA, styiuid, false), file);
		DicomParser parser = new DicomParser(src.getPath());
		parser.parse();
		DicomItem ds = parser.getDataset();
		String study = value(ds, 0x0020, 0x000d), sopclass = value(ds, 0x0008, 0x0016);
		File dir = new File(RepositoryHandler.createDirectory(RepositoryHandler.DATA, study, true));
		String fname = src.getName();
		if (!dir.getCanonicalFile().equals(src.getCanonicalFile().getParentFile()))
		{
			fname = ("1.2.840.10008.5.1.4.1.1.11.1".equals(sopclass) ? "PSg." : "") + value(ds, 0x0008, 0x0018);
			Files.copy(src.toPath(), new File(dir, fname).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// frames made from an older file of that name are made again
		new File(RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, study, false), fname + ".desc").delete();
		String modality = value(ds, 0x0008, 0x0060);
		execute("insert into " + IMEnvBase.getEnv("STUDYTBL")
			+ " (STYIUID, SRCSTUDY, PNAME, PBIRTHDATE, PSEX, PAGE, STYDATE, ACCNUMBER, STYDESCR, MODALITY) values (?,?,?,?,?,?,?,?,?,?)"
			+ " on duplicate key update MODALITY=if(find_in_set(values(MODALITY), replace(MODALITY, '\\\\', ',')),"
			+ " MODALITY, concat_ws('\\\\', MODALITY, values(MODALITY)))",
			study, study, value(ds, 0x0010, 0x0010), value(ds, 0x0010, 0x0030), value(ds, 0x0010, 0x0040),
			value(ds, 0x0010, 0x1010), value(ds, 0x0008, 0x0020), value(ds, 0x0008, 0x0050), value(ds, 0x0008, 0x1030), modality);
		String rows = value(ds, 0x0028, 0x0010), frames = value(ds, 0x0028, 0x0008);
		boolean scannedDocument = "SD".equals(value(ds, 0x0008, 0x0064));
		execute("replace into " + IMEnvBase.getEnv("OBJECTTBL") + " (SOPIUID, STYIUID, SERIUID, SOPCLUID, FNAME, SERNUMBER, IMNUMBER,"
			+ " SERDESCR, MODALITY, IROWS, NOOFFRAMES, DOCTYPE, ATTACHNUM) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
			value(ds, 0x0008, 0x0018), study, value(ds, 0x0020, 0x000e), sopclass, fname, value(ds, 0x0020, 0x0011),
			value(ds, 0x0020, 0x0013), value(ds, 0x0008, 0x103e) == null ? "" : value(ds, 0x0008, 0x103e), modality,
			rows == null ? "0" : rows, frames != null ? frames : rows != null ? "1" : "0", scannedDocument ? "SD" : "",
			scannedDocument ? "1" : null);
		if (sopclass.startsWith("1.2.840.10008.5.1.4.1.1.88."))
			execute("replace into " + IMEnvBase.getEnv("REPORTTBL") + " (SOPIUID, SRCSTUDY, ISTATUS) values (?,?,?)", value(ds, 0x0008, 0x0018),
				study, "VERIFIED".equals(value(ds, 0x0040, 0xa493)) ? "APPROVED" : "PRELIMINARY");
		StoreState state = new StoreState(study);
		state.load();
		if (state.getSourceStudy(false) == null)
		{
			state.setAttribute("SourceStudy", study);
			state.setAttribute("OwnerDevice", InetAddress.getLocalHost().getHostName());
			state.save();
		}
		return study + "/" + fname;
	}

	static String value(DicomItem ds, int group, int element)
	{
		String v = ds.getElementValue(new DicomTag(group, element));
		return v == null || v.length() == 0 ? null : v;
	}

	private static void execute(String sql, String... args) throws Exception
	{
		try (PreparedStatement pst = IMEnv.getDB().prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				pst.setString(i + 1, args[i]);
			pst.executeUpdate();
		}
	}
}
