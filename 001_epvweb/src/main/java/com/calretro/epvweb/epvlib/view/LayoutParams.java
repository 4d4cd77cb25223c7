/*
 * Describes a grid layout: a top-left origin, right and down direction vectors, and the number of
 * virtual rows and columns, which default to a single cell.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.math.Vector3f;

public class LayoutParams
{
	public int nVirtRows = 1;
	public int nVirtCols = 1;
	public Vector3f topleft = new Vector3f();
	public Vector3f right = new Vector3f();
	public Vector3f down = new Vector3f();

	public LayoutParams() { }
	public LayoutParams( Vector3f topleftIn, Vector3f rightIn, Vector3f downIn, int rows, int cols )
	{
		// Keeps references to the given vectors rather than copying them.
		topleft = topleftIn;
		right = rightIn;
		down = downIn;
		nVirtRows = rows;
		nVirtCols = cols;
	}
}
