package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.math.Vector3f;

// glyph quads of one text string (see ERRendererGL.RenderText)
public class TextRenderParam
{
	float[] _coords, _texcoords;
	Vector3f color;
	float alpha;
	int numQuads;
}
