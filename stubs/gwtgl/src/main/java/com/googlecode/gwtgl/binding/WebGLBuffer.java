// Stand-in for com.googlecode.gwtgl.binding.WebGLBuffer (gwtgl): opaque overlay over the browser's WebGLBuffer.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLBuffer extends JavaScriptObject {
	protected WebGLBuffer() {}
}
