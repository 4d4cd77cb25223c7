package com.calretro.epvweb.epvlib.jvol;

public abstract class JTextureManager {
	protected int m_nMaxTextureBytes;

	public JTextureManager(int maxTextureBytes) {
		m_nMaxTextureBytes = maxTextureBytes;
	}

	public abstract void DeleteFrameBuffer(JTextureImplementation jtimp);
	public abstract void DeleteTextureImpl(JTextureImplementation handle);
	// stores the new implementation into tb.pTex_a[window]
	public abstract boolean CreateTextureImplForBlock(JTextureBlock tb);
}
