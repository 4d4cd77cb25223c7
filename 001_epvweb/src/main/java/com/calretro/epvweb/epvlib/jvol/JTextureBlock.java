package com.calretro.epvweb.epvlib.jvol;

import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

// one 128x128 tile of a volume; pTex_a/pCache_a are indexed by window id
public class JTextureBlock {
	public static final int MAX_WINDOWS = 16;

	public int status;		// 0 not requested, 1 requested, 2 data present
	public int ordinal;
	public Vector3f tile_pos = new Vector3f();
	public Vector3f texture_size = new Vector3f(128, 128, 1);
	public Object pData;
	public int pData2;		// 0 ArrayBuffer, 1 base64, 2 BMP loading, 3 BMP loaded
	public JVolume owner;
	public JTextureImplementation[] pTex_a = new JTextureImplementation[MAX_WINDOWS];
	public Object[] pCache_a = new Object[MAX_WINDOWS];
	public Matrix4x4f UnitsToWorldCoords = new Matrix4x4f();
	public Matrix4x4f UnitsToTextureCoords = new Matrix4x4f();
	float m_fCachedW = Float.NaN, m_fCachedL = Float.NaN;
	boolean m_bLocked;	// between LockTextureBlock and ReleaseTextureBlock: keeps its texture

	public int GetDataSizeInBytes() {
		return (int)(texture_size.x * texture_size.y) * owner.BytesPerVoxel();
	}

	public boolean IsDownloaded() {
		return status == 2 && pData != null;
	}

	// never null: without a texture an implementation with texture==null is returned
	public Object LockTextureBlock(JTextureManager mgr, int windowIdx) {
		m_bLocked = true;
		mgr.UseTextureBlock(this, windowIdx);
		return pTex_a[windowIdx] != null ? pTex_a[windowIdx] : new JTextureImplementation(mgr);
	}

	public void ReleaseTextureBlock() {
		m_bLocked = false;
	}

	public boolean IsCachedWL(float w, float l) {
		return w == m_fCachedW && l == m_fCachedL;
	}

	public void CachedWL(float w, float l) {
		m_fCachedW = w;
		m_fCachedL = l;
	}
}
