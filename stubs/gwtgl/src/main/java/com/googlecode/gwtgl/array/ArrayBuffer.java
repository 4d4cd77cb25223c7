// Stand-in for com.googlecode.gwtgl.array.ArrayBuffer (gwtgl): overlay over a browser ArrayBuffer.
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class ArrayBuffer extends JavaScriptObject {
	protected ArrayBuffer() {}
}
