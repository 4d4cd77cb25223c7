package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

/**
 * Orthographic view of the world through a pixel viewport, with the window/level used to draw images.
 * The orientation rows are the world directions of screen right, screen up and the viewing axis; pos is the
 * world point seen at the view centre and size the world extent of the view height (projected y points up).
 */
public class ERCamera
{
	static final float ZRANGE = 100000f;
	int m_nPosX, m_nPosY, m_nWidth, m_nHeight;
	Vector3f m_vPos;
	Matrix4x4f m_mOrient;
	float m_fAspect, m_fSize, m_fWindow = 256, m_fLevel = 128;

	public ERCamera(int x, int y, int w, int h, Vector3f pos, Matrix4x4f orient, boolean perspective, float aspect, float size)
	{
		m_nPosX = x; m_nPosY = y; m_nWidth = w; m_nHeight = h;
		m_vPos = pos; m_mOrient = orient; m_fAspect = aspect; m_fSize = size;
	}

	private float[] Scales()
	{
		return new float[] { 2 * m_fAspect / m_fSize, 2 / m_fSize, 1 / ZRANGE };
	}

	Vector3f Row(int r)
	{
		return new Vector3f(m_mOrient.data[r * 4], m_mOrient.data[r * 4 + 1], m_mOrient.data[r * 4 + 2]);
	}

	public Matrix4x4f GetWorldToProjected(Matrix4x4f mOrientation)
	{
		Matrix4x4f m = new Matrix4x4f();
		float[] s = Scales();
		for (int r = 0; r < 3; r++) {
			Vector3f row = Row(r);
			m.data[r * 4] = row.x * s[r];
			m.data[r * 4 + 1] = row.y * s[r];
			m.data[r * 4 + 2] = row.z * s[r];
			m.data[r * 4 + 3] = -row.dot(m_vPos) * s[r];
		}
		return mOrientation.multiply(m);
	}

	public Matrix4x4f GetProjToWorld(Matrix4x4f mInvOrientation)
	{
		Matrix4x4f m = new Matrix4x4f();
		float[] s = Scales();
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				m.data[c * 4 + r] = m_mOrient.data[r * 4 + c] / s[r];
		m.data[3] = m_vPos.x; m.data[7] = m_vPos.y; m.data[11] = m_vPos.z;
		return m.multiply(mInvOrientation);
	}

	public Vector3f BasisR3() { return Row(2); }
	public float GetSize() { return m_fSize; }
	public Vector3f GetPosition() { return m_vPos; }
	public float GetWLWindow() { return m_fWindow; }
	public float GetWLLevel() { return m_fLevel; }
	public int GetPixelRows(int i) { return m_nHeight; }

	// GL height (2 = the view height) of text the given inches tall
	public float GetGLCharSizeInches(float inches, boolean b, float angle)
	{
		return 2 * inches * ERSettings.PPI / Math.max(1, m_nHeight);
	}

	// scales glyph quads of height totalH to sizeGL (keeping their aspect on screen), anchors them at (x,y), applies postScale
	public void PositionAndScale(int anchor, float x, float y, float z, float sizeGL, float[] xy, int nVerts, float totalW,
			float totalH, Matrix4x4f postScale)
	{
		float sy = sizeGL / totalH, sx = sy * m_nHeight / Math.max(1, m_nWidth);
		float ox = x - (anchor % 3) * totalW * sx / 2, oy = y - sizeGL + (anchor / 3) * sizeGL / 2;
		for (int i = 0; i < nVerts; i++) {
			Vector3f p = postScale.tra_h(new Vector3f(ox + xy[i * 2] * sx, oy + xy[i * 2 + 1] * sy, 0));
			xy[i * 2] = p.x;
			xy[i * 2 + 1] = p.y;
		}
	}

	void SetViewport(int x, int y, int w, int h)
	{
		m_nPosX = x; m_nPosY = y; m_nWidth = w; m_nHeight = h;
		m_fAspect = h / (float) Math.max(1, w);
	}

	// the image's own window/level
	void DefaultWL(ERImage img)
	{
		if (img == null)
			return;
		m_fWindow = img.GetWindow();
		m_fLevel = img.GetLevel();
	}

	// the image follows the pointer
	void Pan(float dx, float dy)
	{
		float k = m_fSize / Math.max(1, m_nHeight);
		m_vPos = m_vPos.sub(Row(0).mul(dx * k)).add(Row(1).mul(dy * k));
	}

	void Zoom(float f)
	{
		m_fSize /= f;
	}

	// horizontal drag changes the window width (its sign is the inversion), vertical drag the level
	void WindowLevel(float dx, float dy)
	{
		float a = Math.abs(m_fWindow), k = Math.max(a, 10) * 0.005f;
		a = Math.max(1, a + dx * k);
		m_fWindow = m_fWindow < 0 ? -a : a;
		m_fLevel += dy * k;
	}

	// looks at the whole image: centre, axes and extent from its blocks' unit-square-to-world matrices
	void FitImage(ERImage img)
	{
		if (img == null || img.GetNumBlocks() == 0)
			return;
		Matrix4x4f u = img.GetBlockDescriptor(0).UnitsToWorldCoords;
		Vector3f o = u.tra_h(new Vector3f(0, 0, 0));
		Vector3f rx = u.tra_h(new Vector3f(1, 0, 0)).sub(o).nrm(), ry = u.tra_h(new Vector3f(0, 1, 0)).sub(o).nrm();
		float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = x0, y1 = x1;
		for (int i = 0; i < img.GetNumBlocks(); i++) {
			JTextureBlock b = img.GetBlockDescriptor(i);
			for (int k = 0; k < 2; k++) {
				Vector3f p = b.UnitsToWorldCoords.tra_h(new Vector3f(k, k, 0)).sub(o);
				x0 = Math.min(x0, p.dot(rx)); x1 = Math.max(x1, p.dot(rx));
				y0 = Math.min(y0, p.dot(ry)); y1 = Math.max(y1, p.dot(ry));
			}
		}
		m_vPos = o.add(rx.mul((x0 + x1) / 2)).add(ry.mul((y0 + y1) / 2));
		Vector3f up = ry.mul(-1), fwd = rx.crs(up);
		m_mOrient = new Matrix4x4f();
		m_mOrient.r1(rx.x, rx.y, rx.z);
		m_mOrient.r2(up.x, up.y, up.z);
		m_mOrient.r3(fwd.x, fwd.y, fwd.z);
		m_fSize = Math.max(y1 - y0, (x1 - x0) * m_fAspect) * 1.02f;
	}
}
