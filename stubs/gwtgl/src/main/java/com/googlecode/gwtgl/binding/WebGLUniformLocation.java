// Stand-in for com.googlecode.gwtgl.binding.WebGLUniformLocation (gwtgl): opaque overlay over the browser's WebGLUniformLocation.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLUniformLocation extends JavaScriptObject {
	protected WebGLUniformLocation() {}
}
