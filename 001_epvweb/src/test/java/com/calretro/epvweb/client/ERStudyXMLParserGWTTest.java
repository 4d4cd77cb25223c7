/*
 * Checks that the browser's ERStudyXMLParserGWT and the server's ERParserServer read the same XML
 * into matching studies, series and images. It also checks the client-side types and parent links,
 * when a parse fails, and the parser's helpers Tags, Attr and Decode.
 */
package com.calretro.epvweb.client;

import static org.junit.Assert.*;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.server.ERParserServer;
import org.junit.Test;

// the browser reads the study XML of the server into its study (as the server's ERParserServer does)
public class ERStudyXMLParserGWTTest {
	/**
	 * The fixture has URL-encoded text, a frame with a non-numeric frameNum, a psg object, an RGB
	 * series, and a series whose only object is of type "other".
	 */
	static final String XML = "<?xml version=\"1.0\"?><study studyUID=\"1.2.3\" isLocal=\"true\" patientName=\"Doe%5EJ%C3%BCrg+X\""
		+ " studyDate=\"2020-01-02\" patientDOB=\"\" studyDesc=\"CT+head\" studyAccn=\"A1\" patientAge=\"\" patientSex=\"\">\n"
		+ " <serie serieUID=\"1.2.3.1\" serieDesc=\"Ax+T1\" serieModality=\"CT\">\n"
		+ "  <object objectUID=\"1.2.3.1.1\" DOCTYPE=\"\" SOPClassUID=\"1.2.840.10008.5.1.4.1.1.2\" fileName=\"f1\" objectType=\"image\""
		+ " imageWidth=\"300\" imageHeight=\"200\" rescaleIntercept=\"-1024.0\" rescaleSlope=\"1.0\" spacingX=\"0.5\" spacingY=\"0.25\""
		+ " windowWidth=\"400.0\" windowCenter=\"40.0\">\n"
		+ "   <frame frameNum=\"1\" bitDepth=\"16\" imageType=\"mono\" reference=\"0\" position=\"-10;20;30\" orientation=\"1;0;0;0;0;-1\""
		+ " patientOrientation=\"L;F\"><ima><annotation string=\"a > b &amp; c\"/></ima></frame>\n"
		+ "   <frame frameNum=\"2\" bitDepth=\"12\" imageType=\"mono\"/>\n"
		+ "   <frame frameNum=\"x\" bitDepth=\"8\" imageType=\"mono\"/>\n"
		+ "  </object>\n"
		+ "  <object objectUID=\"1.2.3.1.9\" objectType=\"psg\" name=\"p\"><reference_frame id=\"0\"/></object>\n"
		+ " </serie>\n"
		+ " <serie serieUID=\"1.2.3.2\" serieDesc=\"photo\" serieModality=\"XC\">\n"
		+ "  <object objectUID=\"1.2.3.2.1\" objectType=\"image\" imageWidth=\"64\" imageHeight=\"64\" spacingX=\"-1.0\">\n"
		+ "   <frame frameNum=\"1\" bitDepth=\"8\" imageType=\"RGB\"/>\n"
		+ "  </object>\n </serie>\n"
		+ " <serie serieUID=\"1.2.3.3\" serieDesc=\"empty\" serieModality=\"SR\"><object objectUID=\"o\" objectType=\"other\"/></serie>\n"
		+ "</study>";

	/**
	 * Each call gives a fresh client study on its own ERDocClient, so the tests share no state.
	 */
	static ERStudyClient study() {
		return new ERStudyClient(new ERDocClient(), "http://pacs:8080/EPVWeb/epvweb/epv?cStudy=1.2.3");
	}

