package com.calretro.epvweb.epvlib.jvol;

import java.util.ArrayList;

public abstract class JTextureManager {
	protected int m_nMaxTextureBytes;
	int m_nTextureBytes;
	ArrayList<JTextureBlock> m_vBlocks = new ArrayList<JTextureBlock>();	// the blocks with a texture of this manager, least recently used first

	public JTextureManager(int maxTextureBytes) {
		m_nMaxTextureBytes = maxTextureBytes;
	}

	// the block's texture in window w; before one is made past the budget, the released blocks used least recently lose theirs
	void UseTextureBlock(JTextureBlock tb, int w) {
		m_vBlocks.remove(tb);
		if (tb.pTex_a[w] == null) {
			for (int i = 0; i < m_vBlocks.size() && m_nTextureBytes + tb.GetDataSizeInBytes() > m_nMaxTextureBytes; i++) {
				JTextureBlock old = m_vBlocks.get(i);
				if (old.m_bLocked)
					continue;
				if (old.pTex_a[w] != null)	// null: ERImage.delete/lostChild released it already
					DeleteTextureImpl(old.pTex_a[w]);
				old.pTex_a[w] = null;
				m_nTextureBytes -= old.GetDataSizeInBytes();
				m_vBlocks.remove(i--);
			}
			if (CreateTextureImplForBlock(tb))
				m_nTextureBytes += tb.GetDataSizeInBytes();
		}
		if (tb.pTex_a[w] != null)
			m_vBlocks.add(tb);
	}

	public abstract void DeleteFrameBuffer(JTextureImplementation jtimp);
	public abstract void DeleteTextureImpl(JTextureImplementation handle);
	// stores the new implementation into tb.pTex_a[window]
	public abstract boolean CreateTextureImplForBlock(JTextureBlock tb);
}
