// Stand-in for com.googlecode.gwtgl.array.ArrayBufferView (gwtgl): common overlay type of the browser's typed arrays.
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class ArrayBufferView extends JavaScriptObject {
	protected ArrayBufferView() {}
}
