/*
 * Parses a two-series study description with ERParserServer into an ERDoc. It reads back the
 * study, series and image fields, the window/level, and the block geometry each image derives from
 * its frame attributes.
 */
package com.calretro.epvweb.epvlib.erbase;

import static org.junit.Assert.*;

import com.calretro.epvweb.server.ERParserServer;
import org.junit.Test;

// a study description (StudyToolbox.getStudyDescriptionXML form) parsed by ERParserServer into an ERDoc
public class ERStudyParseTest {
	/**
	 * Attribute values are URL-encoded: %5E and + come back as ^ and a space.
	 */
	static final String XML = "<study studyUID=\"1.2.3\" isLocal=\"false\" patientName=\"Doe%5EJohn\" studyDate=\"2020-01-02\">\n"
		+ "  <serie serieUID=\"1.2.3.1\" serieDesc=\"CT+head\" serieModality=\"CT\">\n"
		+ "    <object objectUID=\"1.2.3.1.1\" DOCTYPE=\"\" SOPClassUID=\"1.2.840.10008.5.1.4.1.1.2\" fileName=\"f1\" objectType=\"image\""
		+ " imageWidth=\"300\" imageHeight=\"200\" rescaleIntercept=\"-1024.0\" rescaleSlope=\"1.0\" spacingX=\"0.5\" spacingY=\"0.25\""
		+ " windowWidth=\"400.0\" windowCenter=\"40.0\">\n"
		+ "      <frame frameNum=\"1\" bitDepth=\"16\" imageType=\"mono\" reference=\"0\" position=\"-10;20;30\" orientation=\"1;0;0;0;0;-1\"/>\n"
		+ "      <frame frameNum=\"2\" bitDepth=\"12\" imageType=\"mono\"/>\n"
		+ "    </object>\n  </serie>\n"
		+ "  <serie serieUID=\"1.2.3.2\" serieDesc=\"photo\" serieModality=\"XC\">\n"
		+ "    <object objectUID=\"1.2.3.2.1\" DOCTYPE=\"\" SOPClassUID=\"1.2.840.10008.5.1.4.1.1.7\" fileName=\"f2\" objectType=\"image\""
		+ " imageWidth=\"64\" imageHeight=\"64\" rescaleSlope=\"1.0\" spacingX=\"-1.0\" spacingY=\"-1.0\" windowWidth=\"256\" windowCenter=\"128\">\n"
		+ "      <frame frameNum=\"1\" bitDepth=\"8\" imageType=\"RGB\"/>\n"
		+ "    </object>\n  </serie>\n</study>";

	@Test
	public void parsesStudySeriesAndImages() {
		ERDoc doc = new ERDoc();
		assertTrue(new ERParserServer(doc, "srv").parse(XML));
		assertEquals(1, doc.NumStudies());
		ERStudy st = doc.GetStudy("1.2.3");
		assertEquals("Doe^John", st.GetPatientName());
		assertEquals("", st.GetPatientAge());
		assertEquals(2, st.NumSeries());
		assertEquals("CT head", st.GetSeries(0).GetSeriesDescription());
		assertEquals(1, st.GetSeries(1).nOrdinal);

		// the 12-bit frame is dropped
		assertEquals(1, st.GetSeries(0).NumImages());
		// An image ID is the object UID, "_" and the frame number.
		ERImage ct = st.GetImage("1.2.3.1.1_1");
		assertSame(st.GetSeries(0), ct.GetParentSeries());
		assertEquals(300, ct.m_nWidth);
		assertEquals(2, ct.BytesPerVoxel());
		// 16-bit samples take 2 bytes, and 300x200 pixels make 3 by 2 blocks.
		assertEquals(6, ct.GetNumBlocks());
		assertEquals(0, ct.GetFrameRef());
		assertEquals(1, ct.GetHeuristicOrientation());
		// The request joins the study UID, "/", the file name and the frame number.
		assertEquals("1.2.3/f1_1", ct.AssembleFrameRequest());
		// window/level with the rescale: (40 - 200 + 1024) / 1
		assertEquals(864f, ct.GetBlackVoxelValue(ct.GetWindow(), ct.GetLevel()), 1e-4);
		// position and orientation: block 0 starts half a pixel before the first pixel centre
		float[] u2w = ct.GetBlockDescriptor(0).UnitsToWorldCoords.data;
		// Row-major rows: x = 64u - 10.25 from 128 pixels of 0.5 mm starting 0.25 before -10; z =
		// -32v + 30.125 from 128 rows of 0.25 mm going down from 0.125 above 30; the third unit
		// axis maps to y, the normal of rows along x and columns along -z.
		assertArrayEquals(new float[]{64, 0, 0, -10.25f, 0, 0, 1, 20, 0, -32, 0, 30.125f}, java.util.Arrays.copyOf(u2w, 12), 1e-5f);

		ERImage rgb = st.GetSeries(1).GetImage(0);
		assertEquals(3, rgb.BytesPerVoxel());
		// A negative spacing marks the image as having no metrics, and the spacing is then read as
		// 1.
		assertTrue(rgb.m_bNoMetrics);
		assertEquals(1f, rgb.m_vSpacing.x, 0);
		assertEquals(-1, rgb.GetFrameRef());
		// a missing rescale intercept is 0
		assertEquals(0f, rgb.GetBlackVoxelValue(256, 128), 0);
	}
}
