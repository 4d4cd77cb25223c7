// Stand-in for com.googlecode.gwtgl.array.Uint8Array (gwtgl): overlay over a browser Uint8Array.
package com.googlecode.gwtgl.array;

public class Uint8Array extends ArrayBufferView {
	protected Uint8Array() {}

	public static native Uint8Array create(ArrayBuffer buffer) /*-{
		return new Uint8Array(buffer);
	}-*/;
}
