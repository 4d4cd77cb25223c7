package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.annotation.AnnotationBase;
import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERImaLib;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

/**
 * One viewing tile: either the series selector (a study header per study followed by a thumbnail per series,
 * scrolled by drag or wheel) or one image of a series under its series header.
 * Image view: left drag pans, right drag sets window/level, left+right drag zooms, middle drag or wheel scrolls,
 * left double-click resets, right double-click inverts; the ruler is dragged by its line or its ends.
 * The hot spots of EPVWebHelp (Spot) add: back to the selector, previous/next series, rotate, flip, quick measure and the PIP
 * (a scout of the series, small in a bottom corner, with the plane of the image in view as a line).
 */
public class ERTileView extends ERWidget
{
	public static String dbg = "";
	static final int NONE = 0, PAN = 1, WL = 2, ZOOM = 3, SCROLL = 4, RULER = 5, LIST = 6, ANNOTATE = 7, ROTATE = 8, MEASURE = 9;

	public ERMobileView.EDisplayMode m_DisplayMode = ERMobileView.EDisplayMode.DMSeriesSelect;
	public ThumbnailTile[] thumbtiles = new ThumbnailTile[0];
	public int studyHeaderHeight, seriesHeaderHeight;
	public Matrix4x4f m_OrientationTransform = new Matrix4x4f();
	Matrix4x4f m_InvOrientation = new Matrix4x4f();
	public ERImage m_pImage;
	public boolean show_annotations = ERSettings.SHOW_ANNOTATIONS;
	boolean m_bLinking = ERSettings.LINKING;
	ERSeriesHeader seriesHeader;
	ERSeries m_pSeries;
	int m_nImage;
	ERCamera m_Camera = new ERCamera(0, 0, 1, 1, new Vector3f(), new Matrix4x4f(), false, 1, 1);
	ERRuler m_Ruler = new ERRuler();
	ERAnnotations m_Annotations = new ERAnnotations();
	Vector3f m_vBackground;
	ERArray<ERImaLib> m_Ima;
	int m_nAnnotationMode = -1, m_nHotSpot;
	// the turn (degrees, clockwise on screen) and flip of the image, quick measure mode, the PIP shown and on the left
	float m_fAngle;
	boolean m_bFlip, m_bQuickMeasure, m_bPIP, m_bPIPLeft;
	// selector
	float m_fScroll;
	int m_nContentHeight, m_nDocSig, m_nCell;
	// pointer
	int m_nDrag, m_nRulerPart, m_nLastX, m_nLastY, m_nDownX, m_nDownY, m_nDownButton = -1, m_nDownSpot;
	long m_nDownTime;
	boolean m_bMoved;
	float m_fScrollAcc;

	public ERTileView(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		super(host, parent, active, visible);
	}

	protected void makeChildren()
	{
		seriesHeader = new ERSeriesHeader(m_Host, this, false, false);
		children.add(seriesHeader);
	}

	public ERMobileView getParent() { return m_Host; }
	public ERImage getImage() { return m_pImage; }
	public int getStudyIndex() { return m_pImage == null ? -1 : m_pImage.GetParentSeries().GetParentStudy().nOrdinal; }
	public boolean Linking() { return m_bLinking; }
	public void SetLinking() { m_bLinking = !m_bLinking; }
	public void setBackground(Vector3f c) { m_vBackground = c; }
	public void parseImaList(ERArray<ERImaLib> ima) { m_Ima = ima; }

	public void annButtonClick()
	{
		show_annotations = !show_annotations;
		seriesHeader.showAnnotations(show_annotations);
	}

	// a tool of the annotation menu (31-36) was chosen: the drawing cursor shows until the next click, whose drag makes it
	public void annotationMode(int type)
	{
		if (!ERAnnotations.Supported(type))
			return;
		m_nAnnotationMode = type;
		m_Host.myApp.AppControl(12, 0, null);
	}

