/*
 * Draws one series tile. The upper part of its rectangle shows the series' first image through a
 * camera made on first draw. The bottom strip belongs to an ERThumbnailHeader child, sized from
 * LabelHeight. A selected tile also gets a four-line frame just inside the image area.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

// one series in the series selector: its first image's thumbnail above a label
public class ERThumbnail extends ERWidget
{
	ERSeries m_pSeries;
	boolean m_bSelected;
	ERThumbnailHeader header;
	ERCamera m_Camera;

	public ERThumbnail(ERMobileView host, ERWidget parent, ERSeries series)
	{
		super(host, parent, true, true);
		m_pSeries = series;
	}

	public ERImage GetImage() { return m_pSeries.GetImage(0); }

	/**
	 * Half the tile, but no more than three font heights: a 100-pixel tile with FONT_SIZE 20 gets
	 * min(50, 60) = 50.
	 */
	int LabelHeight() { return Math.min(m_nHeight / 2, ERSettings.FONT_SIZE * 3); }

	protected void makeChildren()
	{
		header = new ERThumbnailHeader(m_Host, this, true, true);
		children.add(header);
	}

	protected void ResizeChildren()
	{
		header.Resize(m_nPosX, m_nPosY + m_nHeight - LabelHeight(), m_nWidth, LabelHeight());
	}

	protected void UpdateViewSelf(ERDoc doc)
	{
		int h = m_nHeight - LabelHeight();
		renderer.setView(m_nPosX, m_nPosY, m_nWidth, h);
		renderer.ClearScreen(ERSettings.MENU_COLOR, 1);
		ERImage img = GetImage();
		if (img == null)
			return;
		// The camera is made and fitted once, so the fit and window/level from the first draw
		// stay; later draws only move its viewport to the tile's current place.
		if (m_Camera == null) {
			m_Camera = new ERCamera(m_nPosX, m_nPosY, m_nWidth, h, new Vector3f(), new Matrix4x4f(), false, h / (float) m_nWidth, 1);
			m_Camera.FitImage(img);
			m_Camera.DefaultWL(img);
		}
		m_Camera.SetViewport(m_nPosX, m_nPosY, m_nWidth, h);
		renderer.RenderImage(img.GetThumbnail(), m_Camera, new Matrix4x4f(), 1);
		// The frame is four segments at ±0.98, just inside the view's edges.
		if (m_bSelected)
			renderer.RenderLine(new float[] { -.98f, -.98f, .98f, -.98f, .98f, -.98f, .98f, .98f, .98f, .98f, -.98f, .98f,
					-.98f, .98f, -.98f, -.98f }, 4, ERSettings.IMAGE_OVERLAYS_COLOR, 1);
	}

	protected void UpdateViewChildren(ERDoc doc) { header.UpdateView(doc); }
	protected void AnimateParameters() {}
	protected void ResizeSelf() {}
	public void onButtonEvent(int id, ERClickEvent event, Vector3f pos) {}
}
