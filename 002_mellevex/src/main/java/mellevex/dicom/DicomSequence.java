/*
 * A sequence element, VR SQ, that has no raw bytes, only its list of items.
 */
package mellevex.dicom;

import java.util.Vector;

public class DicomSequence extends DicomElement
{
	private final Vector<DicomItem> items = new Vector<DicomItem>();

	DicomSequence(int tag)
	{
		super(tag, "SQ", null);
	}

	public Vector<DicomItem> getItems()
	{
		return items;
	}
}
