/*
 * Holds one frame's metadata as DescFile stores it, one tab-separated line per frame. The fields
 * come in this order: frame number, columns, rows, depth, image type, X and Y pixel spacing,
 * rescale intercept and slope, window width and center, then four optional strings. The parsing
 * constructor and toString are the two halves of that format. An absent optional string is kept as
 * null and written as an empty field, so a line read back yields the same values.
 */
package mellevex.dcprocessing;

/** One frame of a processed object: a line of its .desc file, tab-separated, empty for an absent value. */
public class DescEntry
{
	int frameNumber, columns, rows, depth;
	String imageType;
	/**
	 * These defaults matter only for the empty constructor that DescFile.process fills in: a
	 * spacing of -1 remains when the object has no pixel spacing, and a slope of 1 leaves values
	 * unscaled.
	 */
	double pixelSpacingX = -1, pixelSpacingY = -1, rescaleIntercept, rescaleSlope = 1, windowWidth, windowCenter;
	String frameOfReferenceUID, imagePositionPatient, imageOrientationPatient, patientOrientation;

	DescEntry()
	{
	}

	DescEntry(String line)
	{
		// The -1 limit keeps trailing empty fields, so a line whose last optional strings are
		// absent still splits into 15 parts and f[14] exists.
		String[] f = line.split("\t", -1);
		frameNumber = Integer.parseInt(f[0]);
		columns = Integer.parseInt(f[1]);
		rows = Integer.parseInt(f[2]);
		depth = Integer.parseInt(f[3]);
		imageType = f[4];
		pixelSpacingX = Double.parseDouble(f[5]);
		pixelSpacingY = Double.parseDouble(f[6]);
		rescaleIntercept = Double.parseDouble(f[7]);
		rescaleSlope = Double.parseDouble(f[8]);
		windowWidth = Double.parseDouble(f[9]);
		windowCenter = Double.parseDouble(f[10]);
		frameOfReferenceUID = f[11].isEmpty() ? null : f[11];
		imagePositionPatient = f[12].isEmpty() ? null : f[12];
		imageOrientationPatient = f[13].isEmpty() ? null : f[13];
		patientOrientation = f[14].isEmpty() ? null : f[14];
	}

	@Override
	public String toString()
	{
		return frameNumber + "\t" + columns + "\t" + rows + "\t" + depth + "\t" + imageType + "\t" + pixelSpacingX + "\t"
			+ pixelSpacingY + "\t" + rescaleIntercept + "\t" + rescaleSlope + "\t" + windowWidth + "\t" + windowCenter + "\t"
			+ (frameOfReferenceUID == null ? "" : frameOfReferenceUID) + "\t"
			+ (imagePositionPatient == null ? "" : imagePositionPatient) + "\t"
			+ (imageOrientationPatient == null ? "" : imageOrientationPatient) + "\t"
			+ (patientOrientation == null ? "" : patientOrientation);
	}

	public int getFrameNumber() { return frameNumber; }
	public int getColumns() { return columns; }
	public int getRows() { return rows; }
	/** bits of one channel: 8 or 16 */
	public int getDepth() { return depth; }
	/** "mono" or "rgb" */
	public String getImageType() { return imageType; }
	public double getPixelSpacingX() { return pixelSpacingX; }
	public double getPixelSpacingY() { return pixelSpacingY; }
	public double getRescaleIntercept() { return rescaleIntercept; }
	public double getRescaleSlope() { return rescaleSlope; }
	public double getWindowWidth() { return windowWidth; }
	public double getWindowCenter() { return windowCenter; }
	public String getFrameOfReferenceUID() { return frameOfReferenceUID; }
	public String getImagePositionPatient() { return imagePositionPatient; }
	public String getImageOrientationPatient() { return imageOrientationPatient; }
	public String getPatientOrientation() { return patientOrientation; }
}
