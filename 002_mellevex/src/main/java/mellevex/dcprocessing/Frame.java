/*
 * Turns an image ID into paths and metadata. The constructor splits the ID into study, object,
 * frame number and thumbnail size. checkAndCreateImage builds a missing thumbnail, and
 * checkAndReadDesc finds the frame's DescEntry through DescFile. The size and depth getters read
 * that entry, so checkAndReadDesc must have run first; checkAndCreateImage skips it when the file
 * already exists.
 */
package mellevex.dcprocessing;

import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A processed frame, named by an image ID "<study UID>/<object file>_<frame>" (the raw frame file
 * PROCESSED/<study UID>/<object file>_<frame>), or "…_<frame>.128x128t" / ".256x256t" for its thumbnail: the frame
 * scaled to a long side of 128 (256), same bytes per pixel.
 */
public class Frame
{
	private final String styiuid;
	private final String objectFileName;
	private final String imageFileName;
	private final int frameNumber;
	private final int thumbSize;
	private DescEntry desc;

	public Frame(String imageID, boolean b)
	{
		styiuid = imageID.substring(0, imageID.indexOf('/'));
		String name = imageID.substring(imageID.indexOf('/') + 1);
		// Example: "S/ct_3.128x128t" gives thumbSize 128, object "ct" and frame 3, while "S/ct_3"
		// gives thumbSize 0. lastIndexOf lets the object name contain underscores.
		thumbSize = name.endsWith(".128x128t") ? 128 : name.endsWith(".256x256t") ? 256 : 0;
		String frame = thumbSize == 0 ? name : name.substring(0, name.lastIndexOf('.'));
		objectFileName = frame.substring(0, frame.lastIndexOf('_'));
		frameNumber = Integer.parseInt(frame.substring(frame.lastIndexOf('_') + 1));
		imageFileName = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, styiuid, false) + "/" + name;
	}

	public void checkAndCreateImage() throws IOException, InterruptedException
	{
		if (new File(imageFileName).exists())
			return;
		// For a full frame, loading the desc makes DescFile write any missing frame file, which is
		// why the method can return here.
		checkAndReadDesc();
		if (thumbSize == 0)
			return;
		int w = desc.columns;
		int h = desc.rows;
		int bpp = Integer.parseInt(getImageBPP()) / 8;
		int l = Math.max(w, h);
		// Example: 512x384 at 128 gives 128x96; the max with 1 keeps a very thin image from
		// getting a zero side.
		int tw = Math.max(1, Math.round((float)w * thumbSize / l));
		int th = Math.max(1, Math.round((float)h * thumbSize / l));
		// The source is the full frame file, whose path is the thumbnail name without its suffix.
		byte[] src = Files.readAllBytes(new File(imageFileName.substring(0, imageFileName.lastIndexOf('.'))).toPath());
		byte[] out = new byte[tw * th * bpp];
		// Nearest-neighbour sampling: output pixel (x,y) copies the bpp bytes of source pixel
		// (x*w/tw, y*h/th).
		for (int y = 0; y < th; y++)
			for (int x = 0; x < tw; x++)
				System.arraycopy(src, ((y * h / th) * w + x * w / tw) * bpp, out, (y * tw + x) * bpp, bpp);
		DescFile.write(new File(imageFileName), out);
	}

	public void checkAndReadDesc() throws IOException, InterruptedException
	{
		if (desc != null)
			return;
		DescFile df = new DescFile(styiuid, objectFileName);
		df.load();
		for (DescEntry e : df)
			if (e.frameNumber == frameNumber)
				desc = e;
		if (desc == null)
			throw new IOException("no frame " + frameNumber + " in " + objectFileName);
	}

	public String getImageFileName()
	{
		return imageFileName;
	}

	/** the frame's width (also for a thumbnail) */
	public String getImageWidth()
	{
		return "" + desc.columns;
	}

	public String getImageHeight()
	{
		return "" + desc.rows;
	}

	/** 8, 16 or 24 */
	public String getImageBPP()
	{
		return "" + desc.depth * ("mono".equals(desc.imageType) ? 1 : 3);
	}
}
