package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.annotation.AnnotationBase;
import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

// the annotations made on a tile's images: a drag in annotation mode creates one, it is drawn in image coordinates
class ERAnnotations
{
	/**
	 * The number of segments an oval's outline is drawn with.
	 */
	static final int SEGMENTS = 48;
	ERArray<AnnotationBase> m_List = new ERArray<AnnotationBase>();
	AnnotationBase m_Current;

	// the tools with an engine: all of the menu's (Cobb angle, ruler, HU value, oval and free region, pointer)
	static boolean Supported(int type) { return type >= AnnotationBase.COBB && type <= AnnotationBase.POINTER; }

	// image pixel under the canvas point (x,y) of the tile
	static float[] Pixel(ERTileView t, int x, int y)
	{
		return AnnotationBase.WorldToImage(t.m_pImage, t.m_Camera.GetProjToWorld(t.m_InvOrientation).tra_h(t.ToProj(x, y)));
	}

	// a drag begins an annotation, or the second line of the open Cobb angle on this image
	void Begin(ERTileView t, int type, int x, int y)
	{
		float[] p = Pixel(t, x, y);
		if (m_Current != null && m_Current.image == t.m_pImage && type == AnnotationBase.COBB) {
			// The second line starts as two points on the pressed pixel, and Drag moves its last
			// point. pts grows from 4 to 8 floats.
			m_Current.Add(p[0], p[1]);
			m_Current.Add(p[0], p[1]);
			return;
		}
		m_Current = new AnnotationBase(type, t.m_pImage, p);
		m_List.add(m_Current);
	}

	void Drag(ERTileView t, int x, int y)
	{
		m_Current.Move(Pixel(t, x, y));
	}

	// the drag ended (a click without a drag makes nothing); an oval or free region asks the app for its values, which come back
	// through setLabel; true: a Cobb angle waits for its second line
	boolean End(ERViewApp app, boolean moved)
	{
		// A click on an open Cobb angle drops the empty second line, going back to the first
		// line's 4 floats, and keeps waiting.
		if (!moved && m_Current.type == AnnotationBase.COBB && m_Current.pts.length == 8) {
			m_Current.pts = java.util.Arrays.copyOf(m_Current.pts, 4);
			return true;
		}
		if (!moved)
			m_List.remove(m_Current);
		else {
			Object[] req = m_Current.Finish();
			if (req != null)
				app.ChannelControl(11, 0, req);
			app.ChannelControl(21, 0, m_Current);
			if (m_Current.Open())
				return true;
		}
		m_Current = null;
		return false;
	}

	// the annotations of the tile's image: their lines (an oval of SEGMENTS), the label at the end of the drag
	void Render(ERTileView t)
	{
		Matrix4x4f w2p = t.m_Camera.GetWorldToProjected(t.m_OrientationTransform);
		float s = t.m_Camera.GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, true, 0);
		for (int i = 0; i < m_List.size(); i++) {
			AnnotationBase a = m_List.get(i);
			if (a.image != t.m_pImage)
				continue;
			Vector3f c = a == m_Current ? ERSettings.ANNOTATION_DEFAULT_SELECTED_COLOR : ERSettings.ANNOTATION_DEFAULT_COLOR;
			float[] p = a.pts, q = a.Lines(SEGMENTS), l = new float[q.length];
			for (int k = 0; k < q.length; k += 2) {
				Vector3f v = w2p.tra_h(AnnotationBase.ImageToWorld(a.image, q[k], q[k + 1]));
				l[k] = v.x;
				l[k + 1] = v.y;
			}
			// Each segment takes four floats, two points of x and y. So 8 floats draw 2 segments.
			t.renderer.RenderLine(l, l.length / 4, c, 1);
			Vector3f e = w2p.tra_h(AnnotationBase.ImageToWorld(a.image, p[p.length - 2], p[p.length - 1]));
			// The label sits at the last point, moved a quarter character up and to the right.
			t.Text(a.getLabel(), ERRenderer.Anchor.BL, s, e.x + s / 4, e.y + s / 4, c);
		}
	}
}
