/*
 * Holds one DICOM data element, its tag, VR and raw value bytes, and turns the value into text.
 */
package mellevex.dicom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class DicomElement
{
	final int tag;
	final String vr;
	final byte[] value;

	DicomElement(int tag, String vr, byte[] value)
	{
		this.tag = tag;
		this.vr = vr;
		this.value = value;
	}

	/** The raw value bytes; null for encapsulated pixel data and sequences. */
	public byte[] getBytes()
	{
		return value;
	}

	/** The value as text: binary numbers in decimal, several values separated by '\', padding trimmed. */
	public String getValue()
	{
		if (value == null)
			return null;
		int size = 0;
		if ("US".equals(vr) || "SS".equals(vr))
			size = 2;
		else if ("UL".equals(vr) || "SL".equals(vr) || "FL".equals(vr))
			size = 4;
		else if ("FD".equals(vr))
			size = 8;
		// Every VR not listed above, text ones included, lands here: trailing NUL and space
		// padding and leading spaces are cut, and the bytes are read as ISO-8859-1.
		if (size == 0)
		{
			int s = 0, e = value.length;
			while (e > s && (value[e - 1] == 0 || value[e - 1] == ' '))
				e--;
			while (s < e && value[s] == ' ')
				s++;
			return new String(value, s, e - s, StandardCharsets.ISO_8859_1);
		}
		ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
		StringBuilder sb = new StringBuilder();
		// Only whole values are read, little-endian: for US the bytes 01 00 02 00 give "1\2", and
		// a fifth byte would be dropped.
		for (int i = 0; i + size <= value.length; i += size)
		{
			if (i > 0)
				sb.append('\\');
			switch (vr)
			{
				// The masks make US and UL unsigned: bytes FF FF give 65535 as US but -1 as SS.
				case "US": sb.append(bb.getShort(i) & 0xFFFF); break;
				case "SS": sb.append(bb.getShort(i)); break;
				case "UL": sb.append(bb.getInt(i) & 0xFFFFFFFFL); break;
				case "SL": sb.append(bb.getInt(i)); break;
				case "FL": sb.append(bb.getFloat(i)); break;
				default: sb.append(bb.getDouble(i));
			}
		}
		return sb.toString();
	}
}
