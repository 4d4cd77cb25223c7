package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.annotation.AnnotationBase;
import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

// the annotations made on a tile's images: a drag in annotation mode creates one, it is drawn in image coordinates
class ERAnnotations
{
	static final int SEGMENTS = 48;
	ERArray<AnnotationBase> m_List = new ERArray<AnnotationBase>();
	AnnotationBase m_Current;

	// the tools with an engine: ruler, HU value and oval region
	static boolean Supported(int type) { return type >= AnnotationBase.RULER && type <= AnnotationBase.OVAL; }

	// image pixel under the canvas point (x,y) of the tile
	static float[] Pixel(ERTileView t, int x, int y)
	{
		return AnnotationBase.WorldToImage(t.m_pImage, t.m_Camera.GetProjToWorld(t.m_InvOrientation).tra_h(t.ToProj(x, y)));
	}

	void Begin(ERTileView t, int type, int x, int y)
	{
		m_Current = new AnnotationBase(type, t.m_pImage, Pixel(t, x, y));
		m_List.add(m_Current);
	}

	void Drag(ERTileView t, int x, int y)
	{
		float[] p = Pixel(t, x, y);
		m_Current.pts[2] = p[0];
		m_Current.pts[3] = p[1];
	}

	// the drag ended (a click without a drag makes nothing); an oval asks the app for its values, which come back through setLabel
	void End(ERViewApp app, boolean moved)
	{
		if (!moved)
			m_List.remove(m_Current);
		else {
			Object[] req = m_Current.Finish();
			if (req != null)
				app.ChannelControl(11, 0, req);
		}
		m_Current = null;
	}

	// the annotations of the tile's image: lines, an oval of SEGMENTS lines, the label at the end of the drag
	void Render(ERTileView t)
	{
		Matrix4x4f w2p = t.m_Camera.GetWorldToProjected(t.m_OrientationTransform);
		float s = t.m_Camera.GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, true, 0);
		for (int i = 0; i < m_List.size(); i++) {
			AnnotationBase a = m_List.get(i);
			if (a.image != t.m_pImage)
				continue;
			Vector3f c = a == m_Current ? ERSettings.ANNOTATION_DEFAULT_SELECTED_COLOR : ERSettings.ANNOTATION_DEFAULT_COLOR;
			float[] p = a.pts, l = new float[SEGMENTS * 4];
			int n = a.type == AnnotationBase.RULER ? 1 : SEGMENTS;
			for (int k = 0; k < n; k++)
				for (int e = 0; e < 2; e++) {
					double f = 2 * Math.PI * (k + e) / SEGMENTS;
					float x = n == 1 ? p[e * 2] : (float) ((p[0] + p[2]) / 2 + (p[2] - p[0]) / 2 * Math.cos(f));
					float y = n == 1 ? p[e * 2 + 1] : (float) ((p[1] + p[3]) / 2 + (p[3] - p[1]) / 2 * Math.sin(f));
					Vector3f v = w2p.tra_h(AnnotationBase.ImageToWorld(a.image, x, y));
					l[k * 4 + e * 2] = v.x;
					l[k * 4 + e * 2 + 1] = v.y;
				}
			t.renderer.RenderLine(l, n, c, 1);
			Vector3f e = w2p.tra_h(AnnotationBase.ImageToWorld(a.image, p[2], p[3]));
			t.Text(a.getLabel(), ERRenderer.Anchor.BL, s, e.x + s / 4, e.y + s / 4, c);
		}
	}
}
