/*
 * A DICOM tag; key() packs it as group << 16 | element, the form DicomItem's map uses.
 */
package mellevex.dicom;

public class DicomTag
{
	public final int group;
	public final int element;

	public DicomTag(int group, int element)
	{
		this.group = group;
		this.element = element;
	}

	int key()
	{
		return (group << 16) | element;
	}
}