	//-------------- modes --------------------------------
	void SetSelector()
	{
		m_DisplayMode = ERMobileView.EDisplayMode.DMSeriesSelect;
		m_pSeries = null;
		m_pImage = null;
		m_fScroll = 0;
		m_nDocSig = 0;
		Resize(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
	}

	// shows image nImage of the series (null: an empty image view), camera fitted to it
	void SetSeries(ERSeries s, int nImage)
	{
		m_DisplayMode = ERMobileView.EDisplayMode.DMImageView;
		ReleaseThumbs();
		thumbtiles = new ThumbnailTile[0];
		children.clear();
		children.add(seriesHeader);
		m_pSeries = s;
		m_pImage = null;
		SetImage(nImage);
		m_fAngle = 0;
		m_bFlip = false;
		m_bQuickMeasure = false;
		seriesHeader.forceCloseAnnotationMenu();
		Resize(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
		m_Camera.FitImage(m_pImage);
		m_Camera.DefaultWL(m_pImage);
		m_Ruler = new ERRuler();
	}

	void SetImage(int n)
	{
		if (m_pSeries == null || m_pSeries.NumImages() == 0)
			return;
		m_nImage = Math.max(0, Math.min(m_pSeries.NumImages() - 1, n));
		m_pImage = m_pSeries.GetImage(m_nImage);
	}

	void Scroll(int delta, boolean link)
	{
		SetImage(m_nImage + delta);
		if (link && m_bLinking)
			m_Host.LinkScroll(this, delta);
	}

	boolean IsImageView() { return m_DisplayMode != ERMobileView.EDisplayMode.DMSeriesSelect; }

	//-------------- layout --------------------------------
	protected void ResizeSelf()
	{
		int h = (int) Math.max(iconheight + 8, ERSettings.FONT_SIZE * 4.5f);
		studyHeaderHeight = IsImageView() ? 0 : h;
		seriesHeaderHeight = IsImageView() ? h : 0;
		seriesHeader.setVisible(IsImageView());
		seriesHeader.setActive(IsImageView());
		m_Camera.SetViewport(m_nPosX, m_nPosY + seriesHeaderHeight, m_nWidth, m_nHeight - seriesHeaderHeight);
		Orient();
	}

	// m_OrientationTransform: a horizontal flip, then the turn, in projected units (x is 1/a of y, a = the view's
	// height/width, so that the turn keeps the image's shape); m_InvOrientation undoes it
	void Orient()
	{
		float a = Math.max(1, m_nHeight - seriesHeaderHeight) / (float) Math.max(1, m_nWidth);
		float c = (float) Math.cos(Math.toRadians(m_fAngle));
		float s = (float) -Math.sin(Math.toRadians(m_fAngle));
		float f = m_bFlip ? -1 : 1;
		m_OrientationTransform = new Matrix4x4f();
		m_OrientationTransform.r1(c * f, -s * a, 0);
		m_OrientationTransform.r2(s / a * f, c, 0);
		m_InvOrientation = new Matrix4x4f();
		m_InvOrientation.r1(c * f, s * a * f, 0);
		m_InvOrientation.r2(-s / a, c, 0);
	}

	protected void ResizeChildren()
	{
		seriesHeader.Resize(m_nPosX, m_nPosY, m_nWidth, Math.max(1, seriesHeaderHeight));
		if (!IsImageView())
			LayoutThumbs();
	}

	// (re)builds the selector's items when the doc's studies or series changed
	void BuildThumbs(ERDoc doc)
	{
		int sig = doc.hashCode();
		for (int i = 0; i < doc.NumStudies(); i++)
			sig = sig * 31 + doc.GetStudy(i).hashCode() * 7 + doc.GetStudy(i).NumSeries();
		if (sig == m_nDocSig)
			return;
		m_nDocSig = sig;
		ReleaseThumbs();
		ERArray<ThumbnailTile> t = new ERArray<ThumbnailTile>();
		children.clear();
		children.add(seriesHeader);
		for (int i = 0; i < doc.NumStudies(); i++) {
			ERStudy s = doc.GetStudy(i);
			ThumbnailTile h = new ThumbnailTile();
			h.header = true;
			ERStudyHeader sh = new ERStudyHeader(m_Host, this, true, true);
			sh.SetStudy(s);
			h.stdHead = sh;
			t.add(h);
			children.add(sh);
			for (int j = 0; j < s.NumSeries(); j++) {
				ThumbnailTile n = new ThumbnailTile();
				n.thumbnail = new ERThumbnail(m_Host, this, s.GetSeries(j));
				t.add(n);
				children.add(n.thumbnail);
			}
		}
		thumbtiles = t.toArray(new ThumbnailTile[t.size()]);
		LayoutThumbs();
	}

	void ReleaseThumbs()
	{
		for (int i = 0; i < thumbtiles.length; i++)
			((ERHeader) (thumbtiles[i].header ? thumbtiles[i].stdHead : thumbtiles[i].thumbnail.header)).ReleasePrerendered();
	}

	// item targets: a study header starts a row of the tile's width, thumbnails fill square cells row by row
	void LayoutThumbs()
	{
		int cols = Math.max(1, (int) (m_nWidth / (1.5f * ERSettings.PPI)));
		m_nCell = Math.max(1, m_nWidth / cols);
		int col = 0, y = 0;
		for (int i = 0; i < thumbtiles.length; i++) {
			ThumbnailTile t = thumbtiles[i];
			if (t.header) {
				if (col != 0)
					y += m_nCell;
				col = 0;
				t.offset_new = new Vector3f(0, y, 0);
				y += studyHeaderHeight;
			} else {
				t.offset_new = new Vector3f(col * m_nCell, y, 0);
				if (++col == cols) {
					col = 0;
					y += m_nCell;
				}
			}
			if (t.offset == null)
				t.offset = new Vector3f(t.offset_new.x, t.offset_new.y, 0);
		}
		m_nContentHeight = y + (col != 0 ? m_nCell : 0);
		ScrollList(0);
	}

	void ScrollList(float d)
	{
		m_fScroll = Math.max(0, Math.min(m_nContentHeight - m_nHeight, m_fScroll + d));
	}

	// places the items at their animated offsets; only those wholly inside the tile are shown
	void PlaceThumbs()
	{
		for (int i = 0; i < thumbtiles.length; i++) {
			ThumbnailTile t = thumbtiles[i];
			ERWidget w = t.header ? t.stdHead : t.thumbnail;
			int x = m_nPosX + (int) t.offset.x, y = m_nPosY + (int) (t.offset.y - m_fScroll);
			int ww = t.header ? m_nWidth : m_nCell - 4, hh = t.header ? studyHeaderHeight : m_nCell - 4;
			if (!t.header) {
				x += 2;
				y += 2;
			}
			w.Resize(x, y, ww, hh);
			boolean in = y >= m_nPosY && y + hh <= m_nPosY + m_nHeight;
			w.setVisible(in);
			w.setActive(in);
		}
	}

	protected void AnimateParameters()
	{
		for (int i = 0; i < thumbtiles.length; i++) {
			ThumbnailTile t = thumbtiles[i];
			t.offset = t.offset.add(t.offset_new.sub(t.offset).mul(0.35f));
			if (t.offset_new.sub(t.offset).len() < 0.5f)
				t.offset = new Vector3f(t.offset_new.x, t.offset_new.y, 0);
		}
	}

	//-------------- drawing --------------------------------
	protected void UpdateViewSelf(ERDoc doc)
	{
		renderer.setUser(this);
		renderer.setView(m_nPosX, m_nPosY + seriesHeaderHeight, m_nWidth, m_nHeight - seriesHeaderHeight);
		renderer.ClearScreen(m_vBackground != null ? m_vBackground : ERSettings.BACKGROUND_COLOR, 1);
		if (!IsImageView()) {
			if (doc != null)
				BuildThumbs(doc);
			PlaceThumbs();
			return;
		}
		if (m_pImage == null)
			return;
		renderer.RenderImage(m_pImage, m_Camera, m_OrientationTransform, 1);
		Vector3f c = ERSettings.IMAGE_OVERLAYS_COLOR;
		float s = m_Camera.GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, true, 0);
		String[] pos = { "", "", "", "" };
		for (int i = 0; i < 4; i++) {
			String o = m_pImage.GetOrientationText(Side(i));
			pos[i] = o == null || o.indexOf('?') >= 0 ? "" : o.replace("\0", "");
		}
		Text(pos[0], Anchor.TC, s, 0, 0.98f, c);
		Text(pos[1], Anchor.MR, s, 0.98f, 0, c);
		Text(pos[2], Anchor.BC, s, 0, -0.98f, c);
		Text(pos[3], Anchor.ML, s, -0.98f, 0, c);
		Text((m_nImage + 1) + "/" + m_pSeries.NumImages(), Anchor.BL, s, -0.98f, -0.98f, c);
		Text("W " + (int) m_Camera.GetWLWindow() + " L " + (int) m_Camera.GetWLLevel(), Anchor.BR, s, 0.98f, -0.98f, c);
		float len = m_Ruler.GetLength(m_Camera, m_OrientationTransform, m_InvOrientation);
		float[] l = new float[12];
		m_Ruler.GetLines(l);
		float blink = 1;
		if (m_bQuickMeasure && System.currentTimeMillis() / 300 % 2 == 0)
			blink = 0.2f;
		renderer.RenderLine(l, 3, c, blink);
		Text(Math.round(len * 10) / 10f + " mm", Anchor.BC, s, (l[0] + l[2]) / 2, (l[1] + l[3]) / 2 + s / 2, c);
		if (show_annotations)
			m_Annotations.Render(this);
		ERArray<ERImage> other = m_Host.Crossing(m_pImage);
		for (int i = 0; i < other.size(); i++) {
			float[] p = PlaneLine(other.get(i).GetUntransformedNormal(), Origin(other.get(i)), m_pImage, m_Camera, m_OrientationTransform);
			renderer.RenderLine(p, 1, c, 1);
		}
		int[] r = PIP();
		if (r != null)
			RenderPIP(r);
	}

	// the side of the image (0 top, 1 right, 2 bottom, 3 left) that the turn and flip bring nearest to the view's side i
	int Side(int i)
	{
		float[] x = { 0, 1, 0, -1 };
		float[] y = { 1, 0, -1, 0 };
		int w = Math.max(1, m_nWidth);
		int h = Math.max(1, m_nHeight - seriesHeaderHeight);
		Vector3f u = m_InvOrientation.tra_h(new Vector3f(x[i] / w, y[i] / h, 0));
		if (Math.abs(u.x) * w > Math.abs(u.y) * h)
			return u.x > 0 ? 1 : 3;
		return u.y > 0 ? 0 : 2;
	}

	// text at a point of the view, upright whatever the image's turn
	void Text(String t, int anchor, float size, float x, float y, Vector3f color)
	{
		renderer.RenderText(t, anchor, size, -2, new Vector3f(x, y, 0), m_Camera, new Matrix4x4f(), color, 0.99f);
	}

	// the PIP's square {x, y, side}: a bottom corner of the view, a third of its smaller side; null while hidden or when the
	// series has no scout (ERSeries.FindPIPs)
	int[] PIP()
	{
		if (!m_bPIP || m_pImage == null || m_pSeries.m_PIPs == null || m_pSeries.m_PIPs.length == 0)
			return null;
		int side = Math.min(m_nWidth, m_nHeight - seriesHeaderHeight) / 3;
		int x = m_nPosX + m_nWidth - side;
		if (m_bPIPLeft)
			x = m_nPosX;
		return new int[] { x, m_nPosY + m_nHeight - side, side };
	}

	// the chosen scout in its own view, with the line where the plane of the image in view crosses it
	void RenderPIP(int[] r)
	{
		ERImage scout = m_pSeries.m_PIPs[m_pSeries.m_nPIP];
		ERCamera cam = new ERCamera(r[0], r[1], r[2], r[2], new Vector3f(), new Matrix4x4f(), false, 1, 1);
		cam.FitImage(scout);
		cam.DefaultWL(scout);
		renderer.Flip();
		renderer.setView(r[0], r[1], r[2], r[2]);
		renderer.ClearScreen(ERSettings.BACKGROUND_COLOR, 1);
		renderer.RenderImage(scout, cam, new Matrix4x4f(), 1);
		float[] l = PlaneLine(m_pImage.GetUntransformedNormal(), Origin(m_pImage), scout, cam, new Matrix4x4f());
		if (l != null)
			renderer.RenderLine(l, 1, ERSettings.IMAGE_OVERLAYS_COLOR, 1);
	}

	// a point of the image's plane: its first pixel's corner
	static Vector3f Origin(ERImage img)
	{
		return img.GetBlockDescriptor(0).UnitsToWorldCoords.tra_h(new Vector3f());
	}

	// the line where the plane (normal n through o) crosses the scout's plane, as x,y,x,y in cam's projected units (after
	// orient), twice the view's size long about the point nearest the view's centre; null when the planes are parallel
	static float[] PlaneLine(Vector3f n, Vector3f o, ERImage scout, ERCamera cam, Matrix4x4f orient)
	{
		Vector3f m = scout.GetUntransformedNormal();
		Vector3f u = n.crs(m);
		float l = u.len();
		if (l < 0.001f)
			return null;
		// p lies in both planes: p = (n.o (m x u) + m.s (u x n)) / |u|^2
		Vector3f p = m.crs(u).mul(n.dot(o)).add(u.crs(n).mul(m.dot(Origin(scout)))).mul(1 / (l * l));
		u = u.mul(1 / l);
		p = p.add(u.mul(u.dot(cam.GetPosition().sub(p))));
		Matrix4x4f w2p = cam.GetWorldToProjected(orient);
		Vector3f a = w2p.tra_h(p.sub(u.mul(cam.GetSize())));
		Vector3f b = w2p.tra_h(p.add(u.mul(cam.GetSize())));
		return new float[] { a.x, a.y, b.x, b.y };
	}

	protected void UpdateViewChildren(ERDoc doc)
	{
		if (IsImageView()) {
			if (m_pImage == null)
				return;
			renderer.setView(m_nPosX, m_nPosY, m_nWidth, seriesHeaderHeight);
			seriesHeader.UpdateView(doc);
			return;
		}
		for (int i = 0; i < thumbtiles.length; i++)
			(thumbtiles[i].header ? thumbtiles[i].stdHead : thumbtiles[i].thumbnail).UpdateView(doc);
	}

	//-------------- input --------------------------------
	Vector3f ToProj(int x, int y)
	{
		int top = m_nPosY + seriesHeaderHeight, h = Math.max(1, m_nHeight - seriesHeaderHeight);
		return new Vector3f(2f * (x - m_nPosX) / Math.max(1, m_nWidth) - 1, 1 - 2f * (y - top) / h, 0);
	}

	// the drag a button starts given the buttons held (0 left, 1 right, 2/3 middle)
	int DragMode(int x, int y, int button)
	{
		if (!IsImageView())
			return LIST;
		if (m_Host.m_bLeft && m_Host.m_bRight)
			return ZOOM;
		if (button == 1)
			return WL;
		if (button != 0)
			return SCROLL;
		if (m_bQuickMeasure)
			return MEASURE;
		m_nRulerPart = m_Ruler.IsProjPointOn(ToProj(x, y), false);
		if (m_nRulerPart >= 0)
			return RULER;
		return m_nDownSpot == 30 ? ROTATE : PAN;
	}

	protected boolean MouseDown(int x, int y, int button)
	{
		long now = System.currentTimeMillis();
		boolean dbl = button == m_nDownButton && now - m_nDownTime < ERSettings.DOUBLE_CLICK_SPEED
				&& Math.abs(x - m_nDownX) + Math.abs(y - m_nDownY) < 8;
		m_nDownButton = dbl ? -1 : button;
		m_nDownTime = now;
		m_nDownX = m_nLastX = x;
		m_nDownY = m_nLastY = y;
		m_bMoved = false;
		m_fScrollAcc = 0;
		m_fPinch = 0;
		m_nDownSpot = Spot(x, y);
		m_nDrag = DragMode(x, y, button);
		if (m_nAnnotationMode >= 0) {
			if (button == 0 && m_nDrag != LIST && m_pImage != null) {
				m_nDrag = ANNOTATE;
				dbl = false;
				m_Annotations.Begin(this, m_nAnnotationMode, x, y);
				if (!show_annotations)
					annButtonClick();
			} else
				EndAnnotationMode(x, y);
			m_nAnnotationMode = -1;
		}
		if (dbl && IsImageView()) {
			m_nDrag = NONE;
			if (button == 0)
				DoubleClick();
			else if (button == 1)
				m_Camera.m_fWindow = -m_Camera.m_fWindow;
		}
		return true;
	}

	// a left double-click: the action of the hot spot under it, else the image is reset
	void DoubleClick()
	{
		m_bQuickMeasure = false;
		switch (m_nDownSpot) {
		case 35:
			m_bFlip = !m_bFlip;
			m_fAngle = -m_fAngle;
			break;
		case 40:
			m_Ruler.ResetToDefault(m_Camera, m_InvOrientation);
			break;
		case 50:
			m_bPIP = false;
			break;
		case 55:
			m_bPIPLeft = !m_bPIPLeft;
			break;
		case 65:
			m_bPIP = true;
			break;
		default:
			m_fAngle = 0;
			m_bFlip = false;
			m_Camera.FitImage(m_pImage);
			m_Camera.DefaultWL(m_pImage);
		}
		Orient();
	}

	// a left click: the action of the hot spot under it
	void ClickSpot()
	{
		ERSeries s = null;
		switch (m_nDownSpot) {
		case 20:
			s = m_pSeries.GetPrevSeries();
			break;
		case 25:
			s = m_pSeries.GetNextSeries();
			break;
		case 40:
			m_bQuickMeasure = true;
			break;
		case 50:
			m_pSeries.m_nPIP = (m_pSeries.m_nPIP + 1) % m_pSeries.m_PIPs.length;
			break;
		case 60:
			SetSelector();
			break;
		}
		if (s != null)
			SetSeries(s, 0);
	}

	protected boolean MouseMove(int x, int y, int button)
	{
		int dx = x - m_nLastX, dy = y - m_nLastY;
		m_nLastX = x;
		m_nLastY = y;
		if (Math.abs(x - m_nDownX) + Math.abs(y - m_nDownY) > 4)
			m_bMoved = true;
		switch (m_nDrag) {
		case PAN:
			// the pointer's move before the turn and flip
			Vector3f d = m_InvOrientation.tra_h(ToProj(x, y).sub(ToProj(x - dx, y - dy)));
			m_Camera.Pan(d.x * m_nWidth / 2, -d.y * (m_nHeight - seriesHeaderHeight) / 2);
			break;
		case ROTATE:
			m_fAngle += dx;
			Orient();
			break;
		case MEASURE:
			m_Ruler.SetProj(ToProj(m_nDownX, m_nDownY), ToProj(x, y), m_Camera, m_InvOrientation);
			break;
		case WL: m_Camera.WindowLevel(dx, dy); break;
		case ZOOM: m_Camera.Zoom((float) Math.exp(-dy * 0.01)); break;
		case LIST: if (m_bMoved) ScrollList(-dy); break;
		case ANNOTATE: m_Annotations.Drag(this, x, y); break;
		case RULER:
			m_Ruler.MoveProj(m_nRulerPart, ToProj(x, y).sub(ToProj(x - dx, y - dy)), m_Camera, m_InvOrientation);
			break;
		case SCROLL:
			m_fScrollAcc += dy;
			int n = (int) (m_fScrollAcc / 8);
			m_fScrollAcc -= n * 8;
			if (n != 0)
				Scroll(n, true);
			break;
		default:
			HotSpot(x, y);
		}
		return true;
	}

	protected boolean MouseUp(int x, int y, int button)
	{
		if (m_nDrag == LIST && !m_bMoved)
			Click(x, y, button);
		if ((m_nDrag == PAN || m_nDrag == RULER) && !m_bMoved)
			ClickSpot();
		if (m_nDrag == MEASURE)
			m_bQuickMeasure = false;
		if (m_nDrag == ANNOTATE) {
			if (m_Annotations.End(m_Host.myApp, m_bMoved))
				m_nAnnotationMode = AnnotationBase.COBB;	// the drawing cursor stays for the second line
			else
				EndAnnotationMode(x, y);
		}
		m_nDrag = m_Host.m_bLeft ? DragMode(x, y, 0) : m_Host.m_bRight ? DragMode(x, y, 1) : NONE;
		return true;
	}

	protected boolean MouseWheel(int nWheelNumber, int nDirection, int x, int y)
	{
		if (IsImageView())
			Scroll(nDirection > 0 ? 1 : -1, true);
		else
			ScrollList(nDirection * m_nCell / 6f);
		return true;
	}

	protected boolean TouchBegin(ERTouchEvent te) { return MouseDown(te.x[0], te.y[0], 0); }
	protected boolean TouchEnd(ERTouchEvent te) { return MouseUp(te.x[0], te.y[0], 0); }

	// one finger drags like the left button; two fingers pinch-zoom by the change of their distance
	protected boolean TouchMove(ERTouchEvent te, ERTouchEvent pte)
	{
		if (te.n < 2 || !IsImageView())
			return MouseMove(te.x[0], te.y[0], 0);
		float d = (float) Math.hypot(te.x[1] - te.x[0], te.y[1] - te.y[0]);
		if (m_fPinch > 0 && d > 0)
			m_Camera.Zoom(d / m_fPinch);
		m_fPinch = d;
		m_nDrag = NONE;
		return true;
	}
	float m_fPinch;

	// selector click: a thumbnail opens its series here (right button: toggles its selection); a study header toggles the report
	void Click(int x, int y, int button)
	{
		int study = -1;
		for (int i = 0; i < thumbtiles.length; i++) {
			ThumbnailTile t = thumbtiles[i];
			ERWidget w = t.header ? t.stdHead : t.thumbnail;
			if (t.header)
				study++;
			if (!w.isVisible() || !w.IsPointOn(x, y))
				continue;
			if (t.header)
				m_Host.myApp.AppControl(1, study, null);
			else if (button == 1)
				t.thumbnail.m_bSelected = !t.thumbnail.m_bSelected;
			else
				SetSeries(t.thumbnail.m_pSeries, 0);
			return;
		}
	}

	// the drawing cursor goes: the hot spot is sent again, whose AppControl 7 sets the cursor
	void EndAnnotationMode(int x, int y)
	{
		m_nHotSpot = -1;
		HotSpot(x, y);
	}

	// the hot spot under (x,y), EPVWebHelp's codes: the PIP (55 its top corner towards the middle, a quarter of its side),
	// the ruler, then the corners and edges of the view, an inch wide; 0 none
	int Spot(int x, int y)
	{
		if (!IsImageView() || m_pImage == null || !IsPointOn(x, y))
			return 0;
		int[] r = PIP();
		if (r != null && x >= r[0] && x < r[0] + r[2] && y >= r[1]) {
			int c = r[0];
			if (m_bPIPLeft)
				c = r[0] + r[2] - r[2] / 4;
			if (x >= c && x < c + r[2] / 4 && y < r[1] + r[2] / 4)
				return 55;
			return 50;
		}
		if (m_Ruler.IsProjPointOn(ToProj(x, y), false) >= 0)
			return 40;
		int p = (int) ERSettings.PPI;
		boolean left = x < m_nPosX + p;
		boolean right = x >= m_nPosX + m_nWidth - p;
		if (y < m_nPosY + seriesHeaderHeight + p) {
			if (left)
				return 60;
			return right ? 65 : 30;
		}
		if (y >= m_nPosY + m_nHeight - p)
			return 35;
		if (left)
			return 20;
		return right ? 25 : 0;
	}

	// dynamic help: the hot spot under the pointer is reported when it changes
	void HotSpot(int x, int y)
	{
		int hs = Spot(x, y);
		if (hs == m_nHotSpot)
			return;
		m_nHotSpot = hs;
		m_Host.myApp.AppControl(7, hs == 0 ? 0 : 1, x + "/" + y + "/" + hs + "/" + m_nPosX + "/" + (m_nPosY + seriesHeaderHeight) + "/"
				+ m_nWidth + "/" + (m_nHeight - seriesHeaderHeight));
	}

	public void onButtonEvent(int id, ERClickEvent event, Vector3f pos) {}
}
