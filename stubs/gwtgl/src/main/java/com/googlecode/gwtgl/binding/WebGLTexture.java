// Stand-in for com.googlecode.gwtgl.binding.WebGLTexture (gwtgl): opaque overlay over the browser's WebGLTexture.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLTexture extends JavaScriptObject {
	protected WebGLTexture() {}
}
