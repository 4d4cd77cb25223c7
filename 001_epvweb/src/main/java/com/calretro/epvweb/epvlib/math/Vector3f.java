/*
 * Three-float vector whose add, sub, mul and crs return new vectors, while nrm, inc, RGB and the
 * X/Y/Z setters change this one in place.
 */
package com.calretro.epvweb.epvlib.math;

public class Vector3f {
	public float x, y, z;

	public Vector3f() {}

	public Vector3f(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3f add(Vector3f v) { return new Vector3f(x+v.x, y+v.y, z+v.z); }
	public Vector3f sub(Vector3f v) { return new Vector3f(x-v.x, y-v.y, z-v.z); }
	public Vector3f mul(float f) { return new Vector3f(x*f, y*f, z*f); }
	public Vector3f crs(Vector3f v) { return new Vector3f(y*v.z-z*v.y, z*v.x-x*v.z, x*v.y-y*v.x); }
	public float dot(Vector3f v) { return x*v.x+y*v.y+z*v.z; }
	public float len() { return (float)Math.sqrt(dot(this)); }

	/**
	 * Normalises in place and returns this object; a zero-length vector is left unchanged.
	 */
	public Vector3f nrm() {
		float l = len();
		if(l > 0) {
			x /= l; y /= l; z /= l;
		}
		return this;
	}

	public void inc(Vector3f v) {
		x += v.x; y += v.y; z += v.z;
	}

	public void RGB(int[] rgb) {
		// Each channel 0..255 maps to 0..1, e.g. 255 gives 1.0.
		x = rgb[0]/255f; y = rgb[1]/255f; z = rgb[2]/255f;
	}

	public void X(float v) { x = v; }
	public void Y(float v) { y = v; }
	public void Z(float v) { z = v; }
}
