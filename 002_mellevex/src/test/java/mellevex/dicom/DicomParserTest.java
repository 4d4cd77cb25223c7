/*
 * Builds little-endian DICOM byte streams by hand and checks that DicomParser and
 * StudyToolbox.getDICOMTag read explicit and implicit VR files, step over sequences and
 * encapsulated pixel data, and refuse explicit big endian.
 */
package mellevex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import mellevex.jsputil.StudyToolbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DicomParserTest
{
	static final int UNDEFINED = -1;

	/** an element of the given length (-1: undefined), or an item or delimiter when vr is null */
	public static byte[] el(boolean explicit, int tag, String vr, int length, byte[]... value) throws Exception
	{
		// Group then element, 2 bytes each; the length is written as given, not taken from value,
		// and -1 writes 0xFFFFFFFF, the undefined length.
		ByteBuffer h = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putShort((short)(tag >>> 16)).putShort((short)tag);
		// Implicit elements, items and delimiters get a 4-byte length; explicit SQ, OB and UN get
		// the VR, two zero bytes and a 4-byte length; other VRs get a 2-byte length.
		if (!explicit || vr == null)
			h.putInt(length);
		else if (vr.equals("SQ") || vr.equals("OB") || vr.equals("UN"))
			h.put(vr.getBytes()).putShort((short)0).putInt(length);
		else
			h.put(vr.getBytes()).putShort((short)length);
		return cat(Arrays.copyOf(h.array(), h.position()), cat(value));
	}

	public static byte[] cat(byte[]... parts) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] v : parts)
			out.write(v);
		return out.toByteArray();
	}

	static String file(byte[]... parts) throws Exception
	{
		File f = File.createTempFile("parser", ".dcm");
		f.deleteOnExit();
		Files.write(f.toPath(), cat(parts));
		return f.getPath();
	}

	static byte[] meta(String ts) throws Exception
	{
		// A 128-byte zero preamble, "DICM" and only the transfer syntax element; the 19-character
		// UIDs used here are padded with a null to the even length 20.
		return cat(new byte[128], "DICM".getBytes(), el(true, 0x00020010, "UI", 20, (ts + "\0").getBytes()));
	}

	@Test
	public void explicitWithSequences() throws Exception
	{
		byte[] fp = el(true, 0xf215103a, "LO", 4, "fp1 ".getBytes());
		// The first sequence's length 8 + 14 is the item header plus its content, a UI header of 8
		// and a 6-byte value.
		String f = file(meta("1.2.840.10008.1.2.1"),
			el(true, 0x00081115, "SQ", 8 + 14, el(true, 0xfffee000, null, 14, el(true, 0x00081150, "UI", 6, "1.2.3\0".getBytes()))),
			el(true, 0x00280010, "US", 2, new byte[] { 0, 2 }),
			el(true, 0xf2151031, "SQ", UNDEFINED, el(true, 0xfffee000, null, UNDEFINED, fp, el(true, 0xfffee00d, null, 0)),
				el(true, 0xfffee0dd, null, 0)),
			el(true, 0x00100010, "PN", 8, "Doe^Jo  ".getBytes()));
		DicomParser p = new DicomParser(f);
		p.parse();
		DicomItem ds = p.getDataset();
		// Bytes {0, 2} read little-endian are 512; the padded name loses its trailing spaces.
		assertEquals("512", ds.getElementValue(new DicomTag(0x0028, 0x0010)));
		assertEquals("Doe^Jo", ds.getElementValue(new DicomTag(0x0010, 0x0010)));
		assertEquals("1.2.3", ((DicomSequence)ds.getElement(0x0008, 0x1115)).getItems().get(0).getElementValue(new DicomTag(0x0008, 0x1150)));
		// The private element lies inside an item of the private sequence: the dataset's lookup
		// does not return it, while getDICOMTag does, with the pad space trimmed.
		assertNull(ds.getElementValue(new DicomTag(0xf215, 0x103a)));
		assertEquals("fp1", StudyToolbox.getDICOMTag(f, new DicomTag(0xf215, 0x103a)));
	}

	@Test
	public void implicitWithoutMetaHeader() throws Exception
	{
		// a private sequence of defined length, known by its first item; then encapsulated pixel data, skipped
		String f = file(el(false, 0x00080060, null, 2, "CT".getBytes()),
			el(false, 0xf2151041, null, 8 + 12, el(false, 0xfffee000, null, 12, el(false, 0xf215103a, null, 4, "fp2\0".getBytes()))),
			el(false, 0x7fe00010, null, UNDEFINED, el(false, 0xfffee000, null, 0), el(false, 0xfffee000, null, 2, new byte[2]),
				el(false, 0xfffee0dd, null, 0)));
		assertEquals("fp2", StudyToolbox.getDICOMTag(f, new DicomTag(0xf215, 0x103a)));
		assertEquals("CT", StudyToolbox.getDICOMTag(f, new DicomTag(0x0008, 0x0060)));
	}

	@Test
	public void bigEndianRefused() throws Exception
	{
		assertNull(StudyToolbox.getDICOMTag(file(meta("1.2.840.10008.1.2.2"), el(true, 0x00080060, "CS", 2, "CT".getBytes())),
			new DicomTag(0x0008, 0x0060)));
	}
}
