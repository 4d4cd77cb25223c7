// Stand-in for com.googlecode.gwtgl.array.Float32Array (gwtgl): overlay over a browser Float32Array.
package com.googlecode.gwtgl.array;

public class Float32Array extends ArrayBufferView {
	protected Float32Array() {}

	public static native Float32Array create(int length) /*-{
		return new Float32Array(length);
	}-*/;

	public final native void set(float[] src) /*-{
		this.set(src);
	}-*/;
}
