/*
 * load tries read first; if that fails, it builds the files with process and reads again. process
 * decodes the object's DICOM pixel element and turns each frame into unsigned little-endian or
 * interleaved RGB bytes. It writes one file per frame and then the .desc, each through write's
 * temporary-file move.
 */
package mellevex.dcprocessing;

import mellevex.dicom.DicomElement;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomTag;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * The frames of a processed object: PROCESSED/<study>/<object>.desc, one DescEntry a frame, beside each frame's
 * raw pixels in <object>_<frame> (rows top to bottom, no header; 16 bits little endian unsigned, RGB interleaved).
 * Missing files are made from the object's uncompressed DICOM file in the study's DATA folder.
 */
public class DescFile extends Vector<DescEntry>
{
	private static final long serialVersionUID = 1L;

	private final String styiuid;
	private final String objectFileName;

	public DescFile(String styiuid, String objectFileName)
	{
		this.styiuid = styiuid;
		this.objectFileName = objectFileName;
	}

	public void load() throws IOException, InterruptedException
	{
		String dir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, styiuid, true);
		if (!read(dir))
		{
			// process throws on any object it cannot convert, so reaching the second read means
			// the files were just written.
			process(dir);
			read(dir);
		}
	}

	/** false when the .desc file or a frame file is missing */
	private boolean read(String dir) throws IOException
	{
		// Clearing first means load's second call to read does not duplicate entries.
		clear();
		File desc = new File(dir, objectFileName + ".desc");
		if (!desc.exists())
			return false;
		for (String line : Files.readAllLines(desc.toPath(), StandardCharsets.ISO_8859_1))
			if (line.length() > 0)
				add(new DescEntry(line));
		// Every listed frame needs its raw file; a single missing one makes load rebuild them all.
		for (DescEntry e : this)
			if (!new File(dir, objectFileName + "_" + e.frameNumber).exists())
				return false;
		// An empty .desc counts as missing.
		return !isEmpty();
	}

	private void process(String dir) throws IOException
	{
		String data = RepositoryHandler.getLocation(RepositoryHandler.DATA, styiuid);
		if (data == null)
			throw new FileNotFoundException("no DATA folder for study " + styiuid);
		DicomParser parser = new DicomParser(data + "/" + objectFileName);
		parser.parse();
		DicomItem ds = parser.getDataset();
		DicomElement pixels = ds.getElement(0x7fe0, 0x0010);
		if (pixels == null || pixels.getBytes() == null)
			throw new IOException("no uncompressed pixel data in " + objectFileName);
		DescEntry e = new DescEntry();
		// The group 0028 elements read here are 0011 columns, 0010 rows, 0002 samples per pixel,
		// 0100 bits allocated, 0101 bits stored, 0008 number of frames and 0103 pixel
		// representation, each with the default shown.
		e.columns = (int)number(ds, 0x0011, 0);
		e.rows = (int)number(ds, 0x0010, 0);
		int samples = (int)number(ds, 0x0002, 1);
		int bits = (int)number(ds, 0x0100, 8);
		int stored = (int)number(ds, 0x0101, bits);
		// The max with 1 treats a missing or zero frame count as a single frame.
		int frames = Math.max(1, (int)number(ds, 0x0008, 1));
		boolean signed = number(ds, 0x0103, 0) == 1;
		String photometric = value(ds, 0x0028, 0x0004);
		if (!(samples == 1 && (bits == 8 || bits == 16) || samples == 3 && bits == 8 && "RGB".equals(photometric)))
			throw new IOException("unsupported pixels " + samples + "x" + bits + " " + photometric + " in " + objectFileName);
		e.depth = bits;
		e.imageType = samples == 1 ? "mono" : "rgb";
		String spacing = value(ds, 0x0028, 0x0030);
		// DICOM pixel spacing lists the row (vertical) spacing first, so Y comes before the
		// backslash and X after it. Without a backslash, both stay at -1.
		if (spacing != null && spacing.indexOf('\\') > 0)
		{
			e.pixelSpacingY = Double.parseDouble(spacing.substring(0, spacing.indexOf('\\')));
			e.pixelSpacingX = Double.parseDouble(spacing.substring(spacing.indexOf('\\') + 1));
		}
		e.rescaleSlope = number(ds, 0x1053, 1);
		// signed values are stored shifted into the unsigned range
		int shift = signed ? 1 << (bits - 1) : 0;
		// Example: 16-bit signed data with slope 1 and intercept -1024. shift is 32768, so a
		// stored -1000 becomes 31768 and the intercept becomes -33792. 31768 - 33792 = -2024, the
		// same value as -1000 - 1024 before the shift.
		e.rescaleIntercept = number(ds, 0x1052, 0) - shift * e.rescaleSlope;
		e.frameOfReferenceUID = value(ds, 0x0020, 0x0052);
		e.imagePositionPatient = value(ds, 0x0020, 0x0032);
		e.imageOrientationPatient = value(ds, 0x0020, 0x0037);
		e.patientOrientation = value(ds, 0x0020, 0x0020);
		int pixelCount = e.columns * e.rows;
		// Bytes in one frame; for example, 512x512 mono 16-bit gives 512*512*1*16/8 = 524288.
		int size = pixelCount * samples * bits / 8;
		byte[] src = pixels.getBytes();
		if (src.length < size * frames)
			throw new IOException("pixel data too short in " + objectFileName);
		// Planar configuration 1 stores all of one component's values before the next component; 0
		// interleaves them per pixel.
		boolean planar = number(ds, 0x0006, 0) == 1;
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		// For 12 stored bits the mask is 4095, which clears the unused high bits of an unsigned
		// sample.
		int mask = (1 << stored) - 1;
		StringBuilder desc = new StringBuilder();
		for (int f = 0; f < frames; f++)
		{
			byte[] out = new byte[size];
			int o = f * size;
			for (int i = 0; i < pixelCount; i++)
			{
				if (samples == 3)
				{
					for (int c = 0; c < 3; c++)
						out[i * 3 + c] = src[o + (planar ? c * pixelCount + i : i * 3 + c)];
					continue;
				}
				int v = bits == 8 ? src[o + i] & 0xFF : (src[o + 2 * i] & 0xFF) | (src[o + 2 * i + 1] & 0xFF) << 8;
				// For signed data, shifting left and then arithmetically right sign-extends from
				// bit stored-1, and adding shift moves the value into the unsigned range. Example
				// with 12 stored bits in 16: raw 0x0FFF sign-extends to -1, plus 32768 gives
				// 32767.
				v = signed ? (v << (32 - stored) >> (32 - stored)) + shift : v & mask;
				if (bits == 8)
					out[i] = (byte)v;
				else
				{
					out[2 * i] = (byte)v;
					out[2 * i + 1] = (byte)(v >> 8);
				}
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			// The window is set only after frame 0, so min and max cover frame 0 alone. e keeps
			// that window, so every frame's line carries the same window.
			if (f == 0)
			{
				String width = value(ds, 0x0028, 0x1051), center = value(ds, 0x0028, 0x1050);
				if (samples == 3)
				{
					// RGB gets the full 8-bit range: width 256, centered on 128.
					e.windowWidth = 256;
					e.windowCenter = 128;
				}
				else if (width != null && center != null)
				{
					e.windowWidth = Double.parseDouble(width.split("\\\\")[0]);
					e.windowCenter = Double.parseDouble(center.split("\\\\")[0]);
				}
				else
				{
					// no window in the object: the range of the first frame
					double lo = min * e.rescaleSlope + e.rescaleIntercept, hi = max * e.rescaleSlope + e.rescaleIntercept;
					// Example: a stored range of 0..4095 with slope 1 and intercept -1024 gives lo
					// -1024 and hi 3071, so width 4095 and center 1023.5. A flat frame still gets
					// width 1.
					e.windowWidth = Math.max(1, Math.abs(hi - lo));
					e.windowCenter = (lo + hi) / 2;
				}
			}
			e.frameNumber = f;
			write(new File(dir, objectFileName + "_" + f), out);
			// e is reused for every frame, and only frameNumber changes from line to line.
			desc.append(e).append('\n');
		}
		// The .desc is written only after all frame files exist.
		write(new File(dir, objectFileName + ".desc"), desc.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String value(DicomItem ds, int group, int element)
	{
		String v = ds.getElementValue(new DicomTag(group, element));
		// Empty values become null, so callers test a single case.
		return v == null || v.length() == 0 ? null : v;
	}

	/** the first value of a (0028,xxxx) number */
	private static double number(DicomItem ds, int element, double def)
	{
		String v = value(ds, 0x0028, element);
		// Only the first backslash-separated value is parsed; a non-numeric value throws
		// NumberFormatException.
		return v == null ? def : Double.parseDouble(v.split("\\\\")[0].trim());
	}

	/** writes through a temporary file, so that readers never see a part */
	static void write(File file, byte[] content) throws IOException
	{
		// The thread id in the temporary name keeps two threads converting the same file from
		// writing into one temporary file.
		File tmp = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
		Files.write(tmp.toPath(), content);
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
