package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.jvol.JTextureImplementation;

// a strip of text about a study, series or thumbnail, drawn from a texture the renderer prerenders
public abstract class ERHeader extends ERWidget
{
	public static float icon_base_alpha = 0.6f;
	protected ERTileView parent;
	protected JTextureImplementation prerenderedTexture;
	protected boolean m_bInfoExpanded;
	protected float m_fButtonsLeft;
	private Object m_PrerenderSrc;
	private int m_nPrerenderW, m_nPrerenderH;

	public ERHeader(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		super(host, parent, active, visible);
	}

	// fallback drawing while there is no prerendered texture
	public abstract void DoRender(Object src);

	abstract void windowOpenChange(boolean open);

	// type 0 series, 1 study, 2 thumbnail; prerenders again only when the source or the size changed
	protected void Prerender(Object src, int type)
	{
		if (prerenderedTexture != null && src == m_PrerenderSrc && m_nWidth == m_nPrerenderW && m_nHeight == m_nPrerenderH)
			return;
		ReleasePrerendered();
		if (src == null || m_nWidth <= 0 || m_nHeight <= 0)
			return;
		prerenderedTexture = renderer.PrerenderHeader(src, this, m_nWidth, m_nHeight, null);
		m_PrerenderSrc = src;
		m_nPrerenderW = m_nWidth;
		m_nPrerenderH = m_nHeight;
	}

	void ReleasePrerendered()
	{
		if (prerenderedTexture != null && renderer != null)
			renderer.Release(prerenderedTexture);
		prerenderedTexture = null;
	}
}
