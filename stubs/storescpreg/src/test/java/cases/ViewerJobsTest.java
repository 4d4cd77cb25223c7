package cases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.RepositoryHandler;
import mellevex.util.UserPreferences;

import com.calretro.rmisubstitute.RMIContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The viewer's jobs on a study registered through StorescpReg: a 16-bit CT, an RGB scanned document, a 3-frame 8-bit object, a presentation state. */
public class ViewerJobsTest
{
	static final String STUDY = "2.25." + System.nanoTime(), USER = "u" + System.nanoTime();
	static final String CT = STUDY + ".1", SD = STUDY + ".2", MF = STUDY + ".3", PS = STUDY + ".4";

	@BeforeClass
	public static void register() throws Exception
	{
		byte[] ct = new byte[200 * 150 * 2], rgb = new byte[100 * 60 * 3], mf = new byte[64 * 64 * 3];
		for (int i = 0; i < 200 * 150; i++)
		{
			int v = i % 200 < 100 ? -500 : 1500;
			ct[2 * i] = (byte)v;
			ct[2 * i + 1] = (byte)(v >> 8);
		}
		for (int i = 0; i < 100 * 60; i++)
			System.arraycopy(new byte[] { (byte)(i % 100), (byte)(i / 100), (byte)200 }, 0, rgb, 3 * i, 3);
		for (int i = 0; i < mf.length; i++)
			mf[i] = (byte)(10 * (i / 4096 + 1));
		DicomFixture.register(STUDY, true, CT, "1.2.840.10008.5.1.4.1.1.2", "CT", 1, 0x00280010, "US", 150, 0x00280011, "US", 200, 0x00280100, "US", 16,
			0x00280103, "US", 1, 0x00280030, "DS", "0.7\\0.5", 0x00281050, "DS", "40", 0x00281051, "DS", "400",
			0x00281052, "DS", "-1000", 0x00281053, "DS", "2", 0x00200032, "DS", "1\\2\\3", 0x00200052, "UI", STUDY + ".9",
			0x7fe00010, "OW", ct);
		DicomFixture.register(STUDY, true, SD, "1.2.840.10008.5.1.4.1.1.7", "OT", 2, 0x00080064, "CS", "SD", 0x00280002, "US", 3,
			0x00280004, "CS", "RGB", 0x00280010, "US", 60, 0x00280011, "US", 100, 0x00280100, "US", 8, 0x7fe00010, "OB", rgb);
		DicomFixture.register(STUDY, false, MF, "1.2.840.10008.5.1.4.1.1.3.1", "US", 3, 0x00280008, "IS", "3", 0x00280010, "US", 64,
			0x00280011, "US", 64, 0x00280100, "US", 8, 0x7fe00010, "OW", mf);
		DicomFixture.register(STUDY, true, PS, "1.2.840.10008.5.1.4.1.1.11.1", "PR", 4);
		String proc = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, STUDY, true);
		Files.write(new File(proc, CT + "_0.ima").toPath(), "# my ruler\nruler 1 2 3 4\n".getBytes());
		Files.write(new File(proc, "PSg." + PS).toPath(), ("x\0Mine\\ID+" + STUDY + "/i." + CT + "_0%0Aoval+1+2%0A\0").getBytes());
	}

	static IMSession session(String user)
	{
		// Every getParameter call answers the user whatever name it is asked for, and every other
		// method answers null, unlike a servlet container's request, which gives each parameter
		// its own value; a method with a primitive return type would make this proxy throw
		// NullPointerException.
		return new IMSession((HttpServletRequest)Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
			new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameter") ? user : null), null, null);
	}

	@AfterClass
	public static void remove() throws Exception
	{
		StudyRemover.removeStudy(null, STUDY, null, null, true);
		File prefs = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + USER + "/preferences.rec");
		prefs.delete();
		prefs.getParentFile().delete();
	}

	@Test
	public void studyDescriptionXML() throws Exception
	{
		session(USER);
		// a series without a stored series description
		IMEnv.getDB().createStatement().execute("update Dcobject set SERDESCR=null where SOPIUID='" + MF + "'");
		String xml = StudyToolbox.getStudyDescriptionXML(STUDY, "http://127.0.0.1:8080/EPVWeb/", null);
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("Doe+John|2024-01-31|true|4", at(d, "/study", "@patientName", "@studyDate", "@isLocal", "count(//serie)"));
		assertEquals("200|150|2.0|-66536.0|0.5|0.7|400.0|16|mono|1;2;3|0|ruler 1 2 3 4", at(d, "//object[@objectUID='" + CT + "']",
			"@imageWidth", "@imageHeight", "@rescaleSlope", "@rescaleIntercept", "@spacingX", "@spacingY", "@windowWidth",
			"frame/@bitDepth", "frame/@imageType", "frame/@position", "frame/@reference", "frame/ima/annotation/@string"));
		assertEquals("rgb|SD", at(d, "//object[@objectUID='" + SD + "']", "frame/@imageType", "@DOCTYPE"));
		assertEquals("3|8|", at(d, "//object[@objectUID='" + MF + "']", "count(frame)", "frame[3]/@bitDepth", "../@serieDesc"));
		assertEquals("psg|Mine|" + CT + "_0|oval 1 2", at(d, "//object[@objectUID='" + PS + "']", "@objectType", "@name",
			"reference_frame/@id", "reference_frame/annotation/@string"));
		// the user hides scanned documents
		UserPreferences prefs = new UserPreferences(USER);
		prefs.setPreference("webviewer_show_scanned", "false");
		prefs.save();
		assertTrue(!StudyToolbox.getStudyDescriptionXML(new RMIContext(session(USER)), STUDY, "", null).contains(SD));
	}

	/** the values of the paths from the node, joined by '|' */
	static String at(Document d, String node, String... paths) throws Exception
	{
		XPath x = XPathFactory.newInstance().newXPath();
		StringBuilder sb = new StringBuilder();
		for (String p : paths)
			sb.append(sb.length() > 0 ? "|" : "").append(x.evaluate(p, x.evaluate(node, d, XPathConstants.NODE)));
		return sb.toString();
	}

	@Test
	public void unknownStudyOrUser() throws Exception
	{
		for (String[] c : new String[][] { { USER, STUDY + ".8" }, { null, STUDY } })
			try
			{
				StudyToolbox.getStudyDescriptionXML(new RMIContext(session(c[0])), c[1], "", null);
				fail();
			}
			catch (IMException e)
			{
				assertEquals("study not found", e.getMessage());
			}
	}

	/** the pixel at (x,y) of a 128x128 tile */
	static int[] pixel(byte[] tile, int x, int y, int bpp)
	{
		int[] p = new int[bpp];
		for (int i = 0; i < bpp; i++)
			p[i] = tile[(y * 128 + x) * bpp + i] & 0xff;
		return p;
	}

	@Test
	public void tileBytes()
	{
		int[] left = { 32268 & 0xff, 32268 >> 8 }, right = { 34268 & 0xff, 34268 >> 8 }, zero = { 0, 0 };
		byte[] t = StudyToolbox.GetBytes(STUDY + "/" + CT + "_0", 64, -64, 128, 128);
		assertEquals(128 * 128 * 2, t.length);
		assertArrayEquals(zero, pixel(t, 35, 63, 2));
		assertArrayEquals(left, pixel(t, 35, 64, 2));
		assertArrayEquals(right, pixel(t, 36, 127, 2));
		t = StudyToolbox.GetBytes(STUDY + "/" + CT + "_0", 128, 128, 128, 128);
		assertArrayEquals(right, pixel(t, 71, 21, 2));
		assertArrayEquals(zero, pixel(t, 72, 21, 2));
		assertArrayEquals(zero, pixel(t, 71, 22, 2));
		t = StudyToolbox.GetBytes(STUDY + "/" + SD + "_0", 0, 0, 128, 128);
		assertEquals(128 * 128 * 3, t.length);
		assertArrayEquals(new int[] { 99, 59, 200 }, pixel(t, 99, 59, 3));
		assertArrayEquals(new int[3], pixel(t, 100, 0, 3));
		t = StudyToolbox.GetBytes(STUDY + "/" + MF + "_2", 0, 0, 128, 128);
		assertArrayEquals(new int[] { 30, 0 }, new int[] { pixel(t, 63, 63, 1)[0], pixel(t, 64, 63, 1)[0] });
		// thumbnail: 128x96
		t = StudyToolbox.GetBytes(STUDY + "/" + CT + "_0.128x128t", 0, 0, 128, 128);
		assertEquals(128 * 128 * 2, t.length);
		assertArrayEquals(left, pixel(t, 0, 0, 2));
		assertArrayEquals(right, pixel(t, 127, 95, 2));
		assertArrayEquals(zero, pixel(t, 127, 96, 2));
	}

	@Test
	public void roiStatistics()
	{
		// circle in the 4x4 rectangle at (98,20): 11 pixels, 4 of them (x<100) at -500*2-1000, 7 at 1500*2-1000
		float[] r = StudyToolbox.getImageLightDataStatic(session(USER), STUDY + "/" + CT + "_0", STUDY, new float[] { 102, 24, 0, 98, 20, 0 });
		assertEquals((4 * -2000 + 7 * 2000) / 11.0, r[0], 0.01);
		assertEquals(4000 * Math.sqrt(4 * 7) / 11, r[1], 0.01);
	}
}
