package mellevex.dicom;

import java.util.HashMap;

/** A data set: the file's main one or an item of a sequence. */
public class DicomItem
{
	final HashMap<Integer, DicomElement> elements = new HashMap<Integer, DicomElement>();

	public DicomElement getElement(int group, int element)
	{
		return elements.get((group << 16) | element);
	}

	public String getElementValue(DicomTag tag)
	{
		DicomElement e = elements.get(tag.key());
		return e == null ? null : e.getValue();
	}
}
