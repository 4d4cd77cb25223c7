/*
 * Declares the drawing operations the widgets call on a back end. Callers first set a pixel
 * rectangle with setView and clear it, then draw into it: images through a camera, lines, solid
 * rectangles, sprites and anchored text. Textures are created, prerendered and released through
 * the same object.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.jvol.JTextureImplementation;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

// drawing back end (client ERRendererGL, ERRendererCanvas); 2D coordinates are GL units, -1..1 over the current view
public interface ERRenderer
{
	// text anchors: anchor/3 = 0 top, 1 middle, 2 bottom; anchor%3 = 0 left, 1 centre, 2 right
	interface Anchor { int TL = 0, TC = 1, TR = 2, ML = 3, MC = 4, MR = 5, BL = 6, BC = 7, BR = 8; }

	int type();
	void Flip();
	/**
	 * The rectangle is x, y, width, height in pixels; widgets set it before clearing and drawing,
	 * so each later draw lands in the rectangle set last.
	 */
	void setView(int x, int y, int w, int h);
	Matrix4x4f PostProj();
	void SetPostProj(Matrix4x4f m);
	float GetGlobalDim();
	void SetGlobalDim(float dim);
	void SetDim(int width, int height);
	void ClearScreen(Vector3f color, float alpha);
	void RenderImage(ERImage img, ERCamera cam, Matrix4x4f mInView, float alpha);
	/**
	 * coords holds numLines segments of four floats each, x1, y1, x2, y2; the thumbnail frame
	 * passes 16 floats for 4 lines, and a plane line passes 4 floats for 1.
	 */
	void RenderLine(float[] coords, int numLines, Vector3f color, float alpha);
	void RenderLineDotted(float[] c1, float[] c2, Vector3f color, float alpha);
	void RenderLineDotted(float[] c1, float[] c2, Vector3f color, float alpha, float l_length, float b_length);
	void markROI(Vector3f d, Vector3f color, float alpha);
	void RenderSolidRect(float[] cornercoords, Vector3f color, float alpha);
	void RenderSolidRect(Vector3f color, float alpha);
	void RenderSprite(int index, float alpha);
	void RenderSprite(JTextureImplementation texture, float alpha);
	void RenderSprite(int index, float[] coords, float[] texcoords, float alpha);
	void RenderAlphaSprite(int index, float[] coords, float[] texcoords, Vector3f color, float alpha);
	void RenderAlphaSprite(int index, Vector3f color, float alpha);
	/**
	 * anchor takes an Anchor code: Anchor.BR = 8 gives row 8/3 = 2 (bottom) and column 8%3 = 2
	 * (right), so the text's bottom right sits at pos.
	 */
	void RenderText(String text, int anchor, float size, float maxwidth, Vector3f pos, ERCamera vp, Matrix4x4f postScale,
			Vector3f color, float alpha);
	JTextureImplementation CreateTexture(Object image, boolean bMipMap, int index);
	void setUser(ERTileView view);
	JTextureImplementation PrerenderHeader(Object src, ERHeader header, int width, int height, JTextureImplementation oldTexture);
	void Release(Object texture);
	void addPos(int x, int y);
	void removePos(int x, int y);
	void setBoundary(Vector3f translate, Vector3f scale);
	void clearBoundary();
	void applyBoundary();
	void removeBoundary();
	float ScaleWidth(float w);
	float ScaleHeight(float h);
}
