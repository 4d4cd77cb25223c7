// Stand-in for com.googlecode.gwtgl.array.Uint16Array (gwtgl): overlay over a browser Uint16Array.
package com.googlecode.gwtgl.array;

public class Uint16Array extends ArrayBufferView {
	protected Uint16Array() {}

	public static native Uint16Array create(ArrayBuffer buffer) /*-{
		return new Uint16Array(buffer);
	}-*/;
}
