/*
 * The top-level widget: it owns the tiles, the bottom bar of buttons with the status bar, and the
 * window-number and window-choice pop-ups, and every mouse, wheel and touch input passes through
 * Input. UpdateView draws a frame in a fixed order: pending requests, in-view images sent out,
 * tiles, bar, buttons, status bar, text overlays, pop-ups, with Place restoring a whole-canvas
 * view between stages. Layout changes go through SetTiles or MakeTiles followed by Resize, which
 * recomputes icon sizes and places the bar and the tiles. Other windows and the application are
 * reached only through myApp.ChannelControl and AppControl.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.annotation.AnnotationBase;
import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERImaLib;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERLocalized;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

import java.util.HashMap;
import java.util.List;

/**
 * The root view: the tiles (a grid of cols x rows, or rectangles of a layout setup), a tool bar along the bottom
 * with the status bar, and the input entry points. Requests that come before the renderer or the study data
 * (layouts, GoTo, key image, warnings, messages) are kept and applied once they can be.
 */
public class ERMobileView extends ERWidget
{
	public enum EDeviceType { DT_WEB }
	public enum EDisplayMode { DMSeriesSelect, DMImageView }

	public static final int MAXCHARS = 256;
	public static final int GEOMETRY_BUFFER_SIZE = 4096;
	/**
	 * CHARSIZE_SMALL is a text height in inches, passed to GetGLCharSizeInches.
	 */
	public static final float CHARSIZE_SMALL = 0.12f;

	public ERViewApp myApp;
	public ERDoc m_pDoc = new ERDoc();
	public boolean handheld;
	public float m_fOrientationAngle;
	public int child;
	public int tileCols = 1, tileRows = 1;
	public boolean FIRST;
	public ERArray<ERWidget> m_wTiles = new ERArray<ERWidget>();
	public ERTileView[] tiles;
	ERStatusBar statusBar;
	ERButton warnButton, fullButton;
	ERWindowNumberPopUp m_WindowNumber;
	boolean m_bLeft, m_bRight, m_bMiddle, m_bDynHelp, m_bLoading;
	/**
	 * The tile that took the last press; it receives later moves and releases until no mouse
	 * button is held or the touch ends.
	 */
	ERTileView m_Captured;
	/**
	 * m_Hover is the button now shown hovered; m_HoverNew collects the button that the current
	 * Input found under the pointer.
	 */
	ERButton m_Hover, m_HoverNew;
	/**
	 * m_nWindowNumber starts at -1, so the window number is not drawn until ShowWindowNumber gets
	 * a number of 0 or more.
	 */
	int m_nWarn, m_nBarHeight, m_nToolbarWidth, m_nWindowNumber = -1;
	String m_strNotification, m_strPriorities = "";
	ERArray<String> m_PendingMsgs = new ERArray<String>();
	String[] m_PendingGoTo;
	String m_PendingKeyImage;
	/**
	 * A layout waiting for studies, in the list form makeLayout describes, with its descriptions
	 * in m_PendingDescs.
	 */
	List<int[]> m_PendingLayout;
	List<String> m_PendingDescs;
	int[] m_SavedLayout, m_Rects;
	// the window choice (the numbers to pick from) and what it opens
	ERWindowNumberPopUp[] m_Choice;
	String m_strChoice;
	// the images in view here, and in the other windows by window
	ERArray<ERImage> m_InView = new ERArray<ERImage>();
	HashMap<Integer, ERArray<ERImage>> m_OtherImages = new HashMap<Integer, ERArray<ERImage>>();

	/**
	 * Starts with one tile, held both in tiles and in m_wTiles; m_Host is this view itself, so the
	 * children's Hover calls land here, and the buttons and status bar come later in Initialize.
	 */
	public ERMobileView(ERViewApp app, boolean embedded, boolean handheld)
	{
		super(null, null, true, true);
		myApp = app;
		m_Host = this;
		m_AnimTimeStamp = app.getERTimeStamp();
		this.handheld = handheld;
		tiles = new ERTileView[] { new ERTileView(this, this, true, true) };
		m_wTiles.add(tiles[0]);
	}

	public ERRenderer GetRenderer() { return renderer; }

	/**
	 * Passes the renderer on to each tile and to the window-number pop-up, which exists only after
	 * Initialize.
	 */
	public void SetRenderer(ERRenderer r)
	{
		super.SetRenderer(r);
		for (int i = 0; i < tiles.length; i++)
			tiles[i].SetRenderer(r);
		if (m_WindowNumber != null)
			m_WindowNumber.SetRenderer(r);
	}

