/*
 * Checks the annotation geometry and labels. ImageToWorld and WorldToImage convert between pixel
 * and world coordinates of an ERImage, and Drag builds an annotation as a mouse drag does. Finish
 * either labels the annotation itself or returns a request of image, pixel rect and annotation,
 * whose answer setLabel then shows.
 */
package com.calretro.epvweb.epvlib.annotation;

import static org.junit.Assert.*;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

import org.junit.Test;

public class AnnotationBaseTest
{
	/**
	 * A 300x200 image at (10,20,30) with spacing (sx, sy), whose orientation rows send pixel x
	 * along world +y and pixel y along world -z.
	 */
	static ERImage Image(float sx, float sy, boolean noMetrics)
	{
		Matrix4x4f o = new Matrix4x4f();
		o.r1(0, 1, 0);
		o.r2(0, 0, -1);
		o.r3(-1, 0, 0);
		return new ERImage(1, "u", "f", 300, 200, 0, 1, new Vector3f(sx, sy, 1), 2, 0, new Vector3f(10, 20, 30), o, 400, 40, noMetrics, "", null);
	}

	// what a drag does: both ends go from world to image pixels, then the drag ends
	static AnnotationBase Drag(int type, ERImage img, float x1, float y1, float x2, float y2)
	{
		// Both ends are round-tripped through the world, so the stored pixels are what the plane
		// projection gives back.
		AnnotationBase a = new AnnotationBase(type, img, AnnotationBase.WorldToImage(img, AnnotationBase.ImageToWorld(img, x1, y1)));
		float[] p = AnnotationBase.WorldToImage(img, AnnotationBase.ImageToWorld(img, x2, y2));
		a.pts[2] = p[0];
		a.pts[3] = p[1];
		return a;
	}

	@Test
	public void pixelsAreImageCoordinatesFromTheFirstPixelsCorner()
	{
		ERImage img = Image(0.5f, 0.75f, false);
		Vector3f c = AnnotationBase.ImageToWorld(img, 0, 0), p = AnnotationBase.ImageToWorld(img, 250, 150);
		assertEquals(0, c.sub(new Vector3f(10, 19.75f, 30.375f)).len(), 1e-4);	// half a pixel up and left of the first centre
		// Worked: y = 20 + (250 - 0.5) * 0.5 = 144.75 and z = 30 - (150 - 0.5) * 0.75 = -82.125.
		assertEquals(0, p.sub(new Vector3f(10, 144.75f, -82.125f)).len(), 1e-3);
		float[] back = AnnotationBase.WorldToImage(img, p.add(new Vector3f(7, 0, 0)));	// off the plane: projected onto it
		assertEquals(250, back[0], 1e-3);
		assertEquals(150, back[1], 1e-3);
	}

	@Test
	public void rulerShowsItsLengthInMmWithSpacingElsePx()
	{
		AnnotationBase a = Drag(AnnotationBase.RULER, Image(0.5f, 0.75f, false), 10, 20, 40, 60);
		// A ruler labels itself, so Finish returns null; 15 and 30 mm give sqrt(1125) = 33.54,
		// shown with one decimal.
		assertNull(a.Finish());
		assertEquals("33.5 mm", a.getLabel());		// 30 px * 0.5 mm, 40 px * 0.75 mm
		// Without metrics the length stays in pixels: sqrt(900 + 1600) = 50.
		a = Drag(AnnotationBase.RULER, Image(1, 1, true), 10, 20, 40, 60);
		a.Finish();
		assertEquals("50.0 px", a.getLabel());
	}

	@Test
	public void ovalAsksForItsValuesWithTheRectInPixels()
	{
		ERImage img = Image(0.5f, 0.75f, false);
		AnnotationBase a = Drag(AnnotationBase.OVAL, img, 120, 80, 100.5f, 95);
		Object[] req = a.Finish();
		assertSame(img, req[0]);
		assertSame(a, req[2]);
		// The rect keeps the drag's order, unsorted, with z = 0 for both corners.
		assertArrayEquals(new float[] { 120, 80, 0, 100.5f, 95, 0 }, (float[]) req[1], 1e-3f);
		assertEquals("", a.getLabel());
		a.setLabel(AnnotationBase.roundFloat(12.345f, 2) + "|" + AnnotationBase.roundFloat(-0.5f, 2));	// as EPVWebViewer answers
		// The two rounded values, joined by "|", are shown with " / " between them.
		assertEquals("12.35 / -0.50", a.getLabel());
		assertNotNull(Drag(AnnotationBase.LIGHT, img, 1, 2, 3, 4).Finish());
	}

	@Test
	public void cobbAngleOfTwoLinesIsAtMost90Degrees()
	{
		AnnotationBase a = Drag(AnnotationBase.COBB, Image(0.5f, 0.5f, false), 10, 10, 30, 10);
		assertNull(a.Finish());
		assertTrue(a.Open());
		a.Add(50, 50);
		a.Add(50, 50);
		// Two Adds start the second line at (50,50); this end is 20 pixels away at 120 degrees,
		// which the label folds to 180 - 120 = 60.
		a.Move(new float[] { 40, 50 + 10 * (float) Math.sqrt(3) });	// 120 degrees from line 1
		assertNull(a.Finish());
		assertFalse(a.Open());
		assertEquals("60.0\u00b0", a.getLabel());
	}

	@Test
	public void freeRegionKeepsItsPathAndAsksForItsBoundingRect()
	{
		ERImage img = Image(1, 1, false);
		AnnotationBase a = new AnnotationBase(AnnotationBase.FREE, img, new float[] { 30, 20 });
		a.Move(new float[] { 31, 21 });
		a.Move(new float[] { 10, 25 });
		a.Move(new float[] { 25, 40 });
		a.Move(new float[] { 26, 41 });
		a.Move(new float[] { 27, 41 });
		// (31,21) is not kept, and of the last two moves only (27,41) appears in the path.
		assertArrayEquals(new float[] { 30, 20, 10, 25, 25, 40, 27, 41 }, a.pts, 0);
		assertEquals(16, a.Lines(48).length);	// closed: 4 lines
		Object[] req = a.Finish();
		assertSame(a, req[2]);
		// The bounding rect of the kept points: x from 10 to 30, y from 20 to 41.
		assertArrayEquals(new float[] { 10, 20, 0, 30, 41, 0 }, (float[]) req[1], 0);
	}
}
