/*
 * Writes a 2x1-pixel implicit VR object with no meta header into a study's DATA folder, has
 * DescFile load it, and compares the frame written to the PROCESSED folder and the values of its
 * first entry. Each test takes its own study UID from the clock.
 */
package mellevex.dcprocessing;

import static mellevex.dicom.DicomParserTest.cat;
import static mellevex.dicom.DicomParserTest.el;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import mellevex.util.RepositoryHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Processing of bare implicit VR objects: signed values shifted into the unsigned range, planar RGB interleaved. */
public class DescFileTest
{
	/**
	 * Two little-endian bytes of the low 16 bits of v; us(0xf800) is {0x00, 0xf8}.
	 */
	static byte[] us(int v)
	{
		return new byte[] { (byte)v, (byte)(v >> 8) };
	}

	/** processes an object of 2x1 pixels and returns its frame */
	static byte[] process(String study, DescFile d, byte[]... elements) throws Exception
	{
		File dir = new File(RepositoryHandler.createDirectory(RepositoryHandler.DATA, study, true));
		Files.write(new File(dir, "o").toPath(), cat(el(false, 0x00280010, null, 2, us(1)), el(false, 0x00280011, null, 2, us(2)), cat(elements)));
		d.load();
		File frame = new File(RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, study, false), "o_0");
		byte[] b = Files.readAllBytes(frame.toPath());
		// Files go before their folders, since File.delete removes only empty folders.
		for (File f : new File[] { new File(dir, "o"), dir, new File(frame.getParent(), "o.desc"), frame, frame.getParentFile() })
			f.delete();
		return b;
	}

	@Test
	public void signed12Bits() throws Exception
	{
		String study = "2.25." + System.nanoTime();
		DescFile d = new DescFile(study, "o");
		// 16 bits allocated, 12 stored, signed, so 0xf800 and 0x07ff read as -2048 and 2047.
		byte[] frame = process(study, d, el(false, 0x00280100, null, 2, us(16)), el(false, 0x00280101, null, 2, us(12)),
			el(false, 0x00280103, null, 2, us(1)), el(false, 0x7fe00010, null, 4, us(0xf800), us(0x07ff)));
		// Adding 32768 gives 30720 and 34815; the intercept -32768 undoes the shift, the width
		// 4095 spans -2048 to 2047 and the center is (-2048 + 2047) / 2.
		assertArrayEquals(cat(us(32768 - 2048), us(32768 + 2047)), frame);
		DescEntry e = d.firstElement();
		assertEquals("16 mono -32768.0 4095.0 -0.5", e.getDepth() + " " + e.getImageType() + " " + e.getRescaleIntercept() + " "
			+ e.getWindowWidth() + " " + e.getWindowCenter());
	}

	@Test
	public void planarRGB() throws Exception
	{
		String study = "2.25." + System.nanoTime();
		byte[] frame = process(study, new DescFile(study, "o"), el(false, 0x00280002, null, 2, us(3)),
			el(false, 0x00280004, null, 4, "RGB ".getBytes()), el(false, 0x00280006, null, 2, us(1)),
			el(false, 0x7fe00010, null, 6, new byte[] { 1, 2, 3, 4, 5, 6 }));
		// Planar configuration 1 stores the planes R {1,2}, G {3,4}, B {5,6}; interleaved, pixel 1
		// is 1,3,5 and pixel 2 is 2,4,6.
		assertArrayEquals(new byte[] { 1, 3, 5, 2, 4, 6 }, frame);
	}
}
