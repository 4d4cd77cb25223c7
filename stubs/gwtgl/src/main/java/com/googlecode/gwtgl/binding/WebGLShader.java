// Stand-in for com.googlecode.gwtgl.binding.WebGLShader (gwtgl): opaque overlay over the browser's WebGLShader.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLShader extends JavaScriptObject {
	protected WebGLShader() {}
}
