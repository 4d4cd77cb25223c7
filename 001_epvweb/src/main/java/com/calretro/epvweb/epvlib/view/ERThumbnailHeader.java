/*
 * Draws the label strip of an ERThumbnail for the parent's first image. It asks the base class to
 * prerender the strip and shows that texture. When no texture is made, it falls back to DoRender's
 * dark rectangle.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.Vector3f;

// the label under a thumbnail: modality, image count, series description (text drawn by the renderer)
public class ERThumbnailHeader extends ERHeader
{
	public ERThumbnailHeader(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		super(host, parent, active, visible);
	}

	public void DoRender(Object src)
	{
		renderer.RenderSolidRect(ERSettings.MENU_COLOR_DARKER(), 0.99f);
	}

	protected void UpdateViewSelf(ERDoc doc)
	{
		// m_Parent must be an ERThumbnail; the cast fails for any other parent.
		ERImage img = ((ERThumbnail) m_Parent).GetImage();
		renderer.setView(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
		Prerender(img, 2);
		if (prerenderedTexture != null)
			renderer.RenderSprite(prerenderedTexture, 0.99f);
		else
			DoRender(img);
	}

	void windowOpenChange(boolean open) {}
	protected void AnimateParameters() {}
	protected void UpdateViewChildren(ERDoc doc) {}
	protected void makeChildren() {}
	protected void ResizeSelf() {}
	protected void ResizeChildren() {}
	public void onButtonEvent(int id, ERClickEvent event, Vector3f pos) {}
}
