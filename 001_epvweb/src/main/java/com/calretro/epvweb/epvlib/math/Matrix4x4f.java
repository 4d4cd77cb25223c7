/*
 * A 4x4 float matrix used as rows of axes plus a translation column, with a product, a homogeneous
 * point transform and an Euler rotation builder. Its scale diagonal and translation can be set as
 * a base, changed step by step, and reset to that base with Redo.
 */
package com.calretro.epvweb.epvlib.math;

// row-major: data[r*4+c], translation in data[3], data[7], data[11]; vectors are columns (p' = M*p)
public class Matrix4x4f {
	public float[] data = {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
	// last Set* scale (0,5,10) and translation (3,7,11), restored by Redo
	float[] base = {1,1,1, 0,0,0};

	public Matrix4x4f() {}

	/**
	 * Copies both arrays, so the copy's Redo returns to the same base.
	 */
	public Matrix4x4f(Matrix4x4f m) {
		System.arraycopy(m.data, 0, data, 0, 16);
		System.arraycopy(m.base, 0, base, 0, 6);
	}

	private void row(int r, float x, float y, float z) {
		data[r*4] = x; data[r*4+1] = y; data[r*4+2] = z;
	}
	/**
	 * Returns a new vector; changing it leaves the matrix untouched.
	 */
	private Vector3f row(int r) { return new Vector3f(data[r*4], data[r*4+1], data[r*4+2]); }

	public void r1(float x, float y, float z) { row(0, x, y, z); }
	public void r2(float x, float y, float z) { row(1, x, y, z); }
	public void r3(float x, float y, float z) { row(2, x, y, z); }
	public void r1(Vector3f v) { row(0, v.x, v.y, v.z); }
	public void r2(Vector3f v) { row(1, v.x, v.y, v.z); }
	public void r3(Vector3f v) { row(2, v.x, v.y, v.z); }
	public Vector3f r1() { return row(0); }
	public Vector3f r2() { return row(1); }
	public Vector3f r3() { return row(2); }

	// M*(x,y,z,1) divided by w
	public Vector3f tra_h(Vector3f v) {
		float[] d = data;
		// The bottom row gives w; with the default bottom row w is 1, so this is a plain affine
		// transform.
		float w = d[12]*v.x + d[13]*v.y + d[14]*v.z + d[15];
		return new Vector3f((d[0]*v.x + d[1]*v.y + d[2]*v.z + d[3]) / w,
				(d[4]*v.x + d[5]*v.y + d[6]*v.z + d[7]) / w,
				(d[8]*v.x + d[9]*v.y + d[10]*v.z + d[11]) / w);
	}

	// this*m (m is applied first)
	public Matrix4x4f multiply(Matrix4x4f m) {
		Matrix4x4f c = new Matrix4x4f();
		for (int r = 0; r < 4; r++)
			for (int k = 0; k < 4; k++) {
				float s = 0;
				for (int i = 0; i < 4; i++)
					s += data[r*4+i] * m.data[i*4+k];
				c.data[r*4+k] = s;
			}
		return c;
	}

	// radians, Rz*Ry*Rx
	public static Matrix4x4f createRotationMatrix(float ax, float ay, float az) {
		float cx = (float)Math.cos(ax), sx = (float)Math.sin(ax);
		float cy = (float)Math.cos(ay), sy = (float)Math.sin(ay);
		float cz = (float)Math.cos(az), sz = (float)Math.sin(az);
		Matrix4x4f m = new Matrix4x4f();
		// A point is rotated about x first, then y, then z; with ax=ay=0 this is a pure z rotation
		// by az.
		m.r1(cz*cy, cz*sy*sx - sz*cx, cz*sy*cx + sz*sx);
		m.r2(sz*cy, sz*sy*sx + cz*cx, sz*sy*cx - cz*sx);
		m.r3(-sy, cy*sx, cy*cx);
		return m;
	}

	// screen scale S (data 0,5,10) and translation T (data 3,7,11), kept apart: x' = S*x + T
	public void SetLinScaler(float x, float y, float z) {
		// Also records the base, so Redo undoes later AddLinScaler calls.
		data[0] = base[0] = x; data[5] = base[1] = y; data[10] = base[2] = z;
	}
	public void SetLinTranslate(float x, float y, float z) {
		data[3] = base[3] = x; data[7] = base[4] = y; data[11] = base[5] = z;
	}
	public void AddLinScaler(float x, float y, float z) {
		// Multiplies onto the current scale: SetLinScaler(2,..) then AddLinScaler(3,..) leaves 6
		// in data[0].
		data[0] *= x; data[5] *= y; data[10] *= z;
	}
	public void AddLinScaler(Vector3f v) { AddLinScaler(v.x, v.y, v.z); }
	public void AddLinTranslate(float x, float y, float z) {
		data[3] += x; data[7] += y; data[11] += z;
	}
	public void AddLinTranslate(Vector3f v) { AddLinTranslate(v.x, v.y, v.z); }

	// back to the last Set* scale and translation
	public void Redo() {
		// Rows set with r1..r3 share data[0], data[5] and data[10], which this overwrites; their
		// other entries stay.
		data[0] = base[0]; data[5] = base[1]; data[10] = base[2];
		data[3] = base[3]; data[7] = base[4]; data[11] = base[5];
	}
}
