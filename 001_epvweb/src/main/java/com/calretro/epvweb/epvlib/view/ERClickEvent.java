/*
 * Wraps one click type, SINGLE, DOUBLE or LONG, fixed at construction.
 */
package com.calretro.epvweb.epvlib.view;

public class ERClickEvent
{
	public static final int SINGLE = 1, DOUBLE = 2, LONG = 4;
	private int type;

	public ERClickEvent(int type) { this.type = type; }

	public int Type() { return type; }
}