	@Test
	public void readsTheStudyLikeTheServer() {
		ERStudyClient st = study();
		assertTrue(new ERStudyXMLParserGWT(st).parse(XML));
		ERDoc doc = new ERDoc();
		// The server parser reads the same string, so each field can be compared one to one.
		assertTrue(new ERParserServer(doc, "dud").parse(XML));
		ERStudy sv = doc.GetStudy(0);

		assertEquals("1.2.3", st.GetStudyUID());
		// %5E decodes to '^', the two UTF-8 bytes %C3%BC decode to one 'ü', and '+' decodes to a
		// space.
		assertEquals("Doe^J\u00fcrg X", st.GetPatientName());
		assertEquals(sv.GetPatientName(), st.GetPatientName());
		assertEquals("CT head", st.GetStudyDesc());
		assertEquals("A1", st.GetStudyAccn());
		// series without images are left out
		assertEquals(2, st.NumSeries());
		assertEquals(sv.NumSeries(), st.NumSeries());
		for (int s = 0; s < 2; s++) {
			ERSeries a = st.GetSeries(s), b = sv.GetSeries(s);
			assertTrue(a instanceof ERSeriesClient);
			assertSame(st, a.GetParentStudy());
			assertEquals(b.GetSeriesUID(), a.GetSeriesUID());
			assertEquals(b.GetSeriesDescription(), a.GetSeriesDescription());
			assertEquals(b.NumImages(), a.NumImages());
			for (int i = 0; i < a.NumImages(); i++) {
				ERImage x = a.GetImage(i), y = b.GetImage(i);
				// The client parser builds ERImageGL images whose parent is the client series that
				// holds them.
				assertTrue(x instanceof ERImageGL);
				assertSame(a, x.GetParentSeries());
				assertEquals(y.AssembleFrameRequest(), x.AssembleFrameRequest());
				assertEquals(y.BytesPerVoxel(), x.BytesPerVoxel());
				assertEquals(y.GetFrameRef(), x.GetFrameRef());
				// Each side uses its own window and level, and the delta of 0 demands an exact
				// match.
				assertEquals(y.GetBlackVoxelValue(y.GetWindow(), y.GetLevel()), x.GetBlackVoxelValue(x.GetWindow(), x.GetLevel()), 0);
				assertArrayEquals(y.GetBlockDescriptor(0).UnitsToWorldCoords.data, x.GetBlockDescriptor(0).UnitsToWorldCoords.data, 0);
			}
		}
		assertEquals("Ax T1", st.GetSeries(0).GetSeriesDescription());
		// the patient orientation of the frame: L to the right, F at the bottom
		assertEquals("R", st.GetSeries(0).GetImage(0).GetOrientationText(3).trim());
		assertEquals("F", st.GetSeries(0).GetImage(0).GetOrientationText(2).trim());
		// The 8-bit RGB frame of the second series takes three bytes per voxel.
		assertEquals(3, st.GetSeries(1).GetImage(0).BytesPerVoxel());
	}

	@Test
	public void noSeriesNoStudy() {
		ERStudyClient st = study();
		// A series with no objects leaves no series, so parse returns false and the study stays
		// empty.
		assertFalse(new ERStudyXMLParserGWT(st).parse("<study studyUID=\"1\"><serie serieUID=\"2\"></serie></study>"));
		assertEquals(0, st.NumSeries());
		assertFalse(new ERStudyXMLParserGWT(study()).parse("not xml"));
	}

	@Test
	public void tagsAndAttributes() {
		// Each element yields its name followed by attribute name/value pairs. Comments are
		// skipped and closing tags and text add nothing, so only "a" and "c" remain. A '>' inside
		// quotes does not end the tag, and entities are decoded.
		java.util.ArrayList<String[]> t = ERStudyXMLParserGWT.Tags("<a x='1>2' y=\"&lt;&quot;&amp;\"/><!-- <b/> --><c>text</c>");
		assertEquals(2, t.size());
		assertArrayEquals(new String[] { "a", "x", "1>2", "y", "<\"&" }, t.get(0));
		// A missing attribute comes back as an empty string, not null.
		assertEquals("", ERStudyXMLParserGWT.Attr(t.get(1), "x"));
		// '+' becomes a space, %C3%A9 decodes as UTF-8 to 'é', and %25 gives a literal '%'.
		assertEquals("a b\u00e9%", ERStudyXMLParserGWT.Decode("a+b%C3%A9%25"));
	}
}
