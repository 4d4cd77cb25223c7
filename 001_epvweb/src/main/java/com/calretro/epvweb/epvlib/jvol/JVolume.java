package com.calretro.epvweb.epvlib.jvol;

// stored voxel values: 1 byte grey, 2 bytes unsigned little-endian grey, 3 bytes RGB
public class JVolume {
	protected int m_nBytesPerVoxel;
	protected float m_fRescaleIntercept, m_fRescaleSlope = 1;
	protected JTextureBlock[] m_pBlockDescriptor = new JTextureBlock[0];
	protected int nBlocks;

	public int BytesPerVoxel() { return m_nBytesPerVoxel; }

	// window/level in rescaled units -> stored voxel values
	public float GetBlackVoxelValue(float window, float level) {
		return (level - window / 2 - m_fRescaleIntercept) / m_fRescaleSlope;
	}

	public float GetWhiteVoxelValue(float window, float level) {
		return (level + window / 2 - m_fRescaleIntercept) / m_fRescaleSlope;
	}

	// stored voxel value -> sampler range [0,1]
	public float VoxelToTexel(float voxel) {
		return voxel / (m_nBytesPerVoxel == 2 ? 65535f : 255f);
	}

	public int GetNumBlocks() { return nBlocks; }

	public JTextureBlock GetBlockDescriptor(int i) {
		return i < 0 || i >= nBlocks ? null : m_pBlockDescriptor[i];
	}
}
