/*
 * A pop-up row of six annotation-tool buttons whose parent must be an ERSeriesHeader, since it
 * casts m_Parent to that type. The header's SetScale and SetTranslate place both the menu and each
 * button. A button release closes the menu through the header and then passes the button id to
 * annotationSelected. Any pointer move over the menu tells the header the menu is in use.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERLocalized;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.Vector3f;

// the series header's menu of annotation tools (buttons 31-36), drawn in the header's view
public class ERAnnotationMenuPopUp extends ERWidget
{
	public ERAnnotationMenuPopUp(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		super(host, parent, active, visible);
		m_bFlips = false;
	}

	protected void makeChildren()
	{
		String[] tips = { ERLocalized.measure_angle, ERLocalized.measure_distance, ERLocalized.hounsfield_value,
				ERLocalized.region_of_interest, ERLocalized.free_region, ERLocalized.pointer };
		for (int i = 0; i < tips.length; i++)
			children.add(new ERButton(m_Host, this, 31 + i, 31 + i, ERLocalized.getResource(tips[i]), ERHeader.icon_base_alpha, 0.99f, 1));
	}

	protected void ResizeSelf()
	{
		m_Parent.SetScale(this);
		m_Parent.SetTranslate(this);
	}

	protected void ResizeChildren()
	{
		for (int i = 0; i < children.size(); i++) {
			ERWidget b = children.get(i);
			// Buttons start 1/16 icon in and step 1.125 icon widths, centred vertically; e.g.
			// iconwidth 32 puts button 2 at (0.0625 + 2.25) * 32 = 74 px from the menu's left.
			b.Resize(m_nPosX + (int) ((0.0625f + i * 1.125f) * iconwidth), m_nPosY + (m_nHeight - iconheight) / 2, iconwidth, iconheight);
			m_Parent.SetScale(b);
			m_Parent.SetTranslate(b);
		}
	}

	protected void UpdateViewSelf(ERDoc doc)
	{
		ApplyPlacement();
		renderer.RenderSolidRect(ERSettings.MENU_COLOR_DARKER(), 0.99f);
		renderer.PostProj().Redo();
	}

	protected void UpdateViewChildren(ERDoc doc)
	{
		for (int i = 0; i < children.size(); i++)
			children.get(i).UpdateView(doc);
	}

	// the header ignores the first close request after opening (its mouse-move close), which the menu's own moves never make
	public void onButtonEvent(int id, ERClickEvent event, Vector3f pos)
	{
		((ERSeriesHeader) m_Parent).closeAnnotationMenu();
		((ERSeriesHeader) m_Parent).annotationSelected(id);
	}

	protected boolean MouseMove(int x, int y, int button)
	{
		((ERSeriesHeader) m_Parent).annotationMenuActive();
		return true;
	}

	protected void AnimateParameters() {}
}
