/*
 * Describes one window by its integer size (sx, sy) and position (px, py), plus flags and float
 * geometry that callers fill in; a new window starts free, not current, with index -1.
 */
package com.calretro.epvweb.epvlib.view;

public class MyWindow
{
	public int sx,sy;
	public int px,py;
	public boolean forbidden = false;
	public int index;
	public boolean current;
	public boolean free;
	public float posX;
	public float posY;
	public float sizeX;
	public float sizeY;

	public MyWindow(int _sx, int _sy, int _px, int _py) {
		sx=_sx; sy=_sy; px=_px; py=_py; current=false; free=true; index=-1;
	}

	/**
	 * Two windows match when the four integer size and position values agree; flags, index and the
	 * float fields are ignored.
	 */
	public boolean equals(MyWindow other) {
		if (other == null) {
			return false;
		}
		if (sx==other.sx && sy==other.sy && px==other.px && py==other.py) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "width="+sx+" height="+sy+" left="+px+" top="+py+" current="+current+" free="+free+" index="+index;
	}
}
