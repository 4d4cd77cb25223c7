package cases;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** DICOM Part-10 files made by the tests, registered through StorescpReg. */
public class DicomFixture
{
	/** writes a DICOM file of the object with the elements {tag, VR, value, ...} and registers it in the study */
	public static void register(String study, boolean explicit, String sop, String sopClass, String modality, int series, Object... e)
		throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[128]);
		out.write("DICM".getBytes());
		// The file meta group gets only the Transfer Syntax UID, while a Part-10 file under the
		// DICOM standard also carries the group length and the media storage and implementation
		// UIDs.
		element(out, true, 0x00020010, "UI", explicit ? "1.2.840.10008.1.2.1" : "1.2.840.10008.1.2");
		Object[] head = { 0x00080016, "UI", sopClass, 0x00080018, "UI", sop, 0x00080020, "DA", "20240131", 0x00080060, "CS", modality,
			0x0008103e, "LO", "series " + series, 0x00100010, "PN", "Doe^John", 0x0020000d, "UI", study,
			0x0020000e, "UI", study + ".0." + series, 0x00200011, "IS", "" + series };
		for (Object[] a : new Object[][] { head, e })
			for (int i = 0; i < a.length; i += 3)
				element(out, explicit, (Integer)a[i], (String)a[i + 1], a[i + 2]);
		File f = File.createTempFile("reg", ".dcm");
		Files.write(f.toPath(), out.toByteArray());
		StorescpReg.main(new String[] { "-f", f.getPath() });
		f.delete();
	}

	static void element(ByteArrayOutputStream out, boolean explicit, int tag, String vr, Object v) throws IOException
	{
		byte[] b = v instanceof byte[] ? (byte[])v : v instanceof Integer ? new byte[] { (byte)(int)v, (byte)((int)v >> 8) }
			: (v + (v.toString().length() % 2 == 1 ? vr.equals("UI") ? "\0" : " " : "")).getBytes(StandardCharsets.ISO_8859_1);
		ByteBuffer h = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putShort((short)(tag >>> 16)).putShort((short)tag);
		if (!explicit)
			h.putInt(b.length);
		else if (vr.startsWith("O"))
			h.put(vr.getBytes()).putShort((short)0).putInt(b.length);
		else
			h.put(vr.getBytes()).putShort((short)b.length);
		out.write(h.array(), 0, h.position());
		out.write(b);
	}
}
