package cases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.ReindexMode;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.param.FileResource;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The study management jobs of StudyToolbox on studies registered through StorescpReg, with the stubs/pacs-tools stand-ins. */
public class StudyJobsTest
{
	static final String STUDY = "2.25." + System.nanoTime(), USER = "u" + System.nanoTime();
	static final String CT = STUDY + ".1", SR1 = STUDY + ".2", SR2 = STUDY + ".3";
	/** the studies of the jobs that add objects, and of the deletions */
	static final String REG = STUDY + ".r", UPLOAD = STUDY + ".p", A = STUDY + ".a", ORDER = STUDY + ".o", CHILD = STUDY + ".c";
	static final String CTCLASS = "1.2.840.10008.5.1.4.1.1.2", SRCLASS = "1.2.840.10008.5.1.4.1.1.88.11";
	static final File TMP = new File(IMEnvBase.getEnv("ROOT"), "studyjobs");
	static String dir;

	@BeforeClass
	public static void register() throws Exception
	{
		TMP.mkdirs();
		register(STUDY, CT, CTCLASS, 0x00280010, "US", 2, 0x00280011, "US", 2, 0x00280100, "US", 16, 0x7fe00010, "OW", new byte[8]);
		register(STUDY, SR1, SRCLASS, 0x0040a493, "CS", "VERIFIED");
		register(STUDY, SR2, SRCLASS, 0x0040a493, "CS", "UNVERIFIED");
		dir = StudyToolbox.getStudyDir(STUDY);
		// a PbR object: the fingerprint in an item of a private sequence (implicit VR)
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[128]);
		out.write("DICM".getBytes());
		DicomFixture.element(out, true, 0x00020010, "UI", "1.2.840.10008.1.2");
		DicomFixture.element(out, false, 0xf2151031, "SQ", bytes(0xfffee000, bytes(0xf215103a, "fp-1".getBytes())));
		Files.write(new File(dir, "PbR.1").toPath(), out.toByteArray());
	}

	static byte[] bytes(int tag, byte[] value) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DicomFixture.element(out, false, tag, "OB", value);
		return out.toByteArray();
	}

	/** a DICOM file of the object in TMP */
	static File dicom(String study, String sop, String sopClass, Object... e) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[128]);
		out.write("DICM".getBytes());
		Object[] head = { 0x00020010, "UI", "1.2.840.10008.1.2.1", 0x00080016, "UI", sopClass, 0x00080018, "UI", sop,
			0x00080060, "CS", sopClass.equals(SRCLASS) ? "SR" : "CT", 0x00100010, "PN", "Doe^John", 0x0020000d, "UI", study,
			0x0020000e, "UI", study + ".0." + sopClass.length() };
		for (Object[] a : new Object[][] { head, e })
			for (int i = 0; i < a.length; i += 3)
				DicomFixture.element(out, true, (Integer)a[i], (String)a[i + 1], a[i + 2]);
		File f = new File(TMP, sop + ".dcm");
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	static void register(String study, String sop, String sopClass, Object... e) throws Exception
	{
		File f = dicom(study, sop, sopClass, e);
		StorescpReg.register(f.getPath(), null);
		f.delete();
	}

	static int count(String table, String column, String value) throws Exception
	{
		try (PreparedStatement pst = IMEnv.getDB().prepareStatement("select count(*) from " + table + " where " + column + "=?"))
		{
			pst.setString(1, value);
			ResultSet rs = pst.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/** what the RIS interface and the SR maker stand-ins were given since the log had length mark */
	static String toolsLog(long mark) throws Exception
	{
		byte[] b = Files.readAllBytes(new File(IMEnvBase.getEnv("PACS_TOOLS_LOG")).toPath());
		return new String(b, (int)mark, b.length - (int)mark, StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void remove() throws Exception
	{
		for (String study : new String[] { STUDY, REG, UPLOAD, A, ORDER, CHILD })
			StudyRemover.removeStudy(null, study, null, null, true);
		for (File f : TMP.listFiles())
			f.delete();
		TMP.delete();
	}

	@Test
	public void studyQueries() throws Exception
	{
		IMSession session = ViewerJobsTest.session(USER);
		Properties p = StudyToolbox.getStudyProperties(STUDY, new String[] { "PANM", "MODA" }, session);
		assertEquals("Doe^John|CT\\SR", p.getProperty("PANM") + "|" + p.getProperty("MODA"));
		assertEquals(1, StudyToolbox.getStudyProperties(new String[] { "PANM" }, session, STUDY, STUDY + ".9").size());
		WorklistResult single = StudyToolbox.getSingleStudyResult(session, STUDY);
		assertTrue(single.next());
		// a caller that reads only the first row releases the statement
		single.close();
		assertTrue(StudyToolbox.studyExists(STUDY));
		assertFalse(StudyToolbox.studyExists(STUDY + ".9"));
		assertFalse(StudyToolbox.isOrder(STUDY));
		assertEquals(STUDY + "|" + STUDY, StudyToolbox.getSourceStudy(STUDY) + "|" + StudyToolbox.getSourceStudyDB(STUDY));
		assertEquals("{MODALITY=CT\\SR, PNAME=Doe^John}", new java.util.TreeMap<>(StudyToolbox.getStudyDataForLogs(STUDY)).toString());
		// a shortcut: another study whose source is this one
		assertFalse(StudyToolbox.hasShortcut(STUDY));
		IMEnv.getDB().createStatement().execute("insert into Dcstudy (STYIUID, SRCSTUDY) values ('" + STUDY + ".8', '" + STUDY + "')");
		try
		{
			assertTrue(StudyToolbox.hasShortcut(STUDY));
			assertEquals(STUDY, StudyToolbox.getSourceStudyDB(STUDY + ".8", true));
		}
		finally
		{
			IMEnv.getDB().createStatement().execute("delete from Dcstudy where STYIUID='" + STUDY + ".8'");
		}
		assertEquals(RepositoryHandler.DATA + "/" + STUDY, dir);
		assertArrayEquals(new String[] { "PbR.1" }, StudyToolbox.getPbRs(STUDY));
		assertEquals("fp-1", StudyToolbox.getStoredFingerprint(STUDY));
		assertEquals("Doe^John", StudyToolbox.getDICOMTag(dir + "/" + CT, new DicomTag(0x0010, 0x0010)));
	}

	@Test
	public void objectRules() throws Exception
	{
		List<String> names = new ArrayList<String>(), rest = new ArrayList<String>();
		assertTrue(StudyToolbox.collectObjectsByRules(STUDY, Arrays.asList("report"), names, rest));
		assertEquals(Arrays.asList(SR1, SR2) + "|" + Arrays.asList(CT, "PbR.1"), names + "|" + rest);
		assertTrue(StudyToolbox.collectObjectsByRules(STUDY, Arrays.asList("!report"), names, null));
		assertEquals(Arrays.asList(CT, "PbR.1"), names);
		assertTrue(StudyToolbox.collectObjectsByRules(STUDY, Arrays.asList("study"), names, rest));
		assertEquals(4 + "|" + 0, names.size() + "|" + rest.size());
	}

	@Test
	public void sendToRIS() throws Exception
	{
		RMIContext context = new RMIContext(ViewerJobsTest.session(USER));
		long mark = new File(IMEnvBase.getEnv("PACS_TOOLS_LOG")).length();
		assertTrue(StudyToolbox.rmiSendReportToRIS(context, STUDY));
		assertTrue(StudyToolbox.rmiSendOrderToRIS(context, STUDY));
		assertTrue(StudyToolbox.sendOrderUpdateToRIS(STUDY, true));
		assertTrue(StudyToolbox.sendReportToRIS(STUDY, dir + "/" + SR1, "HL7_REPORT_CORRECTED"));
		// the report file is missing, the study has no folder
		assertFalse(StudyToolbox.sendReportToRIS(STUDY, dir + "/none.pdf", "HL7_REPORT_APPROVED"));
		assertFalse(StudyToolbox.sendOrderUpdateToRIS(STUDY + ".9", true));
		String log = toolsLog(mark), oru = "createORUMessage.sh -s -S " + STUDY + " -f " + dir + "/";
		for (String line : new String[] { oru + SR1 + " -m REPORT -e HL7_REPORT_APPROVED", oru + SR2 + " -m REPORT -e HL7_REPORT_PRELIMINARY",
			oru + SR1 + " -m REPORT -e HL7_REPORT_CORRECTED", "createORMMessage.sh -s -S " + STUDY + " -m ORDER -e HL7_ORDER_UPDATED",
			"createORMMessage.sh -s -S " + STUDY + " -m ORDER -e HL7_ORDER_COMPLETED" })
			assertTrue(line, log.contains(line + "\n"));
		assertEquals(5, log.split("\n").length);
	}

	@Test
	public void storescpRegTask() throws Exception
	{
		File f = dicom(REG, REG + ".1", CTCLASS);
		Files.move(f.toPath(), new File(RepositoryHandler.createDirectory(RepositoryHandler.DATA, REG, true), "new.dcm").toPath());
		IMScriptContext failing = new IMScriptContext()
		{
			@Override
			public boolean createChildTask(String taskName, String commandLine, String kind, String user)
			{
				return false;
			}
		};
		assertFalse(StudyToolbox.startStorescpRegTask(failing, REG, "new.dcm", USER, ReindexMode.OPT_NONE));
		// the references were released: the task starts
		assertTrue(StudyToolbox.startStorescpRegTask(null, REG, "new.dcm", USER, ReindexMode.OPT_NONE));
		for (int i = 0; i < 100 && count("Dcobject", "FNAME", "new.dcm") == 0; i++)
			Thread.sleep(100);
		assertEquals(1, count("Dcobject", "STYIUID", REG));
		// while the task of an object waits, a second one is refused
		IMScriptContext waiting = new IMScriptContext()
		{
			@Override
			public boolean createChildTask(String taskName, String commandLine, String kind, String user)
			{
				return commandLine.equals("cases.StorescpReg  -f \"x.dcm\" -s \"" + REG + "\"");
			}
		};
		assertTrue(StudyToolbox.startStorescpRegTask(waiting, REG, "x.dcm", USER, ReindexMode.OPT_NONE));
		assertFalse(StudyToolbox.startStorescpRegTask(waiting, REG, "x.dcm", USER, ReindexMode.OPT_NONE));
		ReferenceCounter.removeReference("STORESCPREG", REG + "_x.dcm", "stored");
	}

	@Test
	public void blueLineSRs() throws Exception
	{
		File input = new File(TMP, "input"), oldBL = new File(TMP, "old"), newBL = new File(TMP, "new");
		Files.write(input.toPath(), "template".getBytes());
		Files.write(oldBL.toPath(), (CT + " 1 2 3 4\n" + SR1 + " 5 6\n").getBytes());
		Files.write(newBL.toPath(), (CT + " 1 2 3 4\n" + CT + " 7 8 9\nother 1\n").getBytes());
		long mark = new File(IMEnvBase.getEnv("PACS_TOOLS_LOG")).length();
		StudyToolbox.generateBlueLineSRs(STUDY, Arrays.asList(CT, SR1), input, oldBL, newBL);
		String[] log = toolsLog(mark).split("\n");
		String copy = log[2].split(" ")[4];
		assertEquals(Arrays.asList("createBlueLineSR +f " + input + " -s " + STUDY + " " + input + ".bluelinedata", "STUDY " + STUDY,
			"OBJECT " + CT + " " + CT + " " + CTCLASS + " " + copy, "ADDED " + CT + " 7 8 9",
			"OBJECT " + SR1 + " " + SR1 + " " + SRCLASS + " " + new File(new File(copy).getParent(), SR1), "REMOVED " + SR1 + " 5 6"),
			Arrays.asList(log));
		assertFalse(new File(input + ".bluelinedata").exists() || new File(copy).getParentFile().exists());
	}

	@Test
	public void putDicomFile() throws Exception
	{
		File f = dicom(UPLOAD, UPLOAD + ".1", CTCLASS, 0x00080022, "DA", "20240201", 0x00080032, "TM", "101010", 0x00280010, "US", 1,
			0x00280011, "US", 2, 0x00280100, "US", 8, 0x7fe00010, "OB", new byte[2]);
		File operLog = new File(IMEnvBase.getEnv("LOG_HOME"), IMEnvBase.getEnv("LOG_OPER_FACILITY") + ".log");
		long mark = operLog.length();
		RmiObjectFingerprint fp = StudyToolbox.putDicomFile(new RMIContext(ViewerJobsTest.session(USER)), new FileResource(f, null), UPLOAD);
		assertEquals(UPLOAD + ".1|" + CTCLASS + "|true|20240201|101010",
			fp.sopInstanceUID + "|" + fp.sopClassUID + "|" + fp.isImage + "|" + fp.acqDate + "|" + fp.acqTime);
		assertTrue(new File(StudyToolbox.getStudyDir(UPLOAD), UPLOAD + ".1").isFile());
		assertEquals(1, count("Dcobject", "SOPIUID", UPLOAD + ".1"));
		String log = new String(Files.readAllBytes(operLog.toPath()), StandardCharsets.UTF_8).substring((int)mark);
		assertTrue(log, log.contains("putDicomFile.jsp[6]: STUDY uploadFromViewer {STYIUID=" + UPLOAD + ", PNAME=Doe^John, MODALITY=CT, FNAME="
			+ UPLOAD + ".1, CHANGES=" + CTCLASS + ", MESSAGE=FileName:" + UPLOAD + ".1;SOPClass:" + CTCLASS + ", USER=" + USER + "}"));
	}

	@Test
	public void deletions() throws Exception
	{
		// part of a study's objects, then the study
		register(A, A + ".1", SRCLASS);
		register(A, A + ".2", CTCLASS);
		StudyToolbox.deleteStudies(new String[] { A }, USER, false, Arrays.asList(A + ".1"), false);
		String adir = StudyToolbox.getStudyDir(A);
		assertEquals("false|true|0|0|1", new File(adir, A + ".1").exists() + "|" + new File(adir, A + ".2").exists() + "|"
			+ count("Dcobject", "SOPIUID", A + ".1") + "|" + count("Dcreport", "SOPIUID", A + ".1") + "|" + count("Dcobject", "STYIUID", A));
		StudyToolbox.deleteStudy(A, USER, true);
		assertEquals("false|0|0", new File(adir).exists() + "|" + count("Dcobject", "STYIUID", A) + "|" + count("Dcstudy", "STYIUID", A));
		// an order: through the order processor
		register(ORDER, ORDER + ".1", CTCLASS);
		new File(StudyToolbox.getStudyDir(ORDER), ".info/order").createNewFile();
		assertTrue(StudyToolbox.isOrder(ORDER));
		StudyToolbox.deleteStudy(ORDER, USER, true);
		assertFalse(StudyToolbox.studyExists(ORDER));
		// on a device that holds only the database: on its child devices (this program too), without a backup
		register(CHILD, CHILD + ".1", CTCLASS);
		System.setProperty("DB_ONLY", "true");
		try
		{
			StudyToolbox.deleteStudies(new String[] { CHILD }, USER, true, null, true);
			assertFalse(StudyToolbox.studyExists(CHILD));
			// a call sent to the study's owner device
			long mark = new File(IMEnvBase.getEnv("PACS_TOOLS_LOG")).length();
			assertTrue(StudyToolbox.rmiSendOrderToRIS(new RMIContext(ViewerJobsTest.session(USER)), STUDY));
			assertTrue(toolsLog(mark).startsWith("createORMMessage.sh -s -S " + STUDY));
		}
		finally
		{
			System.clearProperty("DB_ONLY");
		}
	}
}
