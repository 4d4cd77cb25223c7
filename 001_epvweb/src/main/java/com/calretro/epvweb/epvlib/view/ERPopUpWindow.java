package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERTimeStamp;

// a small animated overlay drawn over the view (not a widget: it takes no input)
public abstract class ERPopUpWindow
{
	public interface Anchor extends ERRenderer.Anchor {}

	protected ERRenderer renderer;
	protected float posX, posY, width, height;
	protected ERTimeStamp m_AnimTimeStamp = new ERTimeStamp();
	protected float[] rectangleCoords = ERRendererGlobals.fullCoords;

	public ERPopUpWindow() {}

	public abstract void UpdateView();
	public abstract boolean isThisYours(int x, int y);
	protected abstract void AnimateParameters();

	public void SetRenderer(ERRenderer r) { renderer = r; }

	public void SetPosition(float x, float y, float w, float h)
	{
		posX = x; posY = y; width = w; height = h;
	}
}
