package com.calretro.epvweb.epvlib.annotation;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import com.calretro.epvweb.epvlib.math.Vector3f;

// an annotation drawn on an image: the annotation menu's tool (its button id) and two points in image pixels
// (0,0 = top-left corner of the first pixel): the ends of a ruler, the corners of the rectangle around an oval
public class AnnotationBase {
	public static final int RULER = 32, LIGHT = 33, OVAL = 34;
	protected String m_strLabel = "";
	public int type;
	public ERImage image;
	public float[] pts;

	public AnnotationBase(int type, ERImage image, float[] p) {
		this.type = type;
		this.image = image;
		pts = new float[] { p[0], p[1], p[0], p[1] };
	}

	public void setLabel(String label) {
		m_strLabel = label;
	}

	// the text shown next to it; the values of ChannelControl 11 ("mean|sd") read "mean / sd"
	public String getLabel() {
		return m_strLabel.replace("|", " / ");
	}

	// the drag ended: a ruler labels its length (mm with the image's pixel spacing, else px);
	// an oval or HU region gives its ChannelControl 11 request {image, rect x1,y1,z1,x2,y2,z2 in pixels, this}
	public Object[] Finish() {
		if (type != RULER)
			return new Object[] { image, new float[] { pts[0], pts[1], 0, pts[2], pts[3], 0 }, this };
		Vector3f[] a = Axes(image);
		float sx = a[1].len(), sy = a[2].len(), dx = (pts[2] - pts[0]) * sx, dy = (pts[3] - pts[1]) * sy;
		setLabel(roundFloat((float) Math.sqrt(dx * dx + dy * dy), 1) + (image.NoMetrics() ? " px" : " mm"));
		return null;
	}

	// origin, world step of one pixel right and one pixel down: from the first block's unit square (uw x uh pixels)
	static Vector3f[] Axes(ERImage img) {
		JTextureBlock b = img.GetBlockDescriptor(0);
		float[] d = b.UnitsToWorldCoords.data;
		float uw = b.UnitsToTextureCoords.data[0] * ERImage.TILE, uh = b.UnitsToTextureCoords.data[5] * ERImage.TILE;
		return new Vector3f[] { new Vector3f(d[3], d[7], d[11]), new Vector3f(d[0] / uw, d[4] / uw, d[8] / uw),
				new Vector3f(d[1] / uh, d[5] / uh, d[9] / uh) };
	}

	public static Vector3f ImageToWorld(ERImage img, float x, float y) {
		Vector3f[] a = Axes(img);
		return a[0].add(a[1].mul(x)).add(a[2].mul(y));
	}

	public static float[] WorldToImage(ERImage img, Vector3f p) {
		Vector3f[] a = Axes(img);
		Vector3f d = p.sub(a[0]);
		return new float[] { d.dot(a[1]) / a[1].dot(a[1]), d.dot(a[2]) / a[2].dot(a[2]) };
	}

	// v with the given decimals, built without String.format
	public static String roundFloat(float v, int decimals) {
		long p = 1;
		for (int i = 0; i < decimals; i++) p *= 10;
		long r = Math.round(Math.abs((double) v) * p);
		String s = (v < 0 && r != 0 ? "-" : "") + (r / p);
		return decimals > 0 ? s + "." + ("" + (r % p + p)).substring(1) : s;
	}
}
