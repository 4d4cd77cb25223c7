// Stand-in for com.googlecode.gwtgl.binding.WebGLProgram (gwtgl): opaque overlay over the browser's WebGLProgram.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLProgram extends JavaScriptObject {
	protected WebGLProgram() {}
}