	// tool bar buttons and the status bar; once
	public void Initialize()
	{
		if (statusBar != null)
			return;
		// Button ids double as texture indices; only id 17 uses clickMode 2, so only it can report
		// a double click, which onButtonEvent maps to a different AppControl.
		int[] ids = { 16, 17, 18, 19, 20, 21, 22 };
		String[] tips = { ERLocalized.back_close, ERLocalized.toggle_help, ERLocalized.change_window_layout,
				ERLocalized.toggle_settings_panel, ERLocalized.toggle_layout_panel, ERLocalized.show_warning_messages,
				ERLocalized.toggle_fullscreen };
		for (int i = 0; i < ids.length; i++)
			children.add(new ERButton(this, this, ids[i], ids[i], ERLocalized.getResource(tips[i]), ERHeader.icon_base_alpha, 0.99f,
					ids[i] == 17 ? 2 : 1));
		// These indices follow the order of ids: child 5 is id 21 and child 6 is id 22.
		warnButton = (ERButton) children.get(5);
		fullButton = (ERButton) children.get(6);
		statusBar = new ERStatusBar(this, myApp, true, true);
		children.add(statusBar);
		m_WindowNumber = new ERWindowNumberPopUp(this);
		// Called again so the pop-up created just above also gets the renderer.
		SetRenderer(renderer);
		// Messages that arrived before the status bar existed are added in arrival order.
		for (int i = 0; i < m_PendingMsgs.size(); i++)
			statusBar.addMsg(m_PendingMsgs.get(i));
		m_PendingMsgs.clear();
		// Applies the warning state stored by an earlier UpdateWarnIcon, which could not reach the
		// button before it existed.
		UpdateWarnIcon(m_nWarn);
		// Resizes only if a size was already set, so the new buttons get their places at once.
		if (m_nWidth > 0)
			Resize(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
	}

	//-------------- layout --------------------------------
	protected void ResizeSelf()
	{
		if (renderer != null)
			renderer.SetDim(m_nWidth, m_nHeight);
		// Font and icon sizes follow the screen PPI with lower bounds; e.g. PPI 96 gives font
		// max(9, 11) = 11, icons max(16, 24) = 24 px, and a bar 1.25 icons = 30 px tall.
		ERSettings.FONT_SIZE = Math.max(9, Math.round(0.11f * ERSettings.PPI));
		SetIcons(this, Math.max(16, (int) (0.25f * ERSettings.PPI)));
		m_nBarHeight = (int) (iconheight * 1.25f);
	}

	/**
	 * Sets the icon size on w and, recursively, on all its descendants.
	 */
	static void SetIcons(ERWidget w, int s)
	{
		w.setIconSize(s, s);
		for (int i = 0; i < w.children.size(); i++)
			SetIcons(w.children.get(i), s);
	}

	protected void ResizeChildren()
	{
		// Buttons go left to right in child order, 1.125 icon widths apart from 1/8 icon in,
		// skipping the status bar; with 7 buttons and iconwidth 24 the tool bar is (7 * 1.125 +
		// 0.25) * 24 = 195 px wide and the status bar takes the rest.
		int y = m_nHeight - m_nBarHeight, n = 0;
		for (int i = 0; i < children.size(); i++) {
			ERWidget w = children.get(i);
			if (w == statusBar)
				continue;
			w.Resize((int) ((n++ * 1.125f + 0.125f) * iconwidth), y + (m_nBarHeight - iconheight) / 2, iconwidth, iconheight);
			SetScale(w);
			SetTranslate(w);
		}
		m_nToolbarWidth = (int) ((n * 1.125f + 0.25f) * iconwidth);
		if (statusBar != null)
			statusBar.Resize(m_nToolbarWidth, y, Math.max(1, m_nWidth - m_nToolbarWidth), m_nBarHeight);
		// Tiles are placed last because they fill the height above the bar, which needs
		// m_nBarHeight.
		LayoutTiles();
	}

	// grid: tile (row, col) at topleft + col*right + row*down; layout rectangles are in percent of the tile area
	void LayoutTiles()
	{
		// Each tile gets a 1 px gap on every side only when there is more than one tile.
		int h = m_nHeight - m_nBarHeight, gap = tiles.length > 1 ? 1 : 0;
		LayoutParams lp = new LayoutParams(new Vector3f(), new Vector3f(m_nWidth / (float) tileCols, 0, 0),
				new Vector3f(0, h / (float) tileRows, 0), tileRows, tileCols);
		for (int i = 0; i < tiles.length; i++) {
			SetIcons(tiles[i], iconwidth);
			if (m_Rects != null) {
				// Rectangle i is values 4i..4i+3 of m_Rects in percent; e.g. {50,0,50,100} on an
				// 800x600 tile area with gap 1 gives x 401, y 1, w 398, h 598.
				int[] r = { m_Rects[i * 4], m_Rects[i * 4 + 1], m_Rects[i * 4 + 2], m_Rects[i * 4 + 3] };
				tiles[i].Resize(r[0] * m_nWidth / 100 + gap, r[1] * h / 100 + gap, r[2] * m_nWidth / 100 - 2 * gap, r[3] * h / 100 - 2 * gap);
				continue;
			}
			// Tile i goes to column i % cols and row i / cols; e.g. a 2x2 grid on 800x600 puts
			// tile 3 at (401,301) with size 398x298 after the gaps.
			Vector3f p = lp.topleft.add(lp.right.mul(i % lp.nVirtCols)).add(lp.down.mul(i / lp.nVirtCols));
			tiles[i].Resize((int) p.x + gap, (int) p.y + gap, (int) lp.right.x - 2 * gap, (int) lp.down.y - 2 * gap);
		}
	}

	// n tiles, keeping the existing ones
	void MakeTiles(int n)
	{
		// At least one tile is kept. Tiles beyond n release their thumbnails and are dropped, and
		// m_Captured is cleared because it may point to a dropped tile.
		ERTileView[] t = new ERTileView[Math.max(1, n)];
		for (int i = 0; i < t.length; i++)
			t[i] = i < tiles.length ? tiles[i] : new ERTileView(this, this, true, true);
		for (int i = t.length; i < tiles.length; i++)
			tiles[i].ReleaseThumbs();
		tiles = t;
		m_wTiles.clear();
		for (int i = 0; i < t.length; i++)
			m_wTiles.add(t[i]);
		m_Captured = null;
	}

	public void SetTiles(int cols, int rows)
	{
		// Clearing m_Rects makes LayoutTiles use the grid again.
		m_Rects = null;
		tileCols = Math.max(1, cols);
		tileRows = Math.max(1, rows);
		MakeTiles(tileCols * tileRows);
		Resize(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
	}

	public void SetTiles(int n)
	{
		// Builds a near-square grid; e.g. n = 5 gives cols = 3 and rows = (5 + 2) / 3 = 2.
		int cols = (int) Math.ceil(Math.sqrt(n));
		SetTiles(cols, (n + cols - 1) / cols);
	}

	public int NumActiveTiles() { return m_wTiles.size(); }

	// the series to show: the selected thumbnails in order, else all series from the first tile's series on
	ERArray<ERSeries> SeriesToShow()
	{
		// Selected thumbnails are collected tile by tile in thumbnail order, and header entries
		// are skipped.
		ERArray<ERSeries> sel = new ERArray<ERSeries>(), all = new ERArray<ERSeries>();
		for (int i = 0; i < tiles.length; i++)
			for (int j = 0; j < tiles[i].thumbtiles.length; j++)
				if (!tiles[i].thumbtiles[j].header && tiles[i].thumbtiles[j].thumbnail.m_bSelected)
					sel.add(tiles[i].thumbtiles[j].thumbnail.m_pSeries);
		if (!sel.isEmpty())
			return sel;
		for (int i = 0; i < m_pDoc.NumStudies(); i++)
			for (int j = 0; j < m_pDoc.GetStudy(i).NumSeries(); j++)
				all.add(m_pDoc.GetStudy(i).GetSeries(j));
		// indexOf gives -1 when the first tile's series is not in the list, and max turns that
		// into 0, so the list then starts at the first series.
		int start = tiles[0].m_pSeries != null ? Math.max(0, all.indexOf(tiles[0].m_pSeries)) : 0;
		return new ERArray<ERSeries>(all.subList(start, all.size()));
	}

	// fills the tiles with series (see SeriesToShow), in image view at image 0
	public void setStudy()
	{
		// Tiles beyond the number of series get null.
		ERArray<ERSeries> s = SeriesToShow();
		for (int i = 0; i < tiles.length; i++)
			tiles[i].SetSeries(i < s.size() ? s.get(i) : null, 0);
	}

	public int numSelected()
	{
		int n = 0;
		for (int i = 0; i < tiles.length; i++)
			for (int j = 0; j < tiles[i].thumbtiles.length; j++)
				if (!tiles[i].thumbtiles[j].header && tiles[i].thumbtiles[j].thumbnail.m_bSelected)
					n++;
		return n;
	}

	public void unselectAll()
	{
		for (int i = 0; i < tiles.length; i++)
			for (int j = 0; j < tiles[i].thumbtiles.length; j++)
				if (!tiles[i].thumbtiles[j].header)
					tiles[i].thumbtiles[j].thumbnail.m_bSelected = false;
	}

	// one tile showing the series selector
	public void Reset()
	{
		FIRST = false;
		SetTiles(1, 1);
		tiles[0].SetSelector();
	}

	public void SeriesSelectorView() { Reset(); }

	public boolean isChild(int n) { return child == n; }

	//-------------- layouts and GoTo (kept until the doc can serve them) -------
	// "cols|rows", or "0|cols|rows", or "1|x|y|w|h|..." (rectangles in percent); descs: one augmented series description per tile
	public void makeLayout(String layout, String descs)
	{
		// Each field must parse as an integer, otherwise parseInt throws. E.g. "2|2" gives
		// {0},{2,2}, and "1|0|0|50|100|50|0|50|100" gives {1},{0,0,50,100},{50,0,50,100}; a
		// trailing group of fewer than four values is ignored.
		String[] v = layout.split("\\|");
		int[] n = new int[v.length];
		for (int i = 0; i < v.length; i++)
			n[i] = Integer.parseInt(v[i].trim());
		ERArray<int[]> l = new ERArray<int[]>();
		l.add(new int[] { n.length == 2 ? 0 : n[0] });
		// Two fields mean a plain grid; otherwise n[0] chooses between a grid (0) and rectangles.
		if (n.length == 2 || n[0] == 0)
			l.add(n.length == 2 ? n : new int[] { n[1], n[2] });
		else
			for (int i = 1; i + 3 < n.length; i += 4)
				l.add(new int[] { n[i], n[i + 1], n[i + 2], n[i + 3] });
		ERArray<String> d = null;
		if (descs != null) {
			d = new ERArray<String>();
			String[] s = descs.split("\\|");
			for (int i = 0; i < s.length; i++)
				d.add(s[i].isEmpty() || s[i].equals("NULL") ? null : s[i]);
		}
		makeLayout(l, d);
	}

	// a layout of a layout setup (ERWebLayoutSetup.getLayout/getLayoutDescs): element 0 {type}, then {cols,rows} or {x,y,w,h}...
	public void makeLayout(List<int[]> layout, List<String> descs)
	{
		// The layout is only stored: ApplyPending applies it during the next UpdateView that has
		// studies, and a later call replaces it first.
		m_PendingLayout = layout;
		m_PendingDescs = descs;
	}

	void ApplyLayout(List<int[]> layout, List<String> descs)
	{
		// In the rectangle branch, m_Rects is set after MakeTiles and before Resize, so the
		// LayoutTiles run inside Resize places one tile per rectangle.
		if (layout.get(0)[0] == 0)
			SetTiles(layout.get(1)[0], layout.get(1)[1]);
		else {
			int[] r = new int[(layout.size() - 1) * 4];
			for (int i = 1; i < layout.size(); i++)
				System.arraycopy(layout.get(i), 0, r, (i - 1) * 4, 4);
			MakeTiles(layout.size() - 1);
			m_Rects = r;
			Resize(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
		}
		// Each tile gets the first unused series whose augmented description equals its entry,
		// otherwise the first unused series; no series goes to two tiles, and tiles left over get
		// null.
		ERArray<ERSeries> all = SeriesToShow(), used = new ERArray<ERSeries>();
		for (int i = 0; i < tiles.length; i++) {
			ERSeries s = null;
			for (int j = 0; s == null && descs != null && i < descs.size() && descs.get(i) != null && j < all.size(); j++)
				if (!used.contains(all.get(j)) && descs.get(i).equals(all.get(j).GetAugmentedSeriesDescription(myApp)))
					s = all.get(j);
			for (int j = 0; s == null && j < all.size(); j++)
				if (!used.contains(all.get(j)))
					s = all.get(j);
			used.add(s);
			tiles[i].SetSeries(s, 0);
		}
	}

	public void GoTo(String studyPOS, String seriesID, String imageID)
	{
		// A request without a series id is ignored, and a newer request replaces the pending one.
		if (seriesID != null)
			m_PendingGoTo = new String[] { studyPOS, seriesID, imageID };
	}

	public void GoTo(String seriesID, String imageID) { GoTo(null, seriesID, imageID); }

	public void GoToKeyImage(String imageUID)
	{
		// The grid in use before the first key-image jump is saved only once, so restoreLayout
		// returns to it even after several jumps.
		m_PendingKeyImage = imageUID;
		if (m_SavedLayout == null)
			m_SavedLayout = new int[] { tileCols, tileRows };
	}

	public void restoreLayout()
	{
		if (m_SavedLayout == null)
			return;
		// Rebuilds the saved grid and refills the tiles through SeriesToShow, then forgets the
		// saved grid.
		SetTiles(m_SavedLayout[0], m_SavedLayout[1]);
		setStudy();
		m_SavedLayout = null;
	}

	// series seriesID (in study index studyPOS if given); image by index, else by object UID ("UID_n")
	boolean OpenGoTo(String studyPOS, String seriesID, String imageID)
	{
		for (int i = 0; i < m_pDoc.NumStudies(); i++) {
			// studyPOS is compared with the study's index as text, e.g. "0" for the first study.
			if (studyPOS != null && !studyPOS.equals(String.valueOf(i)))
				continue;
			ERStudy st = m_pDoc.GetStudy(i);
			for (int j = 0; j < st.NumSeries(); j++) {
				ERSeries s = st.GetSeries(j);
				if (seriesID != null && !seriesID.equals(s.GetSeriesUID()))
					continue;
				int n = -1;
				// A numeric imageID is an image index. Otherwise it is looked up in the series;
				// when it is not found, the first image is used only if a series id was given, so
				// with no series id the search moves on to the next series.
				try {
					n = Integer.parseInt(imageID);
				} catch (Exception e) {
					ERImage img = imageID == null ? null : s.GetImage(imageID);
					n = img != null ? s.getImageIndex(img) : seriesID == null ? -1 : 0;
				}
				if (n < 0)
					continue;
				// A match shows that series alone in one tile; FIRST is set here and cleared by
				// Reset.
				SetTiles(1, 1);
				tiles[0].SetSeries(s, n);
				FIRST = true;
				return true;
			}
		}
		return false;
	}

	void ApplyPending()
	{
		// Nothing is applied before the doc has a study; a GoTo or key image that finds no match
		// stays pending for a later frame.
		if (m_pDoc.NumStudies() == 0)
			return;
		if (m_PendingLayout != null) {
			// The layout goes first, so a GoTo applied in the same frame overrides it with a
			// single tile.
			ApplyLayout(m_PendingLayout, m_PendingDescs);
			m_PendingLayout = null;
		}
		if (m_PendingGoTo != null && OpenGoTo(m_PendingGoTo[0], m_PendingGoTo[1], m_PendingGoTo[2]))
			m_PendingGoTo = null;
		if (m_PendingKeyImage != null && OpenGoTo(null, null, m_PendingKeyImage))
			m_PendingKeyImage = null;
	}

	// a child window's share of the hanging layout: layout number = this window's index
	@SuppressWarnings("unchecked")
	public void makeHangingPairing()
	{
		Object cur = myApp.ChannelControl(20, 0, null), all = myApp.ChannelControl(18, 0, null);
		// The window index comes either as a MyWindow or as an Integer; the layout at that index
		// is used only when it is in range, and no descriptions are given.
		int idx = cur instanceof MyWindow ? ((MyWindow) cur).index : cur instanceof Integer ? (Integer) cur : -1;
		if (all instanceof List && idx >= 0 && idx < ((List<?>) all).size())
			makeLayout((List<int[]>) ((List<?>) all).get(idx), null);
	}

	public void imaRecieved(String image, ERArray<ERImaLib> ima) { tiles[0].parseImaList(ima); }

	//-------------- drawing --------------------------------
	public void UpdateView(ERDoc doc)
	{
		// A null doc keeps the previous one; without a renderer or a positive size nothing is
		// drawn and pending requests also wait.
		if (doc != null)
			m_pDoc = doc;
		if (renderer == null || m_nWidth <= 0 || m_nHeight <= 0)
			return;
		ApplyPending();
		SendInView();
		Place();
		renderer.ClearScreen(ERSettings.BACKGROUND_COLOR, 1);
		for (int i = 0; i < tiles.length; i++)
			tiles[i].UpdateView(m_pDoc);
		Place();
		// The bar rectangle is scaled to the bar's share of the height and moved to the bottom;
		// e.g. a 30 px bar in a 600 px view scales y by 0.05 and shifts it by 0.05 - 1 = -0.95.
		renderer.PostProj().AddLinScaler(1, m_nBarHeight / (float) m_nHeight, 1);
		renderer.PostProj().AddLinTranslate(0, m_nBarHeight / (float) m_nHeight - 1, 0);
		renderer.RenderSolidRect(ERSettings.MENU_COLOR, 0.99f);
		renderer.PostProj().Redo();
		// The status bar is skipped here and drawn after the first Flip.
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) != statusBar)
				children.get(i).UpdateView(m_pDoc);
		renderer.Flip();
		if (statusBar != null)
			statusBar.UpdateView(m_pDoc);
		Place();
		// A camera over the whole canvas serves only to size and place overlay text; e.g. at PPI
		// 96 and height 600, CHARSIZE_SMALL gives 2 * 0.12 * 96 / 600 = 0.0384 GL units.
		ERCamera cam = new ERCamera(0, 0, m_nWidth, m_nHeight, new Vector3f(), new Matrix4x4f(), false, m_nHeight / (float) m_nWidth, 1);
		float s = cam.GetGLCharSizeInches(CHARSIZE_SMALL, true, 0);
		if (m_strNotification != null)
			renderer.RenderText(m_strNotification, Anchor.BL, s, -2, new Vector3f(-0.99f, 2f * m_nBarHeight / m_nHeight - 0.99f, 0), cam,
					new Matrix4x4f(), ERSettings.TEXT_COLOR, 0.99f);
		if (m_bLoading)
			renderer.RenderText("Loading...", Anchor.MC, 2 * s, -2, new Vector3f(), cam, new Matrix4x4f(), ERSettings.TEXT_COLOR, 0.99f);
		renderer.Flip();
		if (m_WindowNumber != null && m_nWindowNumber >= 0)
			m_WindowNumber.UpdateView();
		for (int i = 0; m_Choice != null && i < m_Choice.length; i++)
			m_Choice[i].UpdateView();
	}

	// the whole canvas as the view, no post-projection placement
	void Place()
	{
		// Resets the view and clears the post-projection scale and offset, so later drawing is not
		// placed by what the tiles or the bar set up.
		renderer.setView(0, 0, m_nWidth, m_nHeight);
		renderer.PostProj().SetLinScaler(1, 1, 1);
		renderer.PostProj().SetLinTranslate(0, 0, 0);
	}

	// sends the visible thumbnails and images to the doc as download priorities when they change
	public void UpdateDownloadStatus()
	{
		ERArray<int[]> img = new ERArray<int[]>();
		// One entry per study: the visible thumbnails' series ordinals merged into a half-open
		// range; e.g. visible series 2 and 5 of study 0 give {2, 6}.
		int[][] sel = new int[m_pDoc.NumStudies()][];
		String key = "";
		for (int i = 0; i < tiles.length; i++) {
			ERTileView t = tiles[i];
			if (t.IsImageView() && t.m_pImage != null) {
				int[] p = { t.m_pSeries.GetParentStudy().nOrdinal, t.m_pSeries.nOrdinal, t.m_nImage };
				img.add(p);
				key += "i" + p[0] + "," + p[1] + "," + p[2];
			}
			for (int j = 0; j < t.thumbtiles.length; j++) {
				ThumbnailTile tt = t.thumbtiles[j];
				if (tt.header || !tt.thumbnail.isVisible())
					continue;
				int st = tt.thumbnail.m_pSeries.GetParentStudy().nOrdinal, se = tt.thumbnail.m_pSeries.nOrdinal;
				// Thumbnails whose study ordinal is at or beyond the doc's study count are
				// skipped.
				if (st < sel.length)
					sel[st] = sel[st] == null ? new int[] { se, se + 1 } : new int[] { Math.min(se, sel[st][0]), Math.max(se + 1, sel[st][1]) };
			}
		}
		for (int i = 0; i < sel.length; i++)
			if (sel[i] != null)
				key += "s" + i + "," + sel[i][0] + "," + sel[i][1];
		// The key encodes every image and range, so priorities go to the doc only when it differs
		// from the last key sent.
		if (key.equals(m_strPriorities))
			return;
		m_strPriorities = key;
		for (int i = 0; i < sel.length; i++)
			if (sel[i] != null)
				m_pDoc.SelectorViewPriorities(i, sel[i][0], sel[i][1]);
		// One image uses ImageViewPriorities and several use CombinedViewPriorities; with no image
		// in view no image priorities are sent.
		if (img.size() == 1)
			m_pDoc.ImageViewPriorities(img.get(0)[0], img.get(0)[1], img.get(0)[2]);
		else if (img.size() > 1)
			m_pDoc.CombinedViewPriorities(img);
	}

	//-------------- state set by the application --------------------------------
	public void Loading(boolean b) { m_bLoading = b; }
	public void setDynHelp(boolean b) { m_bDynHelp = b; }
	/**
	 * The text "CLEAR" removes the notification.
	 */
	public void UpdateNotification(String s) { m_strNotification = "CLEAR".equals(s) ? null : s; }

	public void fullscreen(boolean state)
	{
		if (fullButton != null)
			fullButton.m_nTexture = state ? 23 : 22;
	}

	// 1 new warnings, -1 acknowledged, 0 none
	public void UpdateWarnIcon(int state)
	{
		m_nWarn = state;
		if (warnButton == null)
			return;
		// State 0 hides and disables the button; state 1 keeps it drawn at its active alpha.
		warnButton.setVisible(state != 0);
		warnButton.setActive(state != 0);
		warnButton.SetFixTexture(state == 1 ? 1 : -1);
	}

	public void AddStatusMsg(String msg)
	{
		// Before Initialize the message is buffered, and Initialize adds it to the status bar.
		if (statusBar != null)
			statusBar.addMsg(msg);
		else
			m_PendingMsgs.add(msg);
	}

	public void showAnnotations()
	{
		for (int i = 0; i < tiles.length; i++) {
			tiles[i].show_annotations = ERSettings.SHOW_ANNOTATIONS;
			tiles[i].seriesHeader.showAnnotations(ERSettings.SHOW_ANNOTATIONS);
		}
	}

	public void SetLinking(boolean b)
	{
		for (int i = 0; i < tiles.length; i++)
			tiles[i].m_bLinking = b;
	}

	// the linked tiles scroll with from, here and in the other windows (ChannelControl 2); from == null: a scroll from there
	public void LinkScroll(ERTileView from, int delta)
	{
		// The source tile is not scrolled again, and only linked tiles in image view follow. A
		// scroll received from another window (from == null) is not sent back out.
		for (int i = 0; i < tiles.length; i++)
			if (tiles[i] != from && tiles[i].IsImageView() && tiles[i].m_bLinking)
				tiles[i].Scroll(delta, false);
		if (from != null)
			myApp.ChannelControl(2, delta, null);
	}

	// the images in view go to the other windows when they change (ChannelControl 1)
	void SendInView()
	{
		// The list is rebuilt every frame and sent only when it is not equal to the last one sent.
		ERArray<ERImage> v = new ERArray<ERImage>();
		for (int i = 0; i < tiles.length; i++)
			if (tiles[i].IsImageView() && tiles[i].m_pImage != null)
				v.add(tiles[i].m_pImage);
		if (v.equals(m_InView))
			return;
		m_InView = v;
		myApp.ChannelControl(1, 0, v);
	}

	// the images in view in another window
	public void OtherImages(int window, ERArray<ERImage> v)
	{
		// Replaces that window's earlier list.
		m_OtherImages.put(window, v);
	}

	// the images in view in the other windows that cross img in its frame of reference (the rule of ERSeries.FindPIPs):
	// their planes are drawn on it
	ERArray<ERImage> Crossing(ERImage img)
	{
		ERArray<ERImage> r = new ERArray<ERImage>();
		for (ERArray<ERImage> v : m_OtherImages.values())
			for (int i = 0; i < v.size(); i++) {
				ERImage o = v.get(i);
				// Images with a negative frame of reference are skipped. For unit normals, 0.75
				// means planes more than about 41 degrees apart count as crossing; e.g. 60 degrees
				// gives |cos| = 0.5.
				if (o.GetFrameRef() < 0 || o.GetFrameRef() != img.GetFrameRef())
					continue;
				if (o.GetParentSeries().GetParentStudy() != img.GetParentSeries().GetParentStudy())
					continue;
				if (Math.abs(o.GetUntransformedNormal().dot(img.GetUntransformedNormal())) < 0.75f)
					r.add(o);
			}
		return r;
	}

	// an annotation made in another window (ChannelControl 21): the tiles show it on its image
	public void SharedAnnotation(AnnotationBase a)
	{
		for (int i = 0; i < tiles.length; i++) {
			// Each tile adds the annotation only once, and a tile that hides annotations calls
			// annButtonClick.
			if (!tiles[i].m_Annotations.m_List.contains(a))
				tiles[i].m_Annotations.m_List.add(a);
			if (!tiles[i].show_annotations)
				tiles[i].annButtonClick();
		}
	}

	// the user picks by its number the window (ChannelControl 19, the monitors' windows) that opens params: the numbers in
	// a row at pos; meanwhile every window shows its own (ChannelControl 4)
	void ChooseWindow(Vector3f pos, String params)
	{
		Object o = myApp.ChannelControl(19, 0, null);
		int n = 1;
		// Without a window list there is still one number.
		if (o instanceof List)
			n = Math.max(1, ((List<?>) o).size());
		int s = 2 * iconwidth;
		// Numbers are 2 icons square in a row, moved left so the row stays in the view; e.g. 3
		// windows, iconwidth 24, width 800 and pos.x 780 give x = min(780, 800 - 144) = 656.
		int x = Math.max(0, Math.min((int) pos.x, m_nWidth - n * s));
		m_Choice = new ERWindowNumberPopUp[n];
		for (int i = 0; i < n; i++) {
			m_Choice[i] = new ERWindowNumberPopUp(this);
			m_Choice[i].SetRenderer(renderer);
			m_Choice[i].SetNumber(i + 1);
			m_Choice[i].SetPosition(x + i * s, (int) pos.y, s, s);
		}
		m_strChoice = params;
		myApp.ChannelControl(4, 1, null);
	}

	// a press while the choice is open: on a number it opens the window, anywhere it ends the choice
	void Choose(int x, int y)
	{
		// Each number under the point calls AppControl 8 with its zero-based index. The choice
		// then closes and ChannelControl 4 gets 0, whether or not a number was hit.
		for (int i = 0; i < m_Choice.length; i++) {
			ERWindowNumberPopUp p = m_Choice[i];
			if (x >= p.posX && x < p.posX + p.width && y >= p.posY && y < p.posY + p.height)
				myApp.AppControl(8, i, m_strChoice);
		}
		m_Choice = null;
		myApp.ChannelControl(4, 0, null);
	}

	public void windowOpenChange()
	{
		// Each tile's series header and its header thumbnails get the new setting, then a resize
		// lets the widgets lay themselves out again.
		for (int i = 0; i < tiles.length; i++) {
			tiles[i].seriesHeader.windowOpenChange(ERSettings.ENABLE_WINDOW_OPEN);
			for (int j = 0; j < tiles[i].thumbtiles.length; j++)
				if (tiles[i].thumbtiles[j].header)
					((ERHeader) tiles[i].thumbtiles[j].stdHead).windowOpenChange(ERSettings.ENABLE_WINDOW_OPEN);
		}
		if (m_nWidth > 0)
			Resize(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
	}

	// header textures are prerendered again (settings changed colours or sizes)
	public void ReleaseHeaders()
	{
		// Drops the series header textures and the thumbnails, so they are prerendered on the next
		// draw.
		for (int i = 0; i < tiles.length; i++) {
			tiles[i].seriesHeader.ReleasePrerendered();
			tiles[i].ReleaseThumbs();
		}
	}

	public void disableMonitor(int left, int top, boolean b)
	{
		// Sets forbidden on the window whose top left is (left, top); list entries that are not
		// MyWindow are skipped.
		Object o = myApp.ChannelControl(19, 0, null);
		if (o instanceof List)
			for (Object w : (List<?>) o)
				if (w instanceof MyWindow && ((MyWindow) w).px == left && ((MyWindow) w).py == top)
					((MyWindow) w).forbidden = b;
	}

	// removes img's study from the doc; tiles that showed it go back to the selector
	public void dropStudy(ERImage img)
	{
		// Tiles are sent to the selector before the study is removed, so no tile keeps a series of
		// it.
		ERStudy s = img.GetParentSeries().GetParentStudy();
		for (int i = 0; i < tiles.length; i++)
			if (tiles[i].m_pSeries != null && tiles[i].m_pSeries.GetParentStudy() == s)
				tiles[i].SetSelector();
		m_pDoc.RemoveStudy(s);
	}

	// the window number (multi-window setups) in the middle of the view; n < 0 hides it
	public void ShowWindowNumber(int n)
	{
		// Does nothing before Initialize. The number is drawn centred, 3 icons square, and only
		// while it is 0 or more.
		if (m_WindowNumber == null)
			return;
		m_nWindowNumber = n;
		m_WindowNumber.SetNumber(n);
		int s = 3 * iconwidth;
		m_WindowNumber.SetPosition((m_nWidth - s) / 2, (m_nHeight - s) / 2, s, s);
	}

	//-------------- input --------------------------------
	public ERTouchEvent getTouchEvent() { return new ERTouchEvent(); }

	void Button(int b, boolean down)
	{
		// Any button other than 0 and 1 counts as the middle one.
		if (b == 0)
			m_bLeft = down;
		else if (b == 1)
			m_bRight = down;
		else
			m_bMiddle = down;
	}

	void Hover(ERButton b) { m_HoverNew = b; }

	// bar and tool bar first, then the tiles; the tile a press started in keeps the drag until the release
	void Input(int kind, int x, int y, int b, int d, ERTouchEvent te, ERTouchEvent pte)
	{
		boolean down = kind == DOWN || kind == TBEGIN, done = false;
		m_HoverNew = null;
		// A press while the window choice is open does nothing but resolve the choice.
		if (down && m_Choice != null) {
			Choose(x, y);
			return;
		}
		// Any press drops a GoTo or key image still waiting, so it cannot replace the view later.
		if (down) {
			m_PendingGoTo = null;
			m_PendingKeyImage = null;
		}
		// A move or release goes only to the captured tile: Dispatch first, else Handle directly,
		// and the bar and other tiles do not see it.
		if (m_Captured != null && !down) {
			if (!m_Captured.Dispatch(kind, x, y, b, d, te, pte))
				m_Captured.Handle(kind, x, y, b, d, te, pte);
			done = true;
		}
		// Children are tried from last to first, so the status bar, added last, comes before the
		// buttons.
		for (int i = children.size() - 1; !done && i >= 0; i--)
			done = children.get(i).Dispatch(kind, x, y, b, d, te, pte);
		for (int i = 0; !done && i < tiles.length; i++)
			if (tiles[i].Dispatch(kind, x, y, b, d, te, pte)) {
				done = true;
				// The tile that took a press keeps the following moves and releases.
				if (down)
					m_Captured = tiles[i];
			}
		// Hover changes only when the button under the pointer changes: the old button loses its
		// flag, the new one gets it, and AppControl 16 gets the new tooltip or "CLEAR".
		if (m_HoverNew != m_Hover) {
			if (m_Hover != null)
				m_Hover.m_bHover = false;
			if (m_HoverNew != null)
				m_HoverNew.m_bHover = true;
			myApp.AppControl(16, 0, m_HoverNew != null ? m_HoverNew.m_strTooltip : "CLEAR");
			m_Hover = m_HoverNew;
		}
	}

	// buttons: 0 left, 1 right, 2 or 3 middle
	public void onMouseDown(int x, int y, int button)
	{
		Button(button, true);
		Input(DOWN, x, y, button, 0, null, null);
	}

	public void onMouseUp(int x, int y, int button)
	{
		Button(button, false);
		Input(UP, x, y, button, 0, null, null);
		// Capture ends only when no mouse button is held any more.
		if (!m_bLeft && !m_bRight && !m_bMiddle)
			m_Captured = null;
	}

	// the button argument is not reliable (callers differ); the state kept from down/up is used
	public void onMouseMove(int x, int y, int button)
	{
		// Left wins over right, and right over middle; -1 means no button is held.
		Input(MOVE, x, y, m_bLeft ? 0 : m_bRight ? 1 : m_bMiddle ? 3 : -1, 0, null, null);
	}

	public void onMouseWheel(int nWheelNumber, int nDirection, int x, int y)
	{
		Input(WHEEL, x, y, nWheelNumber, nDirection, null, null);
	}

	public void onTouchBegin(ERTouchEvent te) { Input(TBEGIN, te.x[0], te.y[0], 0, 0, te, null); }
	public void onTouchMove(ERTouchEvent te, ERTouchEvent pte) { Input(TMOVE, te.x[0], te.y[0], 0, 0, te, pte); }

	public void onTouchEnd(ERTouchEvent te)
	{
		Input(TEND, te.x[0], te.y[0], 0, 0, te, null);
		m_Captured = null;
	}

	public void MouseLeft()
	{
		// Clears button states, capture, the hover found so far and each tile's drag.
		m_bLeft = m_bRight = m_bMiddle = false;
		m_Captured = null;
		m_HoverNew = null;
		for (int i = 0; i < tiles.length; i++) {
			tiles[i].m_nDrag = ERTileView.NONE;
		}
	}

	public void onButtonEvent(int id, ERClickEvent event, Vector3f pos)
	{
		switch (id) {
		case 16: myApp.AppControl(0, 0, null); break;
		// A double click on the help button gives AppControl 2, any other click gives 3.
		case 17: myApp.AppControl(event.Type() == ERClickEvent.DOUBLE ? 2 : 3, 0, null); break;
		case 18:
			// With thumbnails selected there is one tile per selected series; otherwise the tile
			// count goes from 1 to 2x1 to 2x2 and back to 1.
			if (numSelected() > 0)
				SetTiles(numSelected());
			else
				SetTiles(tiles.length > 2 ? 1 : 2, tiles.length == 2 ? 2 : 1);
			// setStudy must run before unselectAll, because SeriesToShow reads the selection.
			setStudy();
			unselectAll();
			break;
		case 19: myApp.AppControl(13, 0, null); break;
		case 20: myApp.AppControl(17, 0, null); break;
		case 21: myApp.AppControl(6, 0, null); break;
		case 22: myApp.AppControl(4, 0, null); break;
		}
	}

	protected void AnimateParameters() {}
	protected void UpdateViewSelf(ERDoc doc) {}
	protected void UpdateViewChildren(ERDoc doc) {}
	protected void makeChildren() {}
}
