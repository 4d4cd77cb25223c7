package com.calretro.epvweb.epvlib.view;

// a button that pulses while animated (the status bar's work icon while a new message shows)
public class ERAnimButton extends ERButton
{
	boolean m_bAnimate;

	public ERAnimButton(ERMobileView host, ERWidget parent, int id, int texture, String tooltip, float baseAlpha,
			float activeAlpha, int clickMode)
	{
		super(host, parent, id, texture, tooltip, baseAlpha, activeAlpha, clickMode);
	}

	public void SetAnimate(boolean b) { m_bAnimate = b; }

	protected float Alpha()
	{
		if (!m_bAnimate)
			return super.Alpha();
		float s = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 150.0);
		return m_fBaseAlpha + (m_fActiveAlpha - m_fBaseAlpha) * s;
	}
}
