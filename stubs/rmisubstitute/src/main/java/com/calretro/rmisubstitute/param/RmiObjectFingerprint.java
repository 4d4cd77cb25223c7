// Stand-in for the PACS device link (com.calretro.rmisubstitute): the identity of a stored DICOM object.
package com.calretro.rmisubstitute.param;

import java.io.Serializable;

public class RmiObjectFingerprint implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final String sopInstanceUID, sopClassUID, acqDate, acqTime;
	public final boolean isImage;

	public RmiObjectFingerprint(String sopInstanceUID, String sopClassUID, boolean isImage, String acqDate, String acqTime)
	{
		this.sopInstanceUID = sopInstanceUID;
		this.sopClassUID = sopClassUID;
		this.isImage = isImage;
		this.acqDate = acqDate;
		this.acqTime = acqTime;
	}
}
