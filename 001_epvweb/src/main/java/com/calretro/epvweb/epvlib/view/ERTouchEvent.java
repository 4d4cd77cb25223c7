/*
 * Holds an int n and two ten-slot int arrays, x and y.
 */
package com.calretro.epvweb.epvlib.view;

public class ERTouchEvent
{
	public int n;
	public int[] x = new int[10], y = new int[10];
}
