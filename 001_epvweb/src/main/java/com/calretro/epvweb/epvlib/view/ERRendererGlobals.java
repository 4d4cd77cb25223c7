package com.calretro.epvweb.epvlib.view;

public class ERRendererGlobals
{
	// quad vertices: top left, top right, bottom left, bottom right (a triangle strip); texture (0,0) is the image's top left
	public static float[] fullCoords = { -1, 1, 1, 1, -1, -1, 1, -1 };
	public static float[] fullTexCoords = { 0, 0, 1, 0, 0, 1, 1, 1 };
}
