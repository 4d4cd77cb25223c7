/*
 * A clickable icon. MouseDown records the press time, MouseUp classifies the click and reports it
 * to the parent's onButtonEvent with the id and pointer position, and MouseMove registers the
 * button as the host's hover target, which raises its alpha. Touch begin and end reuse the mouse
 * handlers with the first touch point.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.Vector3f;

// an icon (texture index) drawn in its parent's view; a release on it calls the parent's onButtonEvent
public class ERButton extends ERWidget
{
	int m_nTexture, m_nClickMode, m_nFix = -1;
	String m_strTooltip;
	float m_fBaseAlpha, m_fActiveAlpha;
	boolean m_bHover, m_bPressed;
	/**
	 * m_nLastUp holds the time of the previous release and is used to detect a double click.
	 */
	long m_nDownTime, m_nLastUp;

	// clickMode 1: every click is single; 2: also double (ERSettings.DOUBLE_CLICK_SPEED) and long (LONG_CLICK_SPEED) clicks
	public ERButton(ERMobileView host, ERWidget parent, int id, int texture, String tooltip, float baseAlpha, float activeAlpha,
			int clickMode)
	{
		super(host, parent, true, true);
		nEventID = id;
		m_nTexture = texture;
		m_strTooltip = tooltip;
		m_fBaseAlpha = baseAlpha;
		m_fActiveAlpha = activeAlpha;
		m_nClickMode = clickMode;
		m_bFlips = false;
	}

	// 1 = shown switched on, -1 = normal
	public void SetFixTexture(int state) { m_nFix = state; }

	protected float Alpha() { return m_bHover || m_nFix == 1 ? m_fActiveAlpha : m_fBaseAlpha; }

	protected void UpdateViewSelf(ERDoc doc)
	{
		ApplyPlacement();
		renderer.RenderSprite(m_nTexture, Alpha());
		renderer.PostProj().Redo();
	}

	protected boolean MouseDown(int x, int y, int button)
	{
		m_bPressed = true;
		m_nDownTime = System.currentTimeMillis();
		return true;
	}

	protected boolean MouseUp(int x, int y, int button)
	{
		// A release with no press on this button sends nothing, e.g. when pointNotOn cleared the
		// press.
		if (!m_bPressed)
			return true;
		m_bPressed = false;
		long now = System.currentTimeMillis();
		int type = ERClickEvent.SINGLE;
		// A double click wins over a long one: a release within DOUBLE_CLICK_SPEED ms of the last
		// release is DOUBLE even if held long, and only clickMode 2 can give DOUBLE or LONG.
		if (m_nClickMode == 2 && now - m_nLastUp < ERSettings.DOUBLE_CLICK_SPEED)
			type = ERClickEvent.DOUBLE;
		else if (m_nClickMode == 2 && now - m_nDownTime > ERSettings.LONG_CLICK_SPEED)
			type = ERClickEvent.LONG;
		// Every release is recorded, including the second release of a double click, so a third
		// quick release also counts as DOUBLE.
		m_nLastUp = now;
		m_Parent.onButtonEvent(nEventID, new ERClickEvent(type), new Vector3f(x, y, 0));
		return true;
	}

	protected boolean MouseMove(int x, int y, int button)
	{
		m_Host.Hover(this);
		return true;
	}

	protected boolean TouchBegin(ERTouchEvent te) { return MouseDown(te.x[0], te.y[0], 0); }
	protected boolean TouchEnd(ERTouchEvent te) { return MouseUp(te.x[0], te.y[0], 0); }

	protected void pointNotOn() { m_bPressed = false; }
	protected void AnimateParameters() {}
	protected void UpdateViewChildren(ERDoc doc) {}
	protected void makeChildren() {}
	protected void ResizeSelf() {}
	protected void ResizeChildren() {}
	public void onButtonEvent(int id, ERClickEvent event, Vector3f pos) {}
}
