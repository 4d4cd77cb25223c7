/*
 * Reads the whole file into b and builds a tree of DicomItems whose element keys match tag().
 * parse first reads the group-2 meta elements in explicit VR, then picks explicit or implicit VR
 * for the rest. readItem, readElement and readSequence recurse through nested sequences, and each
 * returns the position just after what it consumed. getDataset is null until parse has run.
 */
package mellevex.dicom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads a DICOM Part-10 file (or a bare data set) in explicit or implicit VR little endian:
 * sequences and items of defined or undefined length; encapsulated pixel data is skipped.
 */
public class DicomParser
{
	/**
	 * u32 returns a long, so an all-ones length compares equal here without any sign trouble.
	 */
	private static final long UNDEFINED = 0xFFFFFFFFL;
	private static final int ITEM = 0xFFFEE000, ITEM_END = 0xFFFEE00D, SEQ_END = 0xFFFEE0DD, PIXEL_DATA = 0x7FE00010;
	/**
	 * In explicit VR these VRs have two reserved bytes and a 4-byte length, so their header is 12
	 * bytes instead of 8.
	 */
	private static final HashSet<String> LONG_VRS = new HashSet<String>(Arrays.asList(
		"OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV"));
	/** VRs of the binary attributes read by the callers, for implicit VR data sets */
	private static final HashMap<Integer, String> IMPLICIT_VRS = new HashMap<Integer, String>();

	/**
	 * Implicit VR streams carry no VR, so any tag not listed here gets a null vr.
	 */
	static
	{
		for (int e : new int[] { 0x0002, 0x0006, 0x0010, 0x0011, 0x0100, 0x0101, 0x0103 })
			IMPLICIT_VRS.put(0x00280000 | e, "US");
		IMPLICIT_VRS.put(PIXEL_DATA, "OW");
	}

	private final String fileName;
	private DicomItem dataset;
	private byte[] b;

	public DicomParser(String fileName)
	{
		this.fileName = fileName;
	}

	public void parse() throws IOException
	{
		b = Files.readAllBytes(Paths.get(fileName));
		dataset = new DicomItem();
		int pos = 0;
		// The 128-byte preamble is followed by "DICM"; meta elements are read for as long as the
		// group is 2.
		if (b.length >= 132 && new String(b, 128, 4, StandardCharsets.ISO_8859_1).equals("DICM"))
		{
			pos = 132;
			while (pos + 8 <= b.length && u16(pos) == 2)
				pos = readElement(dataset, pos, b.length, true);
		}
		String ts = dataset.getElementValue(new DicomTag(2, 0x10));
		boolean explicit;
		if (ts == null)
			explicit = b.length > pos + 6 && Character.isUpperCase(b[pos + 4]) && Character.isUpperCase(b[pos + 5]);
		else if (ts.equals("1.2.840.10008.1.2.2") || ts.equals("1.2.840.10008.1.2.1.99"))
			throw new IOException("unsupported transfer syntax " + ts + ": " + fileName);
		else
			explicit = !ts.equals("1.2.840.10008.1.2");
		readItem(dataset, pos, b.length, explicit);
	}

	public DicomItem getDataset()
	{
		return dataset;
	}

	private int readItem(DicomItem item, int pos, int end, boolean explicit) throws IOException
	{
		while (pos + 8 <= end)
		{
			// The item delimiter ends an undefined-length item; adding 8 skips its header.
			if (tag(pos) == ITEM_END)
				return pos + 8;
			pos = readElement(item, pos, end, explicit);
		}
		return pos;
	}

	private int readElement(DicomItem item, int pos, int end, boolean explicit) throws IOException
	{
		int tag = tag(pos);
		String vr;
		long len;
		if (explicit)
		{
			vr = new String(b, pos + 4, 2, StandardCharsets.ISO_8859_1);
			boolean longVR = LONG_VRS.contains(vr);
			// For example, "OB" takes its 4-byte length at pos+8, while "US" takes its 2-byte
			// length at pos+6.
			len = longVR ? u32(pos + 8) : u16(pos + 6);
			pos += longVR ? 12 : 8;
		}
		else
		{
			vr = IMPLICIT_VRS.get(tag);
			len = u32(pos + 4);
			pos += 8;
		}
		if (tag == PIXEL_DATA && len == UNDEFINED)
		{
			// encapsulated (compressed) frames: skipped
			while (pos + 8 <= end && tag(pos) != SEQ_END)
				pos += 8 + (int)u32(pos + 4);
			if (pos + 8 > end)
				throw new IOException("truncated pixel data in " + fileName);
			item.elements.put(tag, new DicomElement(tag, vr, null));
			return pos + 8;
		}
		// Implicit data has no SQ, so a sequence is recognised by an undefined length or by its
		// first child being an item tag.
		if ("SQ".equals(vr) || len == UNDEFINED || (!explicit && len >= 8 && tag(pos) == ITEM))
		{
			DicomSequence sq = new DicomSequence(tag);
			item.elements.put(tag, sq);
			// UN of undefined length holds its items in implicit VR
			return readSequence(sq, pos, len == UNDEFINED ? end : pos + (int)len, explicit && !"UN".equals(vr));
		}
		// pos + len is computed as a long, so a huge length cannot overflow the check.
		if (pos + len > end)
			throw new IOException("truncated element " + Integer.toHexString(tag) + " in " + fileName);
		item.elements.put(tag, new DicomElement(tag, vr, Arrays.copyOfRange(b, pos, pos + (int)len)));
		return pos + (int)len;
	}

	private int readSequence(DicomSequence sq, int pos, int end, boolean explicit) throws IOException
	{
		while (pos + 8 <= end)
		{
			int tag = tag(pos);
			long len = u32(pos + 4);
			pos += 8;
			if (tag == SEQ_END)
				break;
			if (tag != ITEM)
				throw new IOException("item expected at " + (pos - 8) + " in " + fileName);
			DicomItem item = new DicomItem();
			sq.getItems().add(item);
			// A defined-length item is bounded by its own end; an undefined one uses the outer end
			// and stops at ITEM_END.
			pos = readItem(item, pos, len == UNDEFINED ? end : pos + (int)len, explicit);
		}
		return pos;
	}

	private int u16(int pos)
	{
		return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8;
	}

	private long u32(int pos)
	{
		return (u16(pos) | (long)u16(pos + 2) << 16);
	}

	private int tag(int pos)
	{
		// The group goes in the high 16 bits, so bytes 28 00 10 00 give 0x00280010.
		return u16(pos) << 16 | u16(pos + 2);
	}
}
