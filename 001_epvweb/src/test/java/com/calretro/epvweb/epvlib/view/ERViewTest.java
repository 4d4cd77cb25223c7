/*
 * Drives ERMobileView end to end, with java.lang.reflect.Proxy objects for the application and the
 * renderer. The app proxy records each AppControl and ChannelControl call, and the ERDoc subclass
 * records the priority calls. The tests feed in mouse events, layouts and messages from other
 * windows, then check tiles, cameras and the recorded calls. Every test starts from setUp's
 * 1000x800 view and its study of 3 series of 5 images.
 */
package com.calretro.epvweb.epvlib.view;

import static org.junit.Assert.*;

import com.calretro.epvweb.epvlib.annotation.AnnotationBase;
import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.epvlib.erbase.ERTimeStamp;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ERViewTest
{
	/**
	 * app holds "code:object" for each AppControl call and "Ccode:object" for each ChannelControl
	 * call; doc holds the priority calls of the ERDoc below.
	 */
	List<String> app = new ArrayList<String>(), doc = new ArrayList<String>();
	List<Object> ns = new ArrayList<Object>(), sent = new ArrayList<Object>();		// the int and the object of each call in app
	/**
	 * Returned by ChannelControl 19, so a test can fill it with the windows it wants offered.
	 */
	List<MyWindow> monitors = new ArrayList<MyWindow>();
	ERMobileView view;
	ERDoc d;

	/**
	 * Gives zero values for primitive return types, since a proxy handler returning null for one
	 * throws NullPointerException; other types get null.
	 */
	static Object Default(Class<?> c)
	{
		if (c == boolean.class)
			return false;
		if (c == int.class)
			return 0;
		return c == float.class ? (Object) 0f : null;
	}

	@Before
	public void setUp()
	{
		ERViewApp a = (ERViewApp) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ERViewApp.class }, (p, m, args) -> {
			if (m.getName().equals("getERTimeStamp"))
				return new ERTimeStamp();
			if (m.getName().equals("AppControl"))
				app.add(args[0] + ":" + args[2]);
			if (m.getName().equals("ChannelControl"))
				app.add("C" + args[0] + ":" + args[2]);
			// Every method ending in Control also has its int and object arguments logged in ns
			// and sent.
			if (m.getName().endsWith("Control")) {
				ns.add(args[1]);
				sent.add(args[2]);
			}
			if (m.getName().equals("ChannelControl") && args[0].equals(19))
				return monitors;
			return Default(m.getReturnType());
		});
		final Matrix4x4f post = new Matrix4x4f();
		// Every PostProj call returns the same matrix, so the view's changes to it carry over
		// between calls.
		ERRenderer r = (ERRenderer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ERRenderer.class },
				(p, m, args) -> m.getName().equals("PostProj") ? post : Default(m.getReturnType()));
		view = new ERMobileView(a, false, false);
		view.SetRenderer(r);
		view.Initialize();
		// The tiles and hot spots below are placed within this 1000x800 area.
		view.Resize(0, 0, 1000, 800);
		d = new ERDoc() {
			// Each priority call is logged as a letter and its arguments, e.g. "i010" for study 0,
			// series 1, image 0.
			public void ImageViewPriorities(int st, int se, int im) { doc.add("i" + st + se + im); }
			public void SelectorViewPriorities(int st, int a, int b) { doc.add("s" + st + a + b); }
			public void CombinedViewPriorities(ERArray<int[]> l) { doc.add("g" + l.size()); }
		};
		ERStudy st = new ERStudy(d, "dud");
		d.AddStudy(st);
		for (int s = 0; s < 3; s++) {
			ERSeries se = new ERSeries("ser" + s, "desc" + s, "CT");
			st.AddSeries(se);
			for (int i = 0; i < 5; i++) {
				// Images of 256x128 pixels of 0.5 mm at (10,20,0), with identity orientation,
				// frame of reference -1 and object UIDs of "obj" plus the series and image
				// indices.
				ERImage img = new ERImage(i, "obj" + s + i, "f", 256, 128, 0, 1, new Vector3f(0.5f, 0.5f, 1), 2, -1, new Vector3f(10, 20, 0),
						new Matrix4x4f(), 400, 40, false, "1.2", "");
				img.SetParentSeries(se);
				se.AddImage(img);
			}
		}
	}

	ERTileView T(int i) { return view.tiles[i]; }

	// the index in app of the last call of a code ("8", "C4"); -1 none
	int Last(String code)
	{
		for (int i = app.size() - 1; i >= 0; i--)
			if (app.get(i).startsWith(code + ":"))
				return i;
		return -1;
	}

	/**
	 * A press, one move and a release at the end point with button b; with equal ends it is a
	 * click.
	 */
	void Drag(int b, int x0, int y0, int x1, int y1)
	{
		view.onMouseDown(x0, y0, b);
		view.onMouseMove(x1, y1, 0);
		view.onMouseUp(x1, y1, b);
	}

	@Test
	public void cameraMapsWorldToProjectedAndBack()
	{
		ERCamera c = new ERCamera(0, 0, 200, 100, new Vector3f(5, 5, 0), new Matrix4x4f(), false, 0.5f, 10);
		Matrix4x4f w2p = c.GetWorldToProjected(new Matrix4x4f());
		Vector3f p = w2p.tra_h(new Vector3f(15, 10, 0));
		assertEquals(1, p.x, 1e-5);		// half the width (size/aspect = 20) to the right
		assertEquals(1, p.y, 1e-5);		// half the height (10) up
		Vector3f w = c.GetProjToWorld(new Matrix4x4f()).tra_h(new Vector3f(-0.5f, 0.25f, 0));
		assertEquals(0, w2p.tra_h(w).sub(new Vector3f(-0.5f, 0.25f, 0)).len(), 1e-5);
		// a drag moves the world point under the pointer with it
		Vector3f under = c.GetProjToWorld(new Matrix4x4f()).tra_h(new Vector3f(0, 0, 0));
		c.Pan(20, 10);
		Vector3f q = c.GetWorldToProjected(new Matrix4x4f()).tra_h(under);
		// Pan takes pixels: 20 of 200 pixels is 0.2 of the projected range of 2, and screen y runs
		// opposite to projected y.
		assertEquals(20 * 2f / 200, q.x, 1e-5);
		assertEquals(-10 * 2f / 100, q.y, 1e-5);
		c.Zoom(2);
		// Zoom divides the size: 10 / 2 = 5.
		assertEquals(5, c.GetSize(), 1e-5);
		c.m_fWindow = -100;
		c.WindowLevel(50, 0);
		assertTrue(c.GetWLWindow() < -100);	// an inverted window stays inverted while it widens
	}

	@Test
	public void cameraFitsTheImageFromItsBlocks()
	{
		ERImage img = d.GetStudy(0).GetSeries(0).GetImage(0);
		ERCamera c = new ERCamera(0, 0, 100, 100, new Vector3f(), new Matrix4x4f(), false, 1, 1);
		c.FitImage(img);
		// 256x128 pixels of 0.5 mm from (10,20), rows along +x, columns along +y (screen down = +y)
		assertEquals(10 - 0.25f + 64, c.GetPosition().x, 1e-3);
		assertEquals(20 - 0.25f + 32, c.GetPosition().y, 1e-3);
		// The image is 128 by 64 mm in a square viewport, so its larger side plus 2% sets the
		// size.
		assertEquals(128 * 1.02f, c.GetSize(), 1e-3);
		Vector3f top = c.GetWorldToProjected(new Matrix4x4f()).tra_h(new Vector3f(74, 20, 0));
		// World y = 20 is the image's first row, which shows above the centre.
		assertTrue(top.y > 0);
	}

	@Test
	public void tilesFollowTheGridAndTheLayoutRectangles()
	{
		view.SetTiles(3, 2);
		assertEquals(6, view.NumActiveTiles());
		int h = 800 - view.m_nBarHeight;
		// Tile 4 is column 1, row 1 of the 3x2 grid, each tile inset by one pixel.
		assertEquals(1000 / 3 + 1, T(4).m_nPosX);
		assertEquals(h / 2 + 1, T(4).m_nPosY);
		view.SetTiles(3);
		// Three tiles need a 2x2 grid.
		assertEquals(2, view.tileCols);
		assertEquals(2, view.tileRows);
		// a layout that comes before the study is applied with the study, series in order
		view.makeLayout("1|0|0|25|100|25|0|75|100", null);
		assertEquals(4, view.NumActiveTiles());
		view.UpdateView(d);
		assertEquals(2, view.NumActiveTiles());
		// The layout's percentages of the 1000-pixel width put the second tile at 250 and make it
		// 750 wide, less a one-pixel inset on each side.
		assertEquals(250 + 1, T(1).m_nPosX);
		assertEquals(750 - 2, T(1).m_nWidth);
		assertEquals("ser1", T(1).m_pSeries.GetSeriesUID());
		view.makeLayout("2|1", null);
		view.UpdateView(d);
		assertEquals(2, view.tileCols);
		assertTrue(T(0).IsImageView());
	}

	@Test
	public void goToBeforeTheStudyOpensTheImageLater()
	{
		view.GoTo("ser2", "3");
		view.UpdateView(new ERDoc());
		// The empty document has no ser2, so the GoTo waits for a document that has it.
		assertFalse(T(0).IsImageView());
		view.UpdateView(d);
		assertTrue(T(0).IsImageView());
		assertSame(d.GetStudy(0).GetSeries(2).GetImage(3), T(0).getImage());
		assertTrue(view.FIRST);
		// "obj12" is the object UID of series 1, image 2.
		view.GoToKeyImage("obj12");
		view.UpdateView(d);
		assertSame(d.GetStudy(0).GetSeries(1).GetImage(2), T(0).getImage());
		view.Reset();
		assertFalse(T(0).IsImageView());
		assertFalse(view.FIRST);
	}

	@Test
	public void selectorClicksOpenOrSelectSeries()
	{
		view.UpdateView(d);
		ERThumbnail t1 = T(0).thumbtiles[2].thumbnail;
		// thumbtiles[0] holds the study header, so entry 2 shows ser1.
		int x = t1.m_nPosX + 5, y = t1.m_nPosY + 5;
		// Button 1 selects the series without opening it; button 0 opens it below.
		Drag(1, x, y, x, y);
		assertEquals(1, view.numSelected());
		Drag(0, 500, 20, 500, 20);		// the study header toggles its report
		assertTrue(app.contains("1:null"));
		Drag(0, x, y, x, y);
		assertTrue(T(0).IsImageView());
		assertEquals("ser1", T(0).m_pSeries.GetSeriesUID());
		view.UpdateDownloadStatus();
		view.UpdateDownloadStatus();
		// The repeated call sends nothing, since the image in view has not changed.
		assertEquals("[i010]", doc.toString());	// sent once, while unchanged
	}

	@Test
	public void mouseDragsPanWindowZoomAndScroll()
	{
		view.UpdateView(d);
		T(0).SetSeries(d.GetStudy(0).GetSeries(0), 0);
		ERCamera c = T(0).m_Camera;
		Vector3f p = c.GetPosition();
		Drag(0, 400, 400, 420, 400);
		// The image follows the pointer, so dragging right moves the camera left.
		assertTrue(c.GetPosition().x < p.x);
		float w = c.GetWLWindow();
		Drag(1, 400, 400, 450, 400);
		assertTrue(c.GetWLWindow() > w);
		float s = c.GetSize();
		// Both buttons down with an upward move zoom in.
		view.onMouseDown(400, 400, 0);
		view.onMouseDown(400, 400, 1);
		view.onMouseMove(400, 300, 0);
		view.onMouseUp(400, 300, 1);
		view.onMouseUp(400, 300, 0);
		assertTrue(c.GetSize() < s);
		Drag(3, 400, 400, 400, 900);		// a middle drag scrolls, and keeps scrolling outside the tile
		// 500 pixels down goes past the last image, so the index stays at 4.
		assertEquals(4, T(0).m_nImage);
		view.onMouseWheel(0, -3, 400, 400);
		// Three wheel units step one image back.
		assertEquals(3, T(0).m_nImage);
		view.onMouseDown(300, 300, 0);
		view.onMouseUp(300, 300, 0);
		view.onMouseDown(300, 300, 0);	// a double click resets the view
		view.onMouseUp(300, 300, 0);
		assertEquals(s, c.GetSize(), 1e-3);
		// The window returns to the image's own 400.
		assertEquals(400, c.GetWLWindow(), 1e-3);
	}

	@Test
	public void toolbarButtonsRaiseAppControls()
	{
		ERWidget back = view.children.get(0);
		int x = back.m_nPosX + 2, y = back.m_nPosY + 2;
		view.onMouseMove(x, y, 0);
		// Hovering the back button sends code 16 with a text; moving off it sends 16 with CLEAR.
		assertEquals("16:LOCALIZING ERROR", app.get(app.size() - 1));
		Drag(0, x, y, x, y);
		assertTrue(app.contains("0:null"));
		view.onMouseMove(500, 100, 0);
		assertTrue(app.contains("16:CLEAR"));
		assertFalse(view.warnButton.isVisible());
		view.UpdateWarnIcon(1);
		assertTrue(view.warnButton.isVisible());
		// Child 2 of the view is the grid button.
		ERWidget grid = view.children.get(2);
		view.UpdateView(d);
		Drag(0, grid.m_nPosX + 2, grid.m_nPosY + 2, grid.m_nPosX + 2, grid.m_nPosY + 2);
		assertEquals(2, view.NumActiveTiles());
		assertEquals("ser1", T(1).m_pSeries.GetSeriesUID());
	}

	void Click(ERWidget w) { Drag(0, w.m_nPosX + 2, w.m_nPosY + 2, w.m_nPosX + 2, w.m_nPosY + 2); }

	@Test
	public void studyHeaderButtonsRemoveTheStudyOrToggleItsReport()
	{
		ERStudy st = new ERStudy(d, "u2");
		d.AddStudy(st);
		st.AddSeries(new ERSeries("s2", "", "CT"));
		st.GetSeries(0).AddImage(d.GetStudy(0).GetSeries(0).GetImage(0));
		String uid = d.GetStudy(0).GetStudyUID();
		view.UpdateView(d);
		ERWidget h = T(0).thumbtiles[0].stdHead;
		// Child 0 of the study header is the remove button, with Id 26; child 1 toggles the
		// report.
		assertEquals(26, h.children.get(0).Id());
		Click(h.children.get(1));		// report
		assertTrue(app.contains("1:null"));
		Click(h.children.get(0));		// remove
		// Removal goes out as ChannelControl 5 with the study UID and drops the study from the
		// document.
		assertTrue(app.contains("C5:" + uid));
		assertEquals(1, d.NumStudies());
	}

	@Test
	public void windowButtonExistsWhileWindowOpenIsEnabledAndOpensTheSeries()
	{
		view.UpdateView(d);
		T(0).SetSeries(d.GetStudy(0).GetSeries(1), 2);
		ERSeriesHeader h = T(0).seriesHeader;
		int n = h.children.size();
		// The setting is static and is set back right away, which leaves the added button in
		// place; the second windowOpenChange below removes it.
		ERSettings.ENABLE_WINDOW_OPEN = true;
		view.windowOpenChange();
		ERSettings.ENABLE_WINDOW_OPEN = false;
		assertEquals(n + 1, h.children.size());
		Click(h.children.get(n));
		// Opening elsewhere sends AppControl 8 with the series UID and image index as query
		// parameters.
		assertTrue(app.contains("8:cSeriesID=ser1&cImageID=2"));
		view.windowOpenChange();
		assertEquals(n, h.children.size());
	}

	@Test
	public void leavingTheCanvasKeepsTheDynamicHelp()
	{
		view.setDynHelp(true);
		T(0).SetSeries(d.GetStudy(0).GetSeries(0), 0);
		view.onMouseMove(T(0).m_nPosX + 2, 400, 0);
		int n = app.size();
		assertTrue(app.get(n - 1).startsWith("7:"));	// shown
		view.MouseLeft();
		// Leaving the canvas makes no further app call, so the help text stays.
		assertEquals(n, app.size());
	}

	@Test
	public void hotSpotsStepSeriesTurnFlipAndGoBack()
	{
		ERTileView t = T(0);
		t.SetSeries(d.GetStudy(0).GetSeries(1), 0);
		// top lies 10 pixels below the series header, and bottom 10 pixels above the tile's lower
		// edge.
		int top = t.m_nPosY + t.seriesHeaderHeight + 10, bottom = t.m_nPosY + t.m_nHeight - 10;
		Drag(0, 5, 400, 5, 400);			// left edge: the previous series
		assertEquals("ser0", t.m_pSeries.GetSeriesUID());
		Drag(0, 995, 400, 995, 400);		// right edge: the next one
		assertEquals("ser1", t.m_pSeries.GetSeriesUID());
		Drag(0, 500, top, 590, top);		// top centre: 90 pixels right turn the image a quarter clockwise
		Vector3f right = t.m_OrientationTransform.tra_h(new Vector3f(1, 0, 0));
		assertEquals(0, right.x, 1e-4);
		assertTrue(right.y < 0);
		assertEquals(3, t.Side(0));		// its left side's orientation text shows at the top, its top's on the right
		assertEquals(0, t.Side(1));
		Vector3f w = t.m_Camera.GetProjToWorld(t.m_InvOrientation).tra_h(t.ToProj(400, 400));
		Drag(0, 400, 400, 450, 420);		// the turned image still follows the pointer
		assertEquals(0, t.m_Camera.GetWorldToProjected(t.m_OrientationTransform).tra_h(w).sub(t.ToProj(450, 420)).len(), 1e-4);
		Drag(0, 500, bottom, 500, bottom);	// bottom centre: a double-click flips
		Drag(0, 500, bottom, 500, bottom);
		float[] m = t.m_OrientationTransform.data;
		// A negative determinant of the upper-left 2x2 means the image is mirrored.
		assertTrue(m[0] * m[5] - m[1] * m[4] < 0);
		assertEquals(2, t.Side(1));
		Drag(0, 5, top, 5, top);			// top left: back to the series selector
		assertFalse(t.IsImageView());
	}

	@Test
	public void aClickOnTheRulerStartsQuickMeasureWhoseDragPlacesIt()
	{
		ERTileView t = T(0);
		t.SetSeries(d.GetStudy(0).GetSeries(0), 0);
		// Projected y runs from 1 at the top to -1 at the bottom, so -0.9 lies (1 + 0.9) / 2 = 95%
		// down the image area.
		int y = t.m_nPosY + t.seriesHeaderHeight + Math.round(0.95f * (t.m_nHeight - t.seriesHeaderHeight));	// the ruler at -0.9
		Drag(0, 400, y, 400, y);
		assertTrue(t.m_bQuickMeasure);
		Vector3f p = t.m_Camera.GetPosition();
		Drag(0, 300, 300, 600, 500);
		assertSame(p, t.m_Camera.GetPosition());	// no pan
		assertEquals(0, t.m_Ruler.p1Proj.sub(t.ToProj(300, 300)).len(), 1e-5);
		assertEquals(0, t.m_Ruler.p2Proj.sub(t.ToProj(600, 500)).len(), 1e-5);
		assertFalse(t.m_bQuickMeasure);
	}

	// a series of images 256x128 of 0.5 mm in frame of reference 7, rows along r1, columns along r2, the i-th at pos + i*step
	ERSeries Series(ERStudy st, String uid, int n, Vector3f r1, Vector3f r2, Vector3f pos, Vector3f step)
	{
		ERSeries se = new ERSeries(uid, "", "CT");
		st.AddSeries(se);
		Matrix4x4f o = new Matrix4x4f();
		o.r1(r1);
		o.r2(r2);
		o.r3(r1.crs(r2));
		for (int i = 0; i < n; i++) {
			ERImage img = new ERImage(i, uid + i, "f", 256, 128, 0, 1, new Vector3f(0.5f, 0.5f, 1), 2, 7, pos.add(step.mul(i)), o, 400, 40,
					false, "1.2", "");
			img.SetParentSeries(se);
			se.AddImage(img);
		}
		return se;
	}

	@Test
	public void pipShowsTheScoutsWithThePlaneOfTheImage()
	{
		ERStudy st = new ERStudy(d, "pip");
		d.AddStudy(st);
		// The axial planes are at z = 0, 10 and 20; the coronal scout lies at y = 30 and reaches
		// from z = 40 down to -24 (128 rows of 0.5 mm).
		ERSeries axial = Series(st, "ax", 3, new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(), new Vector3f(0, 0, 10));
		ERImage coronal = Series(st, "cor", 1, new Vector3f(1, 0, 0), new Vector3f(0, 0, -1), new Vector3f(0, 30, 40), new Vector3f()).GetImage(0);
		Series(st, "sag", 1, new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), new Vector3f(30, 0, 40), new Vector3f());
		st.InitAllImages(null);
		ERTileView t = T(0);
		t.SetSeries(axial, 1);
		int top = t.m_nPosY + t.seriesHeaderHeight + 10;
		Drag(0, 995, top, 995, top);		// top right: a double-click shows the PIP
		Drag(0, 995, top, 995, top);
		int[] r = t.PIP();
		// PIP() gives x, y and side; here the square sits at the tile's right edge.
		assertEquals(t.m_nPosX + t.m_nWidth - r[2], r[0]);
		assertSame(coronal, axial.m_PIPs[axial.m_nPIP]);
		// the image at z = 10 is a horizontal line on the coronal scout, at the height of z = 10
		ERCamera c = new ERCamera(0, 0, r[2], r[2], new Vector3f(), new Matrix4x4f(), false, 1, 1);
		c.FitImage(coronal);
		float[] l = ERTileView.PlaneLine(t.m_pImage.GetUntransformedNormal(), ERTileView.Origin(t.m_pImage), coronal, c, new Matrix4x4f());
		assertEquals(l[1], l[3], 1e-5);
		assertEquals(c.GetWorldToProjected(new Matrix4x4f()).tra_h(new Vector3f(0, 0, 10)).y, l[1], 1e-5);
		view.UpdateView(d);
		// The click lands 5 pixels inside the PIP's lower right corner.
		Drag(0, r[0] + r[2] - 5, r[1] + r[2] - 5, r[0] + r[2] - 5, r[1] + r[2] - 5);	// a click selects the next scout
		assertNotSame(coronal, axial.m_PIPs[axial.m_nPIP]);
		Drag(0, r[0] + 2, r[1] + 2, r[0] + 2, r[1] + 2);	// a double-click on its corner moves it to the left
		Drag(0, r[0] + 2, r[1] + 2, r[0] + 2, r[1] + 2);
		assertEquals(t.m_nPosX, t.PIP()[0]);
		Drag(0, 100, r[1] + r[2] - 5, 100, r[1] + r[2] - 5);	// a double-click on it hides it
		Drag(0, 100, r[1] + r[2] - 5, 100, r[1] + r[2] - 5);
		assertNull(t.PIP());
		t.m_bPIP = true;
		t.SetSeries(d.GetStudy(0).GetSeries(0), 0);	// a series without scouts has none
		assertNull(t.PIP());
	}

	@Test
	public void theWindowButtonLetsTheUserPickTheWindowByItsNumber()
	{
		monitors.add(new MyWindow(1000, 800, 0, 0));
		monitors.add(new MyWindow(1000, 800, 1000, 0));
		T(0).SetSeries(d.GetStudy(0).GetSeries(1), 2);
		ERSettings.ENABLE_WINDOW_OPEN = true;
		view.windowOpenChange();
		ERSettings.ENABLE_WINDOW_OPEN = false;
		ERWidget b = T(0).seriesHeader.children.get(T(0).seriesHeader.children.size() - 1);
		view.onMouseDown(b.m_nPosX + 2, b.m_nPosY + 2, 0);
		((ERButton) b).m_nDownTime -= 2 * (long) ERSettings.LONG_CLICK_SPEED;	// a long click
		view.onMouseUp(b.m_nPosX + 2, b.m_nPosY + 2, 0);
		assertEquals(2, view.m_Choice.length);
		// ChannelControl 4 with 1 shows the window numbers; with 0, below, it hides them.
		assertEquals(1, ns.get(Last("C4")));		// every window shows its number
		ERWindowNumberPopUp two = view.m_Choice[1];
		Drag(0, (int) two.posX + 2, (int) two.posY + 2, (int) two.posX + 2, (int) two.posY + 2);
		assertEquals("8:cSeriesID=ser1&cImageID=2", app.get(Last("8")));
		assertEquals(1, ns.get(Last("8")));		// to the second window
		assertEquals(0, ns.get(Last("C4")));
		assertNull(view.m_Choice);
		assertTrue(T(0).IsImageView());		// the press went to the choice only
	}

	@Test
	public void aLinkedScrollGoesToTheOtherWindowsWhoseLinkedTilesFollow()
	{
		view.SetTiles(2, 1);
		T(0).SetSeries(d.GetStudy(0).GetSeries(0), 0);
		T(1).SetSeries(d.GetStudy(0).GetSeries(1), 0);
		// Three wheel units on tile 0 are one image; the linked tile 1 follows to image 1, and
		// ChannelControl 2 goes out with 1 as its int.
		view.onMouseWheel(0, 3, T(0).m_nPosX + 300, 400);
		assertEquals(1, T(1).m_nImage);
		assertEquals(1, ns.get(Last("C2")));
		int n = app.size();
		view.LinkScroll(null, 2);		// from another window: both tiles follow, nothing is sent back
		// Both tiles move two images on, to 3.
		assertEquals(3, T(0).m_nImage);
		assertEquals(3, T(1).m_nImage);
		assertEquals(n, app.size());
	}

	@Test
	public void theImagesInViewAreSentAndAnotherWindowsPlaneIsDrawnOnAScout()
	{
		ERStudy st = new ERStudy(d, "loc");
		d.AddStudy(st);
		ERSeries axial = Series(st, "ax", 3, new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(), new Vector3f(0, 0, 10));
		ERImage coronal = Series(st, "cor", 1, new Vector3f(1, 0, 0), new Vector3f(0, 0, -1), new Vector3f(0, 30, 40), new Vector3f()).GetImage(0);
		T(0).SetSeries(axial, 1);
		view.UpdateView(d);
		int n = Last("C1");
		// ChannelControl 1 carries the list of images in view, here axial image 1.
		assertEquals("[" + axial.GetImage(1) + "]", sent.get(n).toString());
		view.UpdateView(d);
		assertEquals(n, Last("C1"));		// sent once, while unchanged
		ERArray<ERImage> other = new ERArray<ERImage>();
		other.add(axial.GetImage(2));
		// This image has frame of reference -1, not the 7 of the axial series, and is not listed
		// below.
		other.add(d.GetStudy(0).GetSeries(0).GetImage(0));	// another study
		view.OtherImages(1, other);
		// Axial image 2 lies at z = 20, inside the coronal scout's range of 40 down to -24, so its
		// plane crosses it.
		assertEquals("[" + axial.GetImage(2) + "]", view.Crossing(coronal).toString());
		assertEquals(0, view.Crossing(axial.GetImage(0)).size());	// parallel
	}

	@Test
	public void anAnnotationIsSharedWithTheOtherWindowsWhichShowIt()
	{
		T(0).SetSeries(d.GetStudy(0).GetSeries(0), 0);
		T(0).annotationMode(AnnotationBase.RULER);
		Drag(0, 300, 300, 400, 350);
		// The finished ruler goes out as ChannelControl 21 with the annotation object.
		AnnotationBase a = (AnnotationBase) sent.get(Last("C21"));
		assertSame(T(0).m_pImage, a.image);
		view.SetTiles(2, 1);
		T(1).SetSeries(d.GetStudy(0).GetSeries(0), 0);
		T(1).show_annotations = false;
		view.SharedAnnotation(a);		// from another window
		assertTrue(T(1).m_Annotations.m_List.contains(a));
		// A shared annotation turns its tile's annotations back on.
		assertTrue(T(1).show_annotations);
	}
}
