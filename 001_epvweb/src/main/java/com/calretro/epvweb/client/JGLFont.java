package com.calretro.epvweb.client;

/**
 * Glyph quads for the font atlas /EPVWeb/images/wv_fonttexture.png (texture 0): a square image of
 * font_texture_dimension pixels holding 16x16 cells of font_texture_tilesize pixels, character code c in cell
 * (c%16, c/16) from the top left, the glyph drawn white on transparent from the cell's left edge.
 * font_texture_metrics[c] is the advance of c as a fraction of the cell width (the atlas font is monospaced).
 */
public class JGLFont
{
	static int font_texture_dimension = 512;
	static int font_texture_tilesize = 32;
	static float[] font_texture_metrics = new float[256];
	static {
		for (int i = 0; i < 256; i++)
			font_texture_metrics[i] = 0.5f;
	}

	// writes 4 TRIANGLE_STRIP vertices per glyph (top left, top right, bottom left, bottom right), cell height = scale,
	// the baseline cell bottom at y; returns the number of quads and the text size in w[0], h[0]
	static int RenderText(float x, float y, float scale, String s, int maxChars, int dim, int tile, float[] metrics,
			float[] xy, float[] uv, float[] w, float[] h)
	{
		int n = Math.min(s.length(), maxChars);
		float cell = tile / (float) dim, px = x;
		for (int i = 0; i < n; i++) {
			int c = s.charAt(i);
			if (c > 255)
				c = '?';
			float gw = metrics[c] * scale, u0 = (c % 16) * cell, v0 = (c / 16) * cell, u1 = u0 + metrics[c] * cell, v1 = v0 + cell;
			float[] q = { px, y + scale, px + gw, y + scale, px, y, px + gw, y };
			float[] t = { u0, v0, u1, v0, u0, v1, u1, v1 };
			System.arraycopy(q, 0, xy, i * 8, 8);
			System.arraycopy(t, 0, uv, i * 8, 8);
			px += gw;
		}
		w[0] = px - x;
		h[0] = scale;
		return n;
	}
}
