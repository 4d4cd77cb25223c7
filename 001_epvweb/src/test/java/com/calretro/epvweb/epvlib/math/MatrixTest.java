/*
 * Checks the Matrix4x4f and Vector3f conventions the renderers rely on, including the
 * post-projection scale and translate that are kept as separate parts. Also checks ColorMath's
 * conversions between vectors, hex strings and colour triples.
 */
package com.calretro.epvweb.epvlib.math;

import static org.junit.Assert.*;

import org.junit.Test;

// the matrices and vectors of the renderers and headers: data row-major, vectors columns (p' = M.p)
public class MatrixTest {
	/**
	 * The translation sits in the last column of the row-major data, at entries 3, 7 and 11.
	 */
	static Matrix4x4f translate(float x, float y, float z) {
		Matrix4x4f m = new Matrix4x4f();
		m.data[3] = x; m.data[7] = y; m.data[11] = z;
		return m;
	}

	@Test
	public void rowMajorMultiplyAndProjectivePoint() {
		Matrix4x4f s = new Matrix4x4f();
		s.r1(2, 0, 0);
		// s.multiply(t) applies t first: (1+10)*2
		Vector3f p = s.multiply(translate(10, 0, 0)).tra_h(new Vector3f(1, 1, 1));
		assertEquals(22f, p.x, 0);
		// The other order scales first: 1 * 2 + 10 = 12.
		assertEquals(12f, translate(10, 0, 0).multiply(s).tra_h(new Vector3f(1, 1, 1)).x, 0);
		// tra_h divides by w
		Matrix4x4f w = new Matrix4x4f();
		w.data[15] = 2;
		assertEquals(1.5f, w.tra_h(new Vector3f(3, 0, 0)).x, 0);
		// r1/r2/r3 are rows, and a new matrix is the identity
		Matrix4x4f o = new Matrix4x4f();
		o.r1(new Vector3f(1, 0, 0));
		o.r2(new Vector3f(0, 0, -1));
		o.r3(o.r1().crs(o.r2()));
		assertEquals(1f, o.r3().y, 0);
		// Entry 6 is row 1, column 2: the z of r2.
		assertEquals(-1f, o.data[6], 0);
		assertArrayEquals(new Matrix4x4f().data, Matrix4x4f.createRotationMatrix(0, 0, 0).data, 0);
		// The third angle turns x onto y.
		assertEquals(1f, Matrix4x4f.createRotationMatrix(0, 0, (float) Math.PI / 2).tra_h(new Vector3f(1, 0, 0)).y, 1e-6);
	}

	@Test
	public void postProjScaleAndTranslateKeptApart() {
		Matrix4x4f m = new Matrix4x4f();
		m.SetLinTranslate(0, 0, 0);
		m.SetLinScaler(1, 1, 1);
		// translate then scale, as ERSeriesHeader does: a strip [1-2s, 1]
		m.AddLinTranslate(0.75f, 0, 0);
		m.AddLinScaler(0.25f, 1, 1);
		// Together they give 0.25x + 0.75: 1 maps to 1 and -1 to 0.5.
		assertEquals(1f, m.tra_h(new Vector3f(1, 0, 0)).x, 1e-6);
		assertEquals(0.5f, m.tra_h(new Vector3f(-1, 0, 0)).x, 1e-6);
		Matrix4x4f copy = new Matrix4x4f(m);
		m.Redo();
		assertArrayEquals(new Matrix4x4f().data, m.data, 0);
		copy.Redo();
		assertArrayEquals(new Matrix4x4f().data, copy.data, 0);
		// applyBoundary then removeBoundary (ERRendererGL) gives back the matrix
		Vector3f t = new Vector3f(0.3f, -0.2f, 0), s = new Vector3f(0.5f, 0.25f, 1);
		m.AddLinScaler(s);
		m.AddLinTranslate(t);
		m.AddLinScaler(new Vector3f(1 / s.x, 1 / s.y, 1 / s.z));
		m.AddLinTranslate(t.mul(-1));
		// The scales multiply (0.5 * 2 = 1) and the translations add (t - t = 0) separately, so
		// the four steps cancel.
		assertArrayEquals(new Matrix4x4f().data, m.data, 1e-6f);
	}

	@Test
	public void vectorsAndColours() {
		Vector3f c = new Vector3f(0.3f, 0.3f, 0.3f);
		c.mul(0.5f);
		// mul returns a new vector and leaves c as it was.
		assertEquals(0.3f, c.x, 0);
		assertEquals(0f, new Vector3f().nrm().len(), 0);
		assertEquals(1f, new Vector3f(3, 4, 0).nrm().len(), 1e-6);
		// Components are clamped to 0..1: 0.3 * 255 = 76.5 gives 4d, 1.5 gives ff and -1 gives 00.
		assertEquals("#4dff00", ColorMath.HEX_COLOR(new Vector3f(0.3f, 1.5f, -1)));
		assertArrayEquals(new int[]{77, 255, 0}, ColorMath.getRGB("#4dff00"));
		assertArrayEquals(new int[]{77, 255, 0}, ColorMath.getRGB("4dff00"));
		c.RGB(ColorMath.getRGB("ff0000"));
		assertEquals(1f, c.x, 0);
		assertEquals("000000", ColorMath.hsl2hex(120, 100, 0));
		assertEquals("ffffff", ColorMath.hsl2hex(120, 0, 100));
		assertEquals("00ff00", ColorMath.hsl2hex(120, 100, 100));
		assertArrayEquals(new int[]{120, 100, 100}, ColorMath.rgb2hsl(new int[]{0, 255, 0}));
		// The last two values follow (max - min) / max and max / 255 in percent: (128 - 64) / 128
		// gives 50, and 128 / 255 gives 50.
		assertArrayEquals(new int[]{0, 50, 50}, ColorMath.rgb2hsl(new int[]{128, 64, 64}));
	}
}
