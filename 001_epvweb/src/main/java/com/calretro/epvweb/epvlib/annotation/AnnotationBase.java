package com.calretro.epvweb.epvlib.annotation;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import com.calretro.epvweb.epvlib.math.Vector3f;

// an annotation drawn on an image: the annotation menu's tool (its button id) and its points in image pixels
// (0,0 = top-left corner of the first pixel): the ends of a ruler or pointer, the corners of the rectangle around an oval,
// the path of a free region, the ends of a Cobb angle's two lines; the last point follows the drag
public class AnnotationBase {
	public static final int COBB = 31, RULER = 32, LIGHT = 33, OVAL = 34, FREE = 35, POINTER = 36;
	protected String m_strLabel = "";
	public int type;
	public ERImage image;
	public float[] pts;

	public AnnotationBase(int type, ERImage image, float[] p) {
		this.type = type;
		this.image = image;
		pts = new float[] { p[0], p[1], p[0], p[1] };
	}

	// another point (a Cobb angle's second line starts with two)
	public void Add(float x, float y) {
		float[] p = new float[pts.length + 2];
		System.arraycopy(pts, 0, p, 0, pts.length);
		p[pts.length] = x;
		p[pts.length + 1] = y;
		pts = p;
	}

	// the drag is at p: a free region keeps its last point once it is 3 pixels on from the one before
	public void Move(float[] p) {
		int n = pts.length;
		if (type == FREE && Math.hypot(pts[n - 2] - pts[n - 4], pts[n - 1] - pts[n - 3]) > 3)
			Add(p[0], p[1]);
		else {
			pts[n - 2] = p[0];
			pts[n - 1] = p[1];
		}
	}

	// a Cobb angle waiting for its second line
	public boolean Open() {
		return type == COBB && pts.length == 4;
	}

	// the lines to draw, x1,y1,x2,y2 each: an oval as segs lines, a free region closed, a pointer with its head at the press point
	public float[] Lines(int segs) {
		float[] p = pts, l;
		int n = p.length / 2;
		if (type == LIGHT || type == OVAL) {
			float cx = (p[0] + p[2]) / 2;
			float cy = (p[1] + p[3]) / 2;
			float rx = (p[2] - p[0]) / 2;
			float ry = (p[3] - p[1]) / 2;
			l = new float[segs * 4];
			for (int k = 0; k < segs; k++) {
				double f0 = 2 * Math.PI * k / segs;
				double f1 = 2 * Math.PI * (k + 1) / segs;
				l[k * 4] = (float) (cx + rx * Math.cos(f0));
				l[k * 4 + 1] = (float) (cy + ry * Math.sin(f0));
				l[k * 4 + 2] = (float) (cx + rx * Math.cos(f1));
				l[k * 4 + 3] = (float) (cy + ry * Math.sin(f1));
			}
		} else if (type == FREE) {
			l = new float[n * 4];
			for (int k = 0; k < n; k++) {
				System.arraycopy(p, k * 2, l, k * 4, 2);
				System.arraycopy(p, (k + 1) % n * 2, l, k * 4 + 2, 2);
			}
		} else if (type == POINTER) {
			// the head: two strokes from the press point, a third of the length long (12 at most), 0.5 rad off the shaft
			double a = Math.atan2(p[3] - p[1], p[2] - p[0]);
			double h = Math.min(Math.hypot(p[3] - p[1], p[2] - p[0]) / 3, 12);
			float x1 = (float) (p[0] + h * Math.cos(a - 0.5));
			float y1 = (float) (p[1] + h * Math.sin(a - 0.5));
			float x2 = (float) (p[0] + h * Math.cos(a + 0.5));
			float y2 = (float) (p[1] + h * Math.sin(a + 0.5));
			l = new float[] { p[0], p[1], p[2], p[3], p[0], p[1], x1, y1, p[0], p[1], x2, y2 };
		} else
			l = p;
		return l;
	}

	public void setLabel(String label) {
		m_strLabel = label;
	}

	// the text shown next to it; the values of ChannelControl 11 ("mean|sd") read "mean / sd"
	public String getLabel() {
		return m_strLabel.replace("|", " / ");
	}

	// the drag ended: a ruler labels its length (mm with the image's pixel spacing, else px), a Cobb angle's second line
	// the angle between its lines (0-90 degrees); an oval, HU or free region gives its ChannelControl 11 request
	// {image, rect x1,y1,z1,x2,y2,z2 in pixels, this}: a free region its bounding rectangle, over whose ellipse the server computes
	public Object[] Finish() {
		float[] p = pts, r = { p[0], p[1], 0, p[2], p[3], 0 };
		Vector3f[] a = Axes(image);
		float sx = a[1].len(), sy = a[2].len(), dx = (p[2] - p[0]) * sx, dy = (p[3] - p[1]) * sy;
		if (type == RULER)
			setLabel(roundFloat((float) Math.sqrt(dx * dx + dy * dy), 1) + (image.NoMetrics() ? " px" : " mm"));
		else if (type == COBB && p.length == 8) {
			double a1 = Math.atan2(dy, dx);
			double a2 = Math.atan2((p[7] - p[5]) * sy, (p[6] - p[4]) * sx);
			double d = Math.abs(a1 - a2) * 180 / Math.PI % 180;
			setLabel(roundFloat((float) (d > 90 ? 180 - d : d), 1) + "\u00b0");
		} else if (type == FREE) {
			for (int k = 0; k < p.length; k++) {
				r[k % 2] = Math.min(r[k % 2], p[k]);
				r[k % 2 + 3] = Math.max(r[k % 2 + 3], p[k]);
			}
		}
		return type == LIGHT || type == OVAL || type == FREE ? new Object[] { image, r, this } : null;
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
