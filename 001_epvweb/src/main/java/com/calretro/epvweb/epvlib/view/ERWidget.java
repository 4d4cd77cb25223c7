package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.erbase.ERTimeStamp;
import com.calretro.epvweb.epvlib.math.Vector3f;

/**
 * A rectangle of the canvas (pixels, origin top left) that draws itself and its children and takes input.
 * A widget that owns a view region draws after setView and flips it; buttons draw inside their parent's view,
 * placed there by the scale and translate the parent set (SetScale, SetTranslate).
 */
public abstract class ERWidget
{
	public interface Anchor extends ERRenderer.Anchor {}

	protected ERMobileView m_Host;
	protected ERWidget m_Parent;
	protected ERRenderer renderer;
	protected ERArray<ERWidget> children = new ERArray<ERWidget>();
	protected int m_nPosX, m_nPosY, m_nWidth, m_nHeight;
	protected int iconwidth, iconheight;
	protected int nEventID;
	protected ERTimeStamp m_AnimTimeStamp;
	protected float m_fStartupAnimationCoef;
	protected int m_nStartupAnimationX, m_nStartupAnimationY;
	protected boolean m_bActive, m_bVisible, m_bFlips = true;
	protected Vector3f m_vScale = new Vector3f(1, 1, 1), m_vTranslate = new Vector3f(0, 0, 0);

	public ERWidget(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		m_Host = host;
		m_Parent = parent;
		m_bActive = active;
		m_bVisible = visible;
		if (parent != null) {
			renderer = parent.renderer;
			iconwidth = parent.iconwidth;
			iconheight = parent.iconheight;
		}
		if (host != null)
			m_AnimTimeStamp = host.myApp.getERTimeStamp();
		makeChildren();
	}

	protected abstract void AnimateParameters();
	protected abstract void UpdateViewSelf(ERDoc doc);
	protected abstract void UpdateViewChildren(ERDoc doc);
	protected abstract void makeChildren();
	protected abstract void ResizeSelf();
	protected abstract void ResizeChildren();
	public abstract void onButtonEvent(int id, ERClickEvent event, Vector3f pos);

	public void UpdateView(ERDoc doc)
	{
		if (!m_bVisible || renderer == null)
			return;
		if (m_bFlips) {
			renderer.PostProj().SetLinScaler(1, 1, 1);
			renderer.PostProj().SetLinTranslate(0, 0, 0);
		}
		AnimateParameters();
		UpdateViewSelf(doc);
		if (m_bFlips)
			renderer.Flip();
		UpdateViewChildren(doc);
		if (m_bFlips)
			renderer.Flip();
	}

	public void UpdateView() { UpdateView(null); }

	public void Resize(int x, int y, int w, int h)
	{
		m_nPosX = x; m_nPosY = y; m_nWidth = w; m_nHeight = h;
		ResizeSelf();
		ResizeChildren();
	}

	public void SetRenderer(ERRenderer r)
	{
		renderer = r;
		for (int i = 0; i < children.size(); i++)
			children.get(i).SetRenderer(r);
	}

	// the child's rectangle in this widget's GL units: x' = scale*x + translate maps -1..1 onto it
	protected void SetScale(ERWidget w)
	{
		w.m_vScale = new Vector3f(w.m_nWidth / (float) Math.max(1, m_nWidth), w.m_nHeight / (float) Math.max(1, m_nHeight), 1);
	}

	protected void SetTranslate(ERWidget w)
	{
		w.m_vTranslate = new Vector3f((2 * (w.m_nPosX - m_nPosX) + w.m_nWidth) / (float) Math.max(1, m_nWidth) - 1,
				1 - (2 * (w.m_nPosY - m_nPosY) + w.m_nHeight) / (float) Math.max(1, m_nHeight), 0);
	}

	// draws into the parent's view at this widget's place; Redo() restores the parent's placement
	protected void ApplyPlacement()
	{
		renderer.PostProj().AddLinScaler(m_vScale);
		renderer.PostProj().AddLinTranslate(m_vTranslate);
	}

	public void setActive(boolean b) { m_bActive = b; }
	public void setVisible(boolean b) { m_bVisible = b; }
	public boolean isVisible() { return m_bVisible; }
	public int Id() { return nEventID; }
	public int Width() { return m_nWidth; }
	public void setIconSize(int w, int h) { iconwidth = w; iconheight = h; }
	protected void SetStartup(int x, int y) { m_nStartupAnimationX = x; m_nStartupAnimationY = y; }

	protected float GetGLCharSizeInches(float inches, ERWidget ref, float angle)
	{
		return 2 * inches * ERSettings.PPI / Math.max(1, m_nHeight);
	}

	// a request for the host application (code 2: open the series "cSeriesID=..&cImageID=.." in the window the user picks)
	protected void ProcessMessage(int code, Vector3f posPx, String s)
	{
		if (code == 2)
			m_Host.ChooseWindow(posPx, s);
	}

	public boolean IsPointOn(int x, int y)
	{
		return x >= m_nPosX && y >= m_nPosY && x < m_nPosX + m_nWidth && y < m_nPosY + m_nHeight;
	}

	// input event kinds for Dispatch
	static final int DOWN = 0, UP = 1, MOVE = 2, WHEEL = 3, TBEGIN = 4, TMOVE = 5, TEND = 6;

	// offers an event at (x,y) to the active children (topmost first), then to this widget; true = consumed
	boolean Dispatch(int kind, int x, int y, int b, int d, ERTouchEvent te, ERTouchEvent pte)
	{
		if (!m_bActive || !m_bVisible)
			return false;
		if (!IsPointOn(x, y)) {
			if (kind == DOWN || kind == TBEGIN)
				pointNotOn();
			return false;
		}
		for (int i = children.size() - 1; i >= 0; i--)
			if (children.get(i).Dispatch(kind, x, y, b, d, te, pte))
				return true;
		return Handle(kind, x, y, b, d, te, pte);
	}

	boolean Handle(int kind, int x, int y, int b, int d, ERTouchEvent te, ERTouchEvent pte)
	{
		switch (kind) {
		case DOWN: return MouseDown(x, y, b);
		case UP: return MouseUp(x, y, b);
		case MOVE: return MouseMove(x, y, b);
		case WHEEL: return MouseWheel(b, d, x, y);
		case TBEGIN: return TouchBegin(te);
		case TMOVE: return TouchMove(te, pte);
		default: return TouchEnd(te);
		}
	}

	protected boolean MouseDown(int x, int y, int button) { return false; }
	protected boolean MouseUp(int x, int y, int button) { return false; }
	protected boolean MouseMove(int x, int y, int button) { return false; }
	protected boolean MouseWheel(int nWheelNumber, int nDirection, int x, int y) { return false; }
	protected boolean TouchBegin(ERTouchEvent te) { return false; }
	protected boolean TouchEnd(ERTouchEvent te) { return false; }
	protected boolean TouchMove(ERTouchEvent te, ERTouchEvent pte) { return false; }
	protected void pointNotOn() {}
}
